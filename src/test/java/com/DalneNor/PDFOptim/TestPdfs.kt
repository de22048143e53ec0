package com.DalneNor.PDFOptim

import android.os.Looper
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.io.File

/** Test PDFs made with PDFBox, and a wait for work the app and the viewer do off the main thread. */
object TestPdfs {
    /**
     * Letter-size pages, each titled "Page n", with a red square of 200 pt at (72, 72) from the
     * lower left; [userPassword] encrypts the file so that it needs that password to open.
     */
    fun make(file: File, pages: Int, userPassword: String? = null): File {
        file.parentFile?.mkdirs()
        PDDocument().use { doc ->
            repeat(pages) { n ->
                val page = PDPage(PDRectangle.LETTER).also { doc.addPage(it) }
                PDPageContentStream(doc, page).use {
                    it.setNonStrokingColor(Color.RED)
                    it.addRect(72f, 72f, 200f, 200f)
                    it.fill()
                    it.setNonStrokingColor(Color.BLACK)
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText("Page ${n + 1}")
                    it.endText()
                }
            }
            if (userPassword != null) doc.protect(StandardProtectionPolicy("owner", userPassword, AccessPermission()).apply { encryptionKeyLength = 128 })
            doc.save(file)
        }
        return file
    }

    /**
     * Runs the main looper until [done] holds. Background work (the importer's thread, PDFView's
     * AsyncTask and rendering thread) runs on real threads and posts back to the main looper.
     */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
