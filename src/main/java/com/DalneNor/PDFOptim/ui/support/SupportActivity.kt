/*
 * Displays the bundled user manual PDF from the app assets in a PDF viewer, and hides the three
 * text views of the shared activity_pdfview layout. onCreate sets the action bar title and up
 * arrow, passes the activity to Process_BannerAds and then loads the asset. The options menu
 * inflates share_menu with its compare and share items hidden. onOptionsItemSelected closes the
 * screen on the up arrow and, for share, copies the asset to the cache through getFileFromAssets
 * before sending it to a chooser.
 */
package com.DalneNor.PDFOptim.ui.support

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.logger
import com.DalneNor.PDFOptim.ui.util.Process_BannerAds
import com.github.barteksc.pdfviewer.PDFView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream

class SupportActivity : AppCompatActivity() {

    var m_activity: Activity? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfview)

        val textView: TextView = findViewById(R.id.TextViewForPDFView)
        val textView2: TextView = findViewById(R.id.RedusedPercentForPDFView)
        val textView3: TextView = findViewById(R.id.PageNumberForPDFView)
        // GONE rather than INVISIBLE, so the hidden views take no layout space.
        textView.visibility = View.GONE
        textView2.visibility = View.GONE
        textView3.visibility = View.GONE

        supportActionBar?.title = "User Manual" // Set the title directly here
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Process_BannerAds(this)
        showPdfFromAssets()
    }

    private fun showPdfFromAssets() {

        val pdfView: PDFView = findViewById(R.id.pdfViewForUserMaunal)
        // The asset opens with no password, starting at the first page (index 0); a page that
        // fails to load is only logged with its index.
        pdfView.fromAsset("PDFOptim_User_Manual.pdf")
            .password(null)
            .defaultPage(0)
            .onPageError { page, throwable ->
                logger("Error at page: " + page)
            }
            .load()
    }

    /**
     * Copies an asset into cacheDir under the same name on the first call only; later calls return
     * the existing cached file without comparing it to the asset. Both streams are closed by use,
     * and any IOException reaches the caller.
     */
    fun getFileFromAssets(context: Context, fileName: String): File {
        val file = File(context.cacheDir, fileName)

        if (!file.exists()) {
            FileOutputStream(file).use { outputStream ->
                context.assets.open(fileName).use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        }

        return file
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)

        // Hide the action_compare menu item
        val actionCompareItem = menu.findItem(R.id.action_compare)
        // findItem returns a nullable MenuItem, so both lookups require share_menu to define these
        // ids.
        actionCompareItem.isVisible = false

        val ShareItem = menu.findItem(R.id.share)
        ShareItem.isVisible = false
        // Returning true makes the menu show, with both of these items hidden.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow enabled in onCreate arrives here as android.R.id.home.
                finish() // This will close the current activity
                true
            }
            R.id.share -> {
                // Get the file URI
                val fileName = "PDFOptim_User_Manual.pdf"
                // The asset is copied to the cache first, and the cached file's path is parsed
                // into the Uri that goes in EXTRA_STREAM.
                val fileUri = Uri.parse(getFileFromAssets(this, fileName).path)

                // Create a share intent
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "application/pdf"
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)

                // Launch the share dialog
                startActivity(Intent.createChooser(shareIntent, "Share it"))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
