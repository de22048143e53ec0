package com.DalneNor.PDFOptim

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.DalneNor.PDFOptim.ui.purchase.PurchaseActivity
import com.DalneNor.PDFOptim.ui.support.SupportActivity
import com.DalneNor.PDFOptim.ui.update.UpdateUtilities
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    private fun start(): MainActivity = controller.setup().get()

    // The fragments are process-wide singletons: each test closes its activity as the app does.
    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private fun drawer(activity: MainActivity) = activity.findViewById<NavigationView>(R.id.nav_view).menu

    private fun select(activity: MainActivity, id: Int): Intent {
        activity.onNavigationItemSelected(drawer(activity).findItem(id))
        return shadowOf(activity).nextStartedActivity
    }

    private fun activityResult(activity: Activity, resultCode: Int) {
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, 991, resultCode, null)
    }

    @Test
    fun startShowsHomeWithTabsDrawerAndBuyStrip() {
        val activity = start()
        assertEquals("PDFOptim", activity.supportActionBar!!.title.toString())
        val tabs = activity.findViewById<TabLayout>(R.id.tabBar)
        assertEquals(listOf("PDFs", "Optim"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(7, drawer(activity).size())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewForBuy).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun unpaidStateIsShownAndPurchaseCanContinue() {
        val activity = start()
        val buy = drawer(activity).findItem(R.id.nav_buy)
        assertEquals("Premium (Remove All Ads)", buy.title.toString())
        assertTrue(buy.isEnabled)
        activity.findViewById<Button>(R.id.buttonForBuy).performClick()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val intent = select(activity, R.id.nav_buy)
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        val continueButton = purchase.findViewById<Button>(R.id.buttonContinueForPurchase)
        assertTrue(continueButton.isEnabled)
        assertEquals("CONTINUE", continueButton.text.toString())
    }

    @Test
    fun purchasedStateIsRefreshedOnResume() {
        val activity = start()
        // Set as paid by the test alone: the billing service is not reachable here.
        activity.getSharedPreferences("PDFOptimSharedPref", Context.MODE_PRIVATE).edit().putBoolean("UserPurchaseState", true).commit()
        controller.pause().resume()
        val buy = drawer(activity).findItem(R.id.nav_buy)
        assertEquals("Premium Purchased", buy.title.toString())
        assertFalse(buy.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewForBuy).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun declinedUpdateClosesAppAndFailedUpdateChecksAgain() {
        val activity = start()
        val fake = FakeAppUpdateManager(activity)
        fake.setUpdateAvailable(2)
        val update = UpdateUtilities.getInstance(activity, 991, AppUpdateType.IMMEDIATE)
        UpdateUtilities::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(update, fake)

        activityResult(activity, ActivityResult.RESULT_IN_APP_UPDATE_FAILED)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fake.isImmediateFlowVisible)
        assertFalse(activity.isFinishing)

        activityResult(activity, AppCompatActivity.RESULT_CANCELED)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawerItemsSendTheirIntents() {
        val activity = start()
        val manual = select(activity, R.id.nav_user_manual)
        assertEquals(SupportActivity::class.java.name, manual.component!!.className)
        assertEquals(10, manual.getIntExtra("PDFId", 0))

        val share = select(activity, R.id.nav_share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val shared = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.DalneNor.PDFOptim"))

        val privacy = select(activity, R.id.nav_privacy)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("http://company.example/privacy-policy", privacy.dataString)

        assertEquals("market://details?id=com.DalneNor.PDFOptim", select(activity, R.id.nav_rateApp).dataString)

        val mail = select(activity, R.id.nav_support).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:support@company.example?subject=PDFOptim"))
    }
}
