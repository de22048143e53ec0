package com.DalneNor.PDFOptim

import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: brings MainActivity up under Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        println("Title: " + activity.supportActionBar?.title)
        val tabs = activity.findViewById<TabLayout>(R.id.tabBar)
        println("Tabs: " + (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        println("Drawer: " + (0 until menu.size()).map { menu.getItem(it).title })
        if (activity.findViewById<View>(R.id.viewForBuy).visibility == View.VISIBLE) {
            println("Buy strip: " + activity.findViewById<TextView>(R.id.text1ForBuy).text + " / " +
                    activity.findViewById<TextView>(R.id.text2ForBuy).text + " [" +
                    activity.findViewById<TextView>(R.id.buttonForBuy).text + "]")
        }
        controller.pause().stop().destroy()
    }
}
