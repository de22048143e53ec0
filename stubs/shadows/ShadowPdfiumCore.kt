// Stands in for the native pdfium core (libjniPdfium.so, built for phones only) of
// com.github.barteksc:pdfium-android behind com.shockwave.pdfium.PdfiumCore, which the viewer PDFView
// uses: the library's Java code runs as it is, its native methods are served by Apache PDFBox.
package shadows

import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfPasswordException
import com.shockwave.pdfium.PdfiumCore
import com.shockwave.pdfium.util.Size
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.awt.Color
import java.awt.geom.AffineTransform
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@Implements(PdfiumCore::class)
class ShadowPdfiumCore {
    @RealObject lateinit var core: PdfiumCore

    companion object {
        private val ids = AtomicLong()
        private val docs = ConcurrentHashMap<Long, PDDocument>()
        private val pages = ConcurrentHashMap<Long, Pair<PDDocument, Int>>()
        private fun page(ptr: Long) = pages.getValue(ptr).let { pageSize(it.first, it.second) }
    }

    /** pdfium reads the file through the descriptor's number, which is out of reach here; its bytes are read instead. */
    @Implementation
    fun newDocument(fd: ParcelFileDescriptor, password: String?): PdfDocument =
        core.newDocument(ParcelFileDescriptor.AutoCloseInputStream(fd).use { it.readBytes() }, password)

    @Implementation
    fun nativeOpenMemDocument(data: ByteArray, password: String?): Long {
        val doc = try {
            Loader.loadPDF(data, password ?: "")
        } catch (e: InvalidPasswordException) {
            throw PdfPasswordException("Password required or incorrect password")
        } catch (e: IOException) {
            throw IOException("File not in PDF format or corrupted", e)
        }
        return ids.incrementAndGet().also { docs[it] = doc }
    }

    @Implementation
    fun nativeCloseDocument(ptr: Long) {
        val doc = docs.remove(ptr) ?: return
        pages.values.removeIf { it.first === doc }
        doc.close()
    }

    @Implementation fun nativeGetPageCount(ptr: Long) = docs.getValue(ptr).numberOfPages
    @Implementation fun nativeLoadPage(ptr: Long, index: Int) = ids.incrementAndGet().also { pages[it] = docs.getValue(ptr) to index }
    @Implementation fun nativeLoadPages(ptr: Long, from: Int, to: Int) = LongArray(to - from + 1) { nativeLoadPage(ptr, from + it) }
    @Implementation fun nativeClosePage(ptr: Long) { pages.remove(ptr) }
    @Implementation fun nativeClosePages(ptrs: LongArray) { ptrs.forEach { pages.remove(it) } }
    @Implementation fun nativeGetPageWidthPixel(ptr: Long, dpi: Int) = (page(ptr).first * dpi / 72).toInt()
    @Implementation fun nativeGetPageHeightPixel(ptr: Long, dpi: Int) = (page(ptr).second * dpi / 72).toInt()
    @Implementation fun nativeGetPageWidthPoint(ptr: Long) = page(ptr).first.toInt()
    @Implementation fun nativeGetPageHeightPoint(ptr: Long) = page(ptr).second.toInt()

    @Implementation
    fun nativeGetPageSizeByIndex(ptr: Long, index: Int, dpi: Int): Size =
        pageSize(docs.getValue(ptr), index).let { Size((it.first * dpi / 72).toInt(), (it.second * dpi / 72).toInt()) }

    /** Draws the whole page scaled to sizeX x sizeY at (startX, startY) of the bitmap, on white paper. */
    @Implementation
    fun nativeRenderPageBitmap(ptr: Long, bitmap: Bitmap, dpi: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int, annotations: Boolean) {
        val (doc, index) = pages.getValue(ptr)
        val (w, h) = pageSize(doc, index)
        drawPage(doc, index, bitmap, AffineTransform(sizeX / w, 0f, 0f, sizeY / h, startX.toFloat(), startY.toFloat()), null, Color.WHITE)
    }

    @Implementation
    fun nativeGetDocumentMetaText(ptr: Long, tag: String): String =
        docs.getValue(ptr).documentInformation.getCustomMetadataValue(tag) ?: ""

    /** No links and no bookmarks (nativeGetFirstChildBookmark keeps its default null) are reported. */
    @Implementation fun nativeGetPageLinks(ptr: Long) = LongArray(0)
}

/**
 * PdfDocument's constructor makes its page map as an android.support ArrayMap, which the phone build
 * rewrites (Jetifier) to androidx.collection.ArrayMap; this makes the androidx one directly.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject lateinit var doc: PdfDocument

    @Implementation fun __constructor__() = ReflectionHelpers.setField(doc, "mNativePagesPtr", androidx.collection.ArrayMap<Int, Long>())
}
