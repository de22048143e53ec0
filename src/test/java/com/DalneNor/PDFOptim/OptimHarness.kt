package com.DalneNor.PDFOptim

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.core.content.FileProvider
import com.DalneNor.PDFOptim.ui.data.DataSource
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.data.readPDFInfoData
import com.DalneNor.PDFOptim.ui.optim.OptimFragment
import com.DalneNor.PDFOptim.ui.pdf.OriginalPDFViewActivity
import com.DalneNor.PDFOptim.ui.pdf.PDFFragment
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random

/** One page of [pw] x [ph] pt covered by its own [iw] x [ih] noisy gradient photo. */
data class Pg(val pw: Float = 800f, val ph: Float = 600f, val iw: Int = 1600, val ih: Int = 1200,
              val jpeg: Float = 0.9f, val lossless: Boolean = false, val gray: Boolean = false)

fun makePdf(f: File, vararg pages: Pg = arrayOf(Pg()), password: String? = null): File {
    PDDocument().use { doc ->
        pages.forEachIndexed { i, p ->
            val bi = BufferedImage(p.iw, p.ih, if (p.gray) BufferedImage.TYPE_BYTE_GRAY else BufferedImage.TYPE_INT_RGB)
            val r = Random(i.toLong())
            for (y in 0 until p.ih) for (x in 0 until p.iw) {
                val n = r.nextInt(61) - 30
                fun c(v: Int) = (v + n).coerceIn(0, 255)
                bi.setRGB(x, y, (c(255 * x / p.iw) shl 16) or (c(255 * y / p.ih) shl 8) or c(128))
            }
            val img = if (p.lossless) LosslessFactory.createFromImage(doc, bi) else JPEGFactory.createFromImage(doc, bi, p.jpeg)
            val page = PDPage(PDRectangle(p.pw, p.ph))
            doc.addPage(page)
            PDPageContentStream(doc, page).use { it.drawImage(img, 0f, 0f, p.pw, p.ph) }
        }
        password?.let { doc.protect(StandardProtectionPolicy("owner-$it", it, AccessPermission()).apply { encryptionKeyLength = 128 }) }
        f.parentFile.mkdirs()
        doc.save(f)
    }
    return f
}

/** Images of every page of [f], read back with PDFBox. */
fun images(f: File, password: String = ""): List<PDImageXObject> = Loader.loadPDF(f, password).use { doc ->
    doc.pages.flatMap { p -> p.resources.xObjectNames.map { p.resources.getXObject(it) as PDImageXObject } }
        .onEach { it.image } // each must decode
}


/** True while a thread other than this one runs code of OriginalPDFViewActivity (its optimize worker). */
fun workerBusy(): Boolean = Thread.getAllStackTraces().any { (t, st) ->
    t != Thread.currentThread() && st.any { it.className.startsWith(OriginalPDFViewActivity::class.java.name) }
}

fun latestDialogTitle(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

/** MainActivity brought up fresh, as the app starts. */
class App {
    val main: MainActivity

    init {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    val pdfs get() = PDFFragment.getInstance().pdfViewModel
    val optimDir get() = File(main.filesDir, "OPTIMFiles")
    fun optimRecords(): List<PDFInfo> = readPDFInfoData(main, optimDir.path)
    fun optimFiles(): List<File> = optimDir.listFiles()?.filter { it.length() > 0 }.orEmpty()

    /** Picks [files] with the PDFs tab's + button, as the document picker returns them; gives the viewer it opens for one file. */
    fun import(vararg files: File): Intent? {
        val before = pdfs.getTotalCount()
        main.findViewById<android.view.View>(R.id.fab).performClick()
        val req = shadowOf(main).nextStartedActivityForResult
        check(req.intent.action == Intent.ACTION_GET_CONTENT)
        val uris = files.map { f ->
            val shared = File(main.cacheDir, "PDFOptim/picked/${f.name}")
            f.copyTo(shared, true)
            FileProvider.getUriForFile(main, "com.DalneNor.PDFOptim.fileprovider", shared)
        }
        val data = Intent()
        if (uris.size == 1) data.data = uris[0] else
            data.clipData = ClipData.newRawUri("pdfs", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, data)
        Fixtures.waitFor { pdfs.getTotalCount() == before + files.size }
        return generateSequence { shadowOf(main).nextStartedActivity }
            .lastOrNull { it.component?.className == OriginalPDFViewActivity::class.java.name }
    }

    /** Opens the PDFs tab's row [pos] as its tap does (the row click calls adapterOnClick); returns the intent it starts. */
    fun open(pos: Int): Intent {
        PDFFragment.getInstance().adapterOnClick(pdfs.getPDFInfoForIndex(pos)!!)
        return shadowOf(main).nextStartedActivity
    }

    fun viewer(intent: Intent): ActivityController<OriginalPDFViewActivity> =
        Robolectric.buildActivity(OriginalPDFViewActivity::class.java, intent).setup().also { idle() }
}

/** Sets the option sheet as a user would; [level] is the graphics level's position (None, Low, Medium, High). */
fun OriginalPDFViewActivity.options(model: Int, quality: String, res: String, level: Int = 0) {
    shadowOf(this).clickMenuItem(R.id.action_edit)
    findViewById<Button>(model).performClick()
    findViewById<EditText>(R.id.qualityTextNumber).setText(quality)
    findViewById<EditText>(R.id.resolutionTextNumber).setText(res)
    findViewById<Spinner>(R.id.levels_spinner).setSelection(level)
    idle()
}

/** Sets the options, presses Optimize and waits until the run has been handled. */
fun OriginalPDFViewActivity.optimize(model: Int, quality: String, res: String, onProgress: ((AlertDialog) -> Unit)? = null) {
    options(model, quality, res)
    findViewById<Button>(R.id.optimize_button).performClick()
    finishRun(onProgress)
}

fun OriginalPDFViewActivity.finishRun(onProgress: ((AlertDialog) -> Unit)? = null) {
    val dialog = m_progressdialog
    Fixtures.waitFor(60_000) {
        if (dialog != null && onProgress != null && dialog.isShowing) onProgress(dialog)
        m_progressdialog == null && !workerBusy()
    }
    idle()
}
