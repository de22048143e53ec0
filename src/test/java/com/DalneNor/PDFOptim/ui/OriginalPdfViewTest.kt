package com.DalneNor.PDFOptim.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.DalneNor.PDFOptim.MainActivity
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.Fixtures
import com.DalneNor.PDFOptim.ui.data.readPDFInfoData
import com.DalneNor.PDFOptim.ui.pdf.OriginalPDFViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** J6: a protected PDF, imported with the + button, opens in the viewer only with its password. */
@RunWith(RobolectricTestRunner::class)
class OriginalPdfViewTest {
    @Test
    fun protectedPdfAsksForItsPasswordAndShowsPageNumbers() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pdf = Fixtures.make(File(main.cacheDir, "PDFOptim/locked.pdf"), 3, "secret")
        main.findViewById<View>(R.id.fab).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(main, "com.DalneNor.PDFOptim.fileprovider", pdf)))
        var open: Intent? = null
        Fixtures.waitFor { // one imported file opens in the viewer
            open = shadowOf(main).nextStartedActivity ?: open
            open?.component?.className == OriginalPDFViewActivity::class.java.name
        }

        val viewer = Robolectric.buildActivity(OriginalPDFViewActivity::class.java, open).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val field = viewer.mEditText!!
        field.setText("wrong")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Fixtures.waitFor { field.text.isEmpty() }
        assertTrue(dialog.isShowing)

        val before = System.currentTimeMillis()
        field.setText("secret")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val label = viewer.findViewById<TextView>(R.id.PageNumberForPDFView)
        Fixtures.waitFor { !dialog.isShowing && label.text.isNotEmpty() }
        assertEquals("1/3", label.text.trim())
        val record = readPDFInfoData(viewer, viewer.filesDir.path + "/PDFFiles").single()
        assertEquals("locked.pdf", record.fileName)
        assertTrue(record.isProtected)
        assertEquals(3, record.pageCount)
        assertTrue(record.recent >= before)
        assertEquals("secret", record.password) // optimize-all opens the file with it
    }
}
