/*
 * Shows an original PDF and its optimized copy side by side in landscape, and keeps the two
 * viewers scrolled and zoomed together. onCreate reads a PDFInfo and the file names from the
 * intent and builds captions from the PDFInfo sizes and percentage. showPdfFromUri then loads both
 * files into RRTPDFView instances with one password, registering this activity for load and scroll
 * callbacks. onPageScrolled copies the moved view's offset and zoom onto the other view. The menu
 * shares a cached copy built from the PDFInfo, and Up restores portrait before navigating.
 */
package com.DalneNor.PDFOptim.ui.compare

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.optim.OptimFragment
import com.DalneNor.PDFOptim.ui.util.Process_BannerAds
import com.DalneNor.PDFOptim.ui.util.deleteAllCacheFile
import com.DalneNor.PDFOptim.ui.util.getCacheFile
import com.DalneNor.PDFOptim.ui.util.getFileSize
import com.DalneNor.PDFOptim.ui.util.shareFiles
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import java.io.File
import java.util.Locale

class ComparePDFViewActivity : AppCompatActivity(), OnLoadCompleteListener,
  OnPageScrollListener {
  var pdfView1: RRTPDFView? = null
  var pdfView2: RRTPDFView? = null

  var optimPDFFile: File? = null
  var pdfInfo: PDFInfo? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_compare_pdf_view)

    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // A PDFInfo under the key PDFObject is required; if it is absent, the !! throws before any
    // view is set up.
    pdfInfo = intent.getParcelableExtra<PDFInfo>("PDFObject")!!

    // Fetch extras from Intent bundle
    val extras = intent.extras
    var pdfFileName: String? = null
    var optimPDFFileName: String? = null
    var password = ""
    var pdfFile: File? = null

    if (extras != null) {
      // Get PDF File Name
      pdfFileName = extras.getString("PDFFileName")
      optimPDFFileName = extras.getString("OptimPDFFileName")
      // Whenever extras exist, PDFFilePassword must be among them, or the !! throws.
      password = extras.getString("PDFFilePassword")!!

      if (pdfFileName != null)
        // The originals live under filesDir/PDFFiles/ and the optimized files under
        // filesDir/OPTIMFiles/, so the same name can resolve to a different file in each folder.
        pdfFile = File(applicationContext?.filesDir?.absolutePath + "/PDFFiles/" + pdfFileName)
      if (optimPDFFileName != null)
        optimPDFFile = File(applicationContext?.filesDir?.absolutePath + "/OPTIMFiles/" + optimPDFFileName)
    }

    supportActionBar?.title = "Compare PDF - " + pdfFileName

    val pdfView1TextView = findViewById<TextView>(R.id.PDFView1TextView)
    val pdfView2TextView = findViewById<TextView>(R.id.PDFView2TextView)

    // One rounded drawable with a corner radius of 10 is used as the background of both captions.
    val shapeAppearanceModel = ShapeAppearanceModel().toBuilder().setAllCorners(CornerFamily.ROUNDED, 10f).build()
    val materialShapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)
    materialShapeDrawable.fillColor = ContextCompat.getColorStateList(this, R.color.dark_gray)
    ViewCompat.setBackground(pdfView1TextView, materialShapeDrawable)
    ViewCompat.setBackground(pdfView2TextView, materialShapeDrawable)

    // Converting to Float before printing means a reduction of 42 is shown as "42.0%".
    val fCompressionPer = pdfInfo!!.redusedPercentage.toFloat()
    val txtOriginalMsg = " Original (" + getFileSize(pdfInfo!!.fileSize) + ") "
    val txtCompMsg = " Compressed by " + fCompressionPer.toString() + "% (" + getFileSize(pdfInfo!!.redusedFileSize) + ") "
    pdfView1TextView.text = txtOriginalMsg
    pdfView2TextView.text = txtCompMsg

    // show PDF Document
    showPdfFromUri(Uri.fromFile(pdfFile), Uri.fromFile(optimPDFFile), password)

    Process_BannerAds(this)
  }

  private fun showPdfFromUri(uri1: Uri?, uri2: Uri?, passwordStr: String) {
    pdfView1 = findViewById(R.id.comparePDFView1)
    pdfView2 = findViewById(R.id.comparePDFView2)

    // Both flags start cleared, so the first user scroll on either view can drive the sync.
    pdfView1!!.setFlag(false)
    pdfView2!!.setFlag(false)

    pdfView1!!
      .fromUri(uri1)
      .defaultPage(0)
      .spacing(10)
      .password(passwordStr)
      .onLoad(this)
      .onPageScroll(this)
      .load()
    pdfView2!!
      .fromUri(uri2)
      .defaultPage(0)
      .spacing(10)
      .password(passwordStr)
      .onLoad(this)
      .onPageScroll(this)
      .load()
  }

  override fun loadComplete(nbPages: Int) {
  }

  override fun onPageScrolled(page: Int, positionOffset: Float) {
    // The first document to load reports a scroll while the other has none yet to measure.
    if (pdfView1!!.pageCount == 0 || pdfView2!!.pageCount == 0) return
    val curpositionOffset1 = pdfView1!!.getPositionOffset()
    val curzoom1 = pdfView1!!.getZoom()

    val curpositionOffset2 = pdfView2!!.getPositionOffset()
    val curzoom2 = pdfView2!!.getZoom()

    // Negative offsets are ignored; NaN is ignored as well, because the negated comparison is true
    // for it.
    if (!(positionOffset >= 0f)) {
      return
    }

    // Compare offsets rounded to four decimals
    val curOffset1 = String.format(Locale.US, "%.4f", curpositionOffset1).toFloat()
    val curOffset2 = String.format(Locale.US, "%.4f", curpositionOffset2).toFloat()
    if (curOffset1 == curOffset2) {
      return
    }

    // Sync the other view; the flag marks a view being moved programmatically
    if (pdfView1!!.getFlag() == false && curpositionOffset1 == positionOffset) {
      pdfView2!!.setFlag(true)
      pdfView2!!.setPositionOffset(positionOffset)
      pdfView2!!.zoomTo(curzoom1)
      pdfView2!!.setFlag(false)
    } else if (pdfView2!!.getFlag() == false) {
      pdfView1!!.setFlag(true)
      pdfView1!!.setPositionOffset(positionOffset)
      pdfView1!!.zoomTo(curzoom2)
      pdfView1!!.setFlag(false)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    val inflater = menuInflater
    inflater.inflate(R.menu.share_menu, menu)

    // hide compare icon, show share icon
    menu.findItem(R.id.action_compare).isVisible = false
    menu.findItem(R.id.share).isVisible = true

    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.share -> {
        // The cache is cleared first, so the share list holds only the single file built from
        // pdfInfo.
        deleteAllCacheFile(this)
        shareFiles(this, arrayListOf(getCacheFile(this, pdfInfo!!)))
        true
      }
      android.R.id.home -> {
        // This undoes the landscape orientation forced in onCreate before leaving the screen.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        navigateUpTo(Intent(this,OptimFragment::class.java))

        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
