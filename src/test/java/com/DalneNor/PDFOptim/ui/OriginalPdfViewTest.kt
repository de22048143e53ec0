/*
 * Drives the viewer, under Robolectric, on an imported three-page PDF that needs the password
 * "secret". A wrong entry in the password dialog must clear the field and keep the dialog open,
 * and the right one must close it and show the page label. The stored info record for the file is
 * checked afterwards.
 */
package com.DalneNor.PDFOptim.ui

import android.app.AlertDialog
import android.widget.TextView
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.App
import com.DalneNor.PDFOptim.Fixtures
import com.DalneNor.PDFOptim.ui.data.readPDFInfoData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** A protected PDF, imported with the + button, opens in the viewer only with its password. */
@RunWith(RobolectricTestRunner::class)
class OriginalPdfViewTest {
    @Test
    fun protectedPdfAsksForItsPasswordAndShowsPageNumbers() {
        val app = App() // one imported file opens in the viewer
        val viewer = app.viewer(app.import(Fixtures.make(File(app.main.cacheDir, "locked.pdf"), 3, "secret"))!!).get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val field = viewer.mEditText!!
        field.setText("wrong")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The wrong password shows up only as the field being emptied, so the test waits for that
        // before checking that the dialog stays open.
        Fixtures.waitFor { field.text.isEmpty() }
        assertTrue(dialog.isShowing)

        // Taken just before the correct entry, so the record's recent time must come from the
        // successful open.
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
