package com.DalneNor.PDFOptim.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import com.DalneNor.PDFOptim.Fixtures
import com.DalneNor.PDFOptim.ui.util.GetPageCountNPasswordInPDF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** What an import records of a file (the list and the viewer rest on it): page count, password flag, thumbnail. */
@RunWith(RobolectricTestRunner::class)
class ImportedPdfInfoTest {
    @Test
    fun pageCountPasswordFlagAndThumbnailComeFromTheFile() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "PDFFiles")

        val plain = GetPageCountNPasswordInPDF(app, Fixtures.make(File(dir, "plain.pdf"), 3))!!
        assertEquals(3, plain.pageCount)
        assertFalse(plain.isProtected)
        val thumb = BitmapFactory.decodeFile(plain.pdfImagePath)
        assertEquals(197 to 256, thumb.width to thumb.height)
        // the red square (page points 72..272 from the lower left, scale 792/256) and blank paper
        val red = thumb.getPixel(55, 200)
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60)
        assertEquals(Color.WHITE, thumb.getPixel(150, 100) or 0x0f0f0f)

        val locked = GetPageCountNPasswordInPDF(app, Fixtures.make(File(dir, "locked.pdf"), 2, "secret"))!!
        assertTrue(locked.isProtected)
        assertEquals(0, locked.pageCount)
        assertEquals("", locked.pdfImagePath)

        val junk = File(dir, "junk.pdf").apply { writeText("not a pdf") }
        assertNull(GetPageCountNPasswordInPDF(app, junk))
        assertFalse(junk.exists())
    }
}
