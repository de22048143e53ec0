/*
 * Shows a reduced PDF from the app's OPTIMFiles folder in a PDFView, with labels for the
 * optimization options, reduced size, reduction percentage and current page. onCreate reads the
 * file name and protected flag from the intent, then either loads the file straight away with an
 * empty password or asks for one first. It also looks up the matching PDFInfo record, which the
 * labels, the page counter, sharing and the compare screen all depend on. The PDFView calls back
 * into loadComplete, onError and onPageScrolled, which close the password dialog, clear a wrong
 * entry and update the page counter. When the stored purchase flag is false, an interstitial ad is
 * loaded and shown as soon as it arrives.
 */
package com.DalneNor.PDFOptim.ui.optim

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.logger
import com.DalneNor.PDFOptim.ui.compare.ComparePDFViewActivity
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.data.readPDFInfoData
import com.DalneNor.PDFOptim.ui.util.Process_BannerAds
import com.DalneNor.PDFOptim.ui.util.deleteAllCacheFile
import com.DalneNor.PDFOptim.ui.util.getCacheFile
import com.DalneNor.PDFOptim.ui.util.getFileSize
import com.DalneNor.PDFOptim.ui.util.shareFiles
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import java.io.File

class OptimPDFViewActivity :
    AppCompatActivity(),
    OnLoadCompleteListener,
    OnPageScrollListener,
    OnErrorListener {
    var isStarted = false
    var handler: Handler? = null
    /**
     * Comes from the "PDFFileIsProtected" extra. It chooses between the password dialog and a
     * direct load, and it gates loadComplete.
     */
    var IsProtected = false
    var currentPDFFile: File? = null
    /**
     * Starts empty, so unprotected files load with an empty password. Only loadComplete replaces
     * it, and the compare screen receives whatever it holds.
     */
    var currentPDFFilePassword = ""
    /**
     * The record whose reduced file name matches the intent's file name. It stays null when none
     * matches, which leaves the labels unset and makes share and compare do nothing.
     */
    var pInfo: PDFInfo? = null
    var pageNumberView: TextView? = null
    var isPasswordCurrect = false
    /**
     * The dialog and its field are shared by showInputPasswordDialog, loadComplete (which
     * dismisses the dialog) and onError (which clears the field).
     */
    var mPasswordAlertDialog: AlertDialog? = null
    var mEditText: EditText? = null
    var m_builder: AlertDialog.Builder? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfview)
        val appSharedPref =
            this.getSharedPreferences("PDFOptimSharedPref", Context.MODE_PRIVATE)
        // The flag defaults to false, so ads are loaded when the preference has never been
        // written.
        val userPurchaseState: Boolean = appSharedPref.getBoolean("UserPurchaseState", false)
        if (!userPurchaseState) {
            load_InterstitialAd()
        }
        Process_BannerAds(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        var pdfFilename: String?
        val extras = intent.extras
        // Without extras the file name stays null, no PDF is loaded and no record can match.
        if (extras != null) {
            pdfFilename = extras.getString("PDFFileName")
            IsProtected = extras.getBoolean("PDFFileIsProtected")
        } else {
            pdfFilename = null
        }

        if (pdfFilename != null) {
            currentPDFFile = File(applicationContext?.filesDir?.absolutePath + "/OPTIMFiles/" + pdfFilename)
            if (IsProtected) {
                val uri = Uri.fromFile(currentPDFFile)
                showInputPasswordDialog(uri)
            } else {
                val uri = Uri.fromFile(currentPDFFile)
                showPdfFromUri(uri, currentPDFFilePassword)
            }
        }


        val textView = findViewById<TextView>(R.id.TextViewForPDFView)
        val redusedPercentage = findViewById<TextView>(R.id.RedusedPercentForPDFView)
        pageNumberView = findViewById<TextView>(R.id.PageNumberForPDFView)

        // One shape model with 10-unit rounded corners backs all three label backgrounds, each
        // with its own drawable and the same dark gray fill.
        val pageNumberShapeAppearanceModel = ShapeAppearanceModel()
            .toBuilder()
            .setAllCorners(CornerFamily.ROUNDED,10.0f)
            .build()
        val backgroundCornersDrawable = MaterialShapeDrawable(pageNumberShapeAppearanceModel)
        backgroundCornersDrawable.fillColor = ContextCompat.getColorStateList(this, R.color.dark_gray)

        val opimBackgroundCornersDrawable = MaterialShapeDrawable(pageNumberShapeAppearanceModel)
        val colorStateListForOptim = ContextCompat.getColorStateList(this, R.color.dark_gray)
        opimBackgroundCornersDrawable.fillColor = colorStateListForOptim

        val pageNumBackgroundCornersDrawable = MaterialShapeDrawable(pageNumberShapeAppearanceModel)
        val colorStateListforPageNum = ContextCompat.getColorStateList(this, R.color.dark_gray)
        pageNumBackgroundCornersDrawable.fillColor = colorStateListforPageNum

        //Optim String
        ViewCompat.setBackground(textView, opimBackgroundCornersDrawable)

        //RedusedPer String
        ViewCompat.setBackground(redusedPercentage, backgroundCornersDrawable)

        //PageNum String
        ViewCompat.setBackground(pageNumberView!!, pageNumBackgroundCornersDrawable)

        // The first record in the folder whose redusedFileName equals the intent's file name wins.
        // The local copy is stored in the field below.
        val list: List<PDFInfo> = readPDFInfoData(this, this.getFilesDir()?.absolutePath + "/OPTIMFiles")
        var pInfo: PDFInfo? = null
        for (i in list) {
            if (i.redusedFileName == pdfFilename) {
                pInfo = i
                break
            }
        }
        this.pInfo = pInfo
        if (pInfo != null) {
            val redFileSize = getFileSize(pInfo.redusedFileSize)
            val redusedPer = pInfo.redusedPercentage
            val actionbar = supportActionBar
            actionbar?.title = pInfo.fileName
            // Each "Mono" in the options text is expanded, so an option shown as "Mono" reads
            // "Monochrome".
            textView.setText(pInfo.optimOptions.replace("Mono", "Monochrome"))
            // The escapes are a downward arrow with the text-style variation selector. A formatted
            // size S and a percentage of 40 give " S (⬇40%) ".
            redusedPercentage.setText(" $redFileSize (\u2b07\ufe0e$redusedPer%) ")
            // The counter starts on the first page, so a 12-page record shows " 1/12 " until the
            // first scroll callback.
            val pageNumText = " 1/" + pInfo.pageCount + " "
            pageNumberView!!.setText(pageNumText)
        }
    }

    private var mInterstitialAd: AdManagerInterstitialAd? = null
    private var mAdIsLoading: Boolean = false

    /**
     * Loading is asynchronous. A successful load shows the ad at once, and a failure only clears
     * the held ad and the loading flag. Only startAdAgain sets the flag to true.
     */
    fun load_InterstitialAd() {
        var adRequest = AdManagerAdRequest.Builder().build()
        val interstitialAdUniID = getString(R.string.interstitial_ad_unit_id)
        AdManagerInterstitialAd.load(
            this,
            interstitialAdUniID,
            adRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                    mAdIsLoading = false
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    mInterstitialAd = interstitialAd
                    mAdIsLoading = false
                    showInterstitial()
                }
            }
        )
    }

    /**
     * The callbacks drop the held ad once it is dismissed or fails to show. An ad that actually
     * shows asks startAdAgain for another one.
     */
    private fun showInterstitial() {
        // Show the ad if it's ready. Otherwise log and load another one.
        if (mInterstitialAd != null) {
            mInterstitialAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        mInterstitialAd = null
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                        mInterstitialAd = null
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        startAdAgain()
                    }
                }
            mInterstitialAd?.show(this)
        } else {
            // No ad is held here, so a fresh load is requested right away.
            logger("Ad (Interstitial) did not load")
            startAdAgain()
        }
    }

    private fun startAdAgain() {
        // The guard stops a second load while one is pending or while an ad is still held.
        if (!mAdIsLoading && mInterstitialAd == null) {
            mAdIsLoading = true
            load_InterstitialAd()
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, and Cancel finishes the activity, so the
     * screen never stays open without a loaded protected file. Each OK press reloads the PDF with
     * the typed text, and only a successful load closes the dialog.
     */
    private fun showInputPasswordDialog(uri: Uri) {
        mEditText = EditText(this)
        mEditText?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Password Protected PDF")
            .setMessage("The document is password protected. Correct password require to open and convert the PDF document")
            .setView(mEditText)
            .setCancelable(false)
            .setNegativeButton(
                "Cancel"
            ) { dialog, which -> finish() }
        builder.setPositiveButton("OK", null)
        mPasswordAlertDialog = builder.create()
        if (mPasswordAlertDialog != null) {
            // The OK button is wired here so a wrong password keeps the dialog open
            mPasswordAlertDialog!!.setOnShowListener { dialog ->
                mPasswordAlertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
                    ?.setOnClickListener { v -> showPdfFromUri(uri, mEditText?.getText().toString()) }
            }
        }
        mPasswordAlertDialog?.show()
    }

    /**
     * Each call starts a new load into the same view at page 0 with 10 units between pages. This
     * activity receives the load, scroll and error callbacks.
     */
    private fun showPdfFromUri(uri: Uri, passwordStr: String) {
        val pdf = findViewById<PDFView>(R.id.pdfViewForUserMaunal)
        val pb = pdf.fromUri(uri)
        pb.defaultPage(0).spacing(10).password(passwordStr).onLoad(this).onPageScroll(this)
            .onError(this).load()
    }

    /**
     * The typed password is kept only when both the intent flag and the stored record mark the
     * file protected. It is later handed to the compare screen. The dialog is closed on any load
     * that yields at least one page.
     */
    override fun loadComplete(nbPages: Int) {
        if (IsProtected) {
            if (nbPages >= 1) {
                if (pInfo?.isProtected == true) {
                    currentPDFFilePassword = mEditText?.getText().toString()
                }
                if (mPasswordAlertDialog != null) {
                    mPasswordAlertDialog!!.dismiss()
                }
            }
        }
    }

    override fun onError(t: Throwable?) {
        // A password failure is recognised only by this text in the exception's string form. The
        // field is cleared so the user can type again, and the dialog stays open because only
        // loadComplete dismisses it. Any other error is ignored.
        val isPasswordNeeded = t.toString().contains("Password required or incorrect password")
        if (isPasswordNeeded) {
            if (mEditText != null) {
                mEditText!!.setText("")
            }
            isPasswordCurrect = false
        }
    }

    override fun onPageScrolled(page: Int, positionOffset: Float) {
        try {
            // The page index starts at 0, so index 4 of a 12-page record shows " 5/12 ". Any
            // exception from updating the label is swallowed.
            val title = " " + (page + 1) + "/" + pInfo?.pageCount + " "
            pageNumberView!!.setText(title)
        } catch (e: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        menu.findItem(R.id.share).setVisible(true)
        // Alpha 255 draws the share icon fully opaque.
        menu.findItem(R.id.share).getIcon().setAlpha(255)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation is sent through navigateUpTo with an intent for OptimFragment,
                // instead of the default home handling.
                val intent = Intent(this, OptimFragment::class.java)
                navigateUpTo(intent)
                true
            }
            R.id.share -> {
                // The cache is emptied before the copy to share is fetched. With no record for the
                // opened file, nothing is shared.
                if (this.pInfo != null) {
                    deleteAllCacheFile(this)
                    val rediusedFileObj =
                        getCacheFile(this, this.pInfo!!)
                    // shareFiles receives a single-item list holding the freshly fetched cache
                    // copy.
                    val filesUris = arrayListOf(rediusedFileObj)
                    shareFiles(this, filesUris)
                }
                true
            }
            R.id.action_compare -> {
                if (this.pInfo != null) {
                    // The compare screen receives the original and reduced file names, the stored
                    // password and the record itself. The password is empty unless loadComplete
                    // saved one.
                    val compareIntent = Intent(this, ComparePDFViewActivity::class.java)
                    compareIntent.putExtra("PDFFileName", pInfo!!.fileName)
                    compareIntent.putExtra("OptimPDFFileName", pInfo!!.redusedFileName)
                    compareIntent.putExtra("PDFFilePassword", currentPDFFilePassword)
                    compareIntent.putExtra("PDFObject", this.pInfo)
                    startActivity(compareIntent)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private const val PDF_SELECTION_CODE = 99
    }
}
