/*
 * Hosts the main screen: a navigation drawer, ads setup, billing and in-app update helpers, and
 * intake of PDF files that other apps share or open with it. onCreate wires the navigation
 * controller to the drawer, creates the billing and update helpers, then passes the launching
 * intent to handleIntent; later intents arrive through onNewIntent. PDF URIs from a first launch
 * wait in filesUri until read through getFilesUri, while those arriving later go straight to
 * PDFFragment. Purchase state lives in private shared preferences, written by setUserPurchaseState
 * and shown in the drawer menu and HomeFragment by updateTrialPurchaseControls.
 */
package com.DalneNor.PDFOptim

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.DalneNor.PDFOptim.ui.home.HomeFragment
import com.DalneNor.PDFOptim.ui.pdf.PDFFragment
import com.DalneNor.PDFOptim.ui.purchase.BillingUtilities
import com.DalneNor.PDFOptim.ui.purchase.PurchaseActivity
import com.DalneNor.PDFOptim.ui.support.SupportActivity
import com.DalneNor.PDFOptim.ui.update.UpdateUtilities
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import java.io.File

/**
 * Acts as its own drawer item listener, so onNavigationItemSelected receives every drawer click
 * registered in onCreate.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    // Used to access Google Play Instant Updates
    private var appUpdateManager: AppUpdateManager? = null

    private var manager: ReviewManager? = null
    private var reviewInfo: ReviewInfo? = null
    private var billUnit: BillingUtilities? = null
    private var updateUnit: UpdateUtilities? = null
    private var updateCompleted = false
    /**
     * Holds PDF URIs from the intent that started the activity; the same list object is handed out
     * by getFilesUri and emptied by clearFilesUri.
     */
    private var filesUri = ArrayList<Uri>()
    private var navView: NavigationView? = null

    private var appBarConfiguration: AppBarConfiguration? = null

    companion object {
        /**
         * Passed to UpdateUtilities together with REQUEST_UPDATE, whose result comes back through
         * onActivityResult.
         */
        private const val APP_UPDATE_TYPE_SUPPORTED = AppUpdateType.IMMEDIATE // AppUpdateType.FLEXIBLE OR IMMEDIATE

        // Code to open PDF file intent to select doc file
        private const val PDF_SELECTION_CODE = 91

        // Code to Instant Updates intent
        private const val REQUEST_UPDATE = 991

        /**
         * Runs once, when the class is first initialized, before any activity instance exists.
         */
        init {
            try {
                System.loadLibrary("native-lib")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("PDFOptim:", Unit.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder(
                setOf(
                        R.id.nav_home
                )
        )
                .setOpenableLayout(drawerLayout)
                .setFallbackOnNavigateUpListener {
                    // Returning false reports that up navigation was not handled when the
                    // controller has nowhere to go.
                    return@setFallbackOnNavigateUpListener false
                }
                .build()

        // Only nav_home counts as top level, so the toolbar shows the drawer icon there and an up
        // arrow on every other destination.
        setupActionBarWithNavController(navController, appBarConfiguration!!)
        navView!!.setupWithNavController(navController)
        // Set after setupWithNavController, so this activity's listener replaces the one that call
        // installed and handles drawer clicks itself.
        navView!!.setNavigationItemSelectedListener(this)

        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this) {}

        // billing helper for the purchase state
        billUnit = BillingUtilities.getInstance(this)

        // init in-app update from google play service for app updates
        updateUnit = UpdateUtilities.getInstance(this, REQUEST_UPDATE, APP_UPDATE_TYPE_SUPPORTED)

        // handle Intent call from another app
        handleIntent(intent, false)
    }

    /**
     * Before navigating up, this restores the share icon to full opacity (0xFF = 255) and writes
     * the version text into the drawer header.
     */
    override fun onSupportNavigateUp(): Boolean {
        // safe Icons color change
        this@MainActivity.navView!!.menu.findItem(R.id.nav_share).icon!!.alpha = 0xFF

        // update description of application version name and version code
        val nav_headerView = this@MainActivity.navView!!.getHeaderView(0)
        val tvVersion = nav_headerView.findViewById<TextView>(R.id.textVersionView)
        tvVersion.text = "Version 1.1.0 (211028017)"

        val navController = findNavController(R.id.nav_host_fragment)
        // Falls back to the default up behaviour when the navigation controller cannot move up.
        return navController.navigateUp(appBarConfiguration!!) || super.onSupportNavigateUp()
    }

    override fun onResume() {
        super.onResume()
        // If an update has already been launched, resume the update.
        updateUnit?.checkForUpdates()

        // Purchases are refreshed only once the billing helper reports its setup as finished;
        // otherwise the stored purchase flag is applied to the menu directly.
        if (null != updateUnit && billUnit!!.isSetupFinished) {
            billUnit!!.refreshPurchases()
        } else {
            // for to disable Trial codes
            updateTrialPurchaseControls()
        }
    }

    override fun onStop() {
        super.onStop()

    }

    override fun onDestroy() {
        // Both helpers are released before super.onDestroy so they stop working with this activity
        // while it is still valid.
        billUnit?.destroy()
        updateUnit?.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // true marks the app as already running, so the files go straight to PDFFragment instead
        // of waiting in filesUri.
        handleIntent(intent, true)
    }

    // luanched to find app points to trial hidden items inside app
    fun updateTrialPurchaseControls() {
        val sharedPreferences = getSharedPreferences("PDFOptimSharedPref", MODE_PRIVATE)
        // Defaults to false when setUserPurchaseState has never run, so the buy option starts
        // enabled.
        val stateFlag = sharedPreferences!!.getBoolean("UserPurchaseState", false)
        if (stateFlag) {
            this@MainActivity.navView!!.menu.findItem(R.id.nav_buy).title = "Premium Purchased" // set text for user after purchased app
            this@MainActivity.navView!!.menu.findItem(R.id.nav_buy).isEnabled = false // disable buy option
        } else {
            this@MainActivity.navView!!.menu.findItem(R.id.nav_buy).title = "Premium (Remove All Ads)" // set text for user for purches app
            this@MainActivity.navView!!.menu.findItem(R.id.nav_buy).isEnabled = true // enable buy option
        }

        // HomeFragment is only told to show or hide its trial controls while it is attached to an
        // activity.
        val homeFrag = HomeFragment().getInstance()
        if (homeFrag!!.isAdded) {
            HomeFragment().getInstance()!!.hideUnHideTrialControls(stateFlag)
        }
    }

    /**
     * Returns the same list reference on every path, so callers see later changes made by
     * handleIntent and clearFilesUri.
     */
    fun getFilesUri(): ArrayList<Uri> {
        if (null != updateUnit && !updateUnit!!.isNeedUpdate && filesUri.size > 0) {
            return filesUri
        }
        return filesUri
    }

    fun clearFilesUri() {
        // Clears in place rather than replacing the list, so any reference taken from getFilesUri
        // also becomes empty.
        filesUri.clear()
    }

    /**
     * Accepts only SEND, SEND_MULTIPLE and VIEW intents and returns false for any other action.
     * URIs come from clipData when it exists, otherwise from intent.data, and only those whose
     * derived extension is "pdf" are kept.
     */
    private fun handleIntent(intent: Intent, appLaunchedFlag: Boolean): Boolean {
        if (Intent.ACTION_SEND == intent.action || Intent.ACTION_SEND_MULTIPLE == intent.action || Intent.ACTION_VIEW == intent.action) {

            // This local list shadows the field; the field is reached as this.filesUri below.
            val filesUri = ArrayList<Uri>()
            if (null != intent.clipData) {
                val itemsCount: Int = intent.clipData!!.itemCount
                // The guard keeps the do-while from reading item 0 of an empty clipData.
                if (itemsCount > 0) {
                    var j = 0
                    do {
                        var uri: Uri = intent.clipData!!.getItemAt(j).uri
                        var mimeType: String? = getFileMimeType(uri);
                        if (null != mimeType && mimeType == "pdf") {
                            filesUri.add(uri);
                        }
                        j++
                    } while (j < itemsCount)
                }
            }
            else
            {
                val uri: Uri = intent.data!!
                var mimeType: String? = getFileMimeType(uri)
                if (null != mimeType && mimeType == "pdf") {
                    filesUri.add(uri)
                }
            }

            // handle files list
            if (appLaunchedFlag)
            {
                // if app is run in case some one clck file to open inside app
                logger("This is Intent lanuch (app allready lanuched send to file action)!")
                val pdfFragment = PDFFragment.getInstance()
                // When PDFFragment is not attached, the URIs from this intent are not kept
                // anywhere.
                if(pdfFragment.isAdded)
                {
                    pdfFragment.openFileWithListData(filesUri)
                }
            }
            else
            {
                // if app is no run and open in case some one clck file to open inside app
                this.filesUri.clear()
                // Replaces rather than appends, so only the files of the latest first-launch
                // intent remain.
                this.filesUri.addAll(filesUri);
                logger("This is Intent lanuch (open with first time)!")
            }

            return true
        }
        return false
    }

    /**
     * Yields a file extension rather than a MIME type. For content URIs the resolver's type, such
     * as "application/pdf", maps to "pdf"; for other schemes the extension is read from a file URL
     * built from the path.
     */
    private fun getFileMimeType(uri: Uri): String? = when (uri.scheme.equals(ContentResolver.SCHEME_CONTENT)) {
        true -> MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
        else -> MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path)).toString())
    }

    /**
     * Only the update request is handled here; every result, including others, still reaches
     * super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handle update result
        if (REQUEST_UPDATE == requestCode) {
            when (resultCode) {
                RESULT_OK -> {
                    logger("app updated")
                }
                RESULT_CANCELED -> {
                    logger("app update canceled")
                    // if use cancel app update close application because app need update to function normally
                    finishAndRemoveTask()
                }
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    logger("app update failed")
                    // If the update fails -> need to request the update again.
                    updateUnit!!.checkForUpdates()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always returns true, so the clicked item is shown as selected whichever branch ran.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {

            R.id.nav_user_manual -> {
                // user manual
                val intent = Intent(this, SupportActivity::class.java)
                // SupportActivity reads this extra under the key "PDFId".
                intent.putExtra("PDFId", 10)
                this.startActivity(intent)
            }

            R.id.nav_buy -> {
                this.startActivity(Intent(this, PurchaseActivity::class.java))
            }

            R.id.nav_share -> {
                try {
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "text/plain"
                    share.putExtra(Intent.EXTRA_SUBJECT, "PDFOptim for Android")
                    share.putExtra(Intent.EXTRA_TEXT, "\nStart compressing PDF using PDFOptim! It\'s fast, simple and secure app you can use to reduse PDF file size. Get it at" +
                            " https://play.google.com/store/apps/details?id=com.DalneNor.PDFOptim")
                    // The chooser always shows its picker, even when one sharing app is set as
                    // default.
                    startActivity(Intent.createChooser(share, "Share to"))
                } catch (e: Exception) {
                }
            }

            R.id.nav_privacy -> {
                // privacy policy
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/privacy-policy")))
            }

            R.id.nav_rateApp -> {
                // The market scheme opens the store app directly; without one, the catch below
                // only logs.
                val uri = Uri.parse("market://details?id=" + this.getPackageName())
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                try {
                    this.startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    logger("Impossible to find an application for the market")
                }
            }

            R.id.nav_support -> {
                mailToSupport()
            }
        }
        return true
    }

    private fun mailToSupport() {
        // send mail to support
        val intent = Intent(Intent.ACTION_SENDTO)
        // Subject and body are passed through Uri.encode so spaces and parentheses stay valid
        // inside the mailto query.
        intent.data = Uri.parse("mailto:support@company.example?subject=" + Uri.encode("PDFOptim (1.1.0) for Android") + "&body=" + Uri.encode(" "))
        try {
            // A chooser is used so the user picks the mail client; the catch logs when no client
            // can handle the intent.
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            logger("There are no email clients installed.")
        }
    }

    /**
     * Writes the key that updateTrialPurchaseControls reads. apply updates the in-memory value at
     * once and saves to disk in the background.
     */
    fun setUserPurchaseState(flag: Boolean) {
        val editor = getSharedPreferences("PDFOptimSharedPref", MODE_PRIVATE).edit()
        editor.putBoolean("UserPurchaseState", flag)
        editor.apply()
    }
}
