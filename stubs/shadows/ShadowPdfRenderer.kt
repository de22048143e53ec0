// Stands in for the phone's android.graphics.pdf.PdfRenderer and PdfRenderer.Page (native pdfium in
// the framework, not in Robolectric): Apache PDFBox opens, measures and draws the file.
package shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.geom.AffineTransform
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument
    private lateinit var input: ParcelFileDescriptor

    /** Like the phone: SecurityException when the file needs a password, IOException when it is no readable PDF. */
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        doc = try {
            Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        } catch (e: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password", e)
        }
    }

    @Implementation fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation fun close() { doc.close(); input.close() }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    @Implementation fun getIndex() = index
    @Implementation fun getWidth() = pageSize(doc, index).first.toInt()
    @Implementation fun getHeight() = pageSize(doc, index).second.toInt()

    /** Draws only inside [clip] (default: the whole bitmap); without [transform] the page is stretched over the clip. */
    @Implementation
    fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val c = clip ?: Rect(0, 0, bitmap.width, bitmap.height)
        val m = FloatArray(9)
        (transform ?: Matrix().apply { setScale(c.width().toFloat() / getWidth(), c.height().toFloat() / getHeight()); postTranslate(c.left.toFloat(), c.top.toFloat()) }).getValues(m)
        drawPage(doc, index, bitmap, AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]), c, null)
    }

    @Implementation fun close() {}
}
