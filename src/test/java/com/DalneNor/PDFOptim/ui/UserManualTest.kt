/*
 * Opens the User Manual item of the main activity's drawer and checks that it starts
 * SupportActivity. It then builds that activity from the captured intent and waits until its
 * PDFView has loaded the bundled manual and drawn a page. The page count is compared with the
 * count Apache PDFBox reads from the same asset.
 */
package com.DalneNor.PDFOptim.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.DalneNor.PDFOptim.MainActivity
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.Fixtures
import com.DalneNor.PDFOptim.ui.support.SupportActivity
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.navigation.NavigationView
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The drawer's User Manual shows the bundled PDF. */
@RunWith(RobolectricTestRunner::class)
class UserManualTest {
    @Test
    fun drawerUserManualShowsTheBundledPdf() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_user_manual, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SupportActivity::class.java.name, intent.component?.className)

        // Robolectric only records started activities, so the manual is built here from the
        // recorded intent.
        val manual = Robolectric.buildActivity(SupportActivity::class.java, intent).setup().get()
        val pdfView = manual.findViewById<PDFView>(R.id.pdfViewForUserMaunal)
        val pages = manual.assets.open("PDFOptim_User_Manual.pdf").use { Loader.loadPDF(it.readBytes()).use { d -> d.numberOfPages } }
        // loaded, and the first page drawn: mostly white paper, with dark text on it
        Fixtures.waitFor { pdfView.pageCount > 0 && pdfView.width > 0 && showsPrintedPage(pdfView) }
        assertEquals(pages, pdfView.pageCount)
        assertEquals(0, pdfView.currentPage)
        assertEquals("User Manual", manual.supportActionBar?.title)
        // the manual hides the page number label of the shared layout
        assertEquals(View.GONE, manual.findViewById<View>(R.id.PageNumberForPDFView).visibility)
    }

    private fun showsPrintedPage(view: View): Boolean {
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // Samples every second pixel both ways: a 100x200 view gives 50x100 = 5000 samples.
        val px = (0 until shot.height step 2).flatMap { y -> (0 until shot.width step 2).map { x -> shot.getPixel(x, y) } }
        // True when more than half the samples are near white and at least one has red below 100.
        // For 5000 samples, 2501 must be white.
        return px.count { Color.red(it) > 230 && Color.green(it) > 230 && Color.blue(it) > 230 } > px.size / 2 && px.any { Color.red(it) < 100 }
    }
}
