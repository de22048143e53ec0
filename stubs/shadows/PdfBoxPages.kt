// Shared by the two PDF renderer stand-ins (ShadowPdfRenderer, ShadowPdfiumCore): page size and
// drawing of a page into an Android Bitmap, done by Apache PDFBox.
package shadows

import android.graphics.Bitmap
import android.graphics.Rect
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage

/** Page size in points as shown, i.e. with the page's rotation applied. */
internal fun pageSize(doc: PDDocument, index: Int): Pair<Float, Float> {
    val page = doc.getPage(index)
    val box = page.cropBox
    return if (page.rotation % 180 == 0) box.width to box.height else box.height to box.width
}

/**
 * Draws page [index] over what [bitmap] holds, with [at] mapping page points to bitmap pixels and
 * only inside [clip]; the page area is first filled with [paper] unless it is null.
 */
internal fun drawPage(doc: PDDocument, index: Int, bitmap: Bitmap, at: AffineTransform, clip: Rect?, paper: Color?) {
    val w = bitmap.width
    val h = bitmap.height
    val px = IntArray(w * h)
    bitmap.getPixels(px, 0, w, 0, 0, w, h)
    val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    layer.createGraphics().run {
        if (clip != null) clipRect(clip.left, clip.top, clip.width(), clip.height())
        transform(at)
        background = paper ?: Color(0, 0, 0, 0)
        PDFRenderer(doc).renderPageToGraphics(index, this, 1f, 1f)
        dispose()
    }
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    img.setRGB(0, 0, w, h, px, 0, w)
    img.createGraphics().run { drawImage(layer, 0, 0, null); dispose() }
    img.getRGB(0, 0, w, h, px, 0, w)
    bitmap.setPixels(px, 0, w, 0, 0, w, h)
}
