package com.DalneNor.PDFOptim

import android.app.Application
import android.os.Looper
import com.DalneNor.PDFOptim.ui.data.DataSource
import com.DalneNor.PDFOptim.ui.home.HomeFragment
import com.DalneNor.PDFOptim.ui.optim.OptimFragment
import com.DalneNor.PDFOptim.ui.pdf.PDFFragment
import com.DalneNor.PDFOptim.ui.purchase.BillingUtilities
import com.DalneNor.PDFOptim.ui.update.UpdateUtilities
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.awt.Color
import java.io.File

/** Runs what is due on the main looper, its clock moved on by 20 ms. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

/** Shared by the app's tests: PDFs made with PDFBox, waiting for background work. */
object Fixtures {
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

    /** Clears what a new app process would not hold: the app's singletons and FileProvider's roots. */
    fun freshProcess() {
        listOf(HomeFragment::class.java to "instance", PDFFragment::class.java to "instance", OptimFragment::class.java to "instance",
            DataSource::class.java to "INSTANCE", BillingUtilities::class.java to "sInstance", UpdateUtilities::class.java to "sInstance")
            .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * Runs the main looper until [done] holds. Background work (the importer's thread, PDFView's
     * AsyncTask and rendering thread) runs on real threads and posts back to the main looper.
     */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }
}

/**
 * The application of every test (robolectric.properties). Robolectric keeps one sandbox (class
 * loader) for all tests, so the app's singletons would outlive a test, e.g. the PDFFragment still
 * added to an earlier MainActivity ("Fragment already added"); they are cleared here, when each test
 * starts, as in a new app process.
 */
class FreshProcessApplication : Application() {
    override fun onCreate() {
        Fixtures.freshProcess()
        super.onCreate()
    }
}
