package com.DalneNor.PDFOptim.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.DalneNor.PDFOptim.MainActivity
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.Fixtures
import com.DalneNor.PDFOptim.ui.compare.ComparePDFViewActivity
import com.DalneNor.PDFOptim.ui.compare.RRTPDFView
import com.DalneNor.PDFOptim.ui.data.writePDFInfoData
import com.DalneNor.PDFOptim.ui.optim.OptimFragment
import com.DalneNor.PDFOptim.ui.optim.OptimPDFViewActivity
import com.DalneNor.PDFOptim.ui.util.GetPageCountNPasswordInPDF
import com.DalneNor.PDFOptim.ui.util.getFileSize
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.tabs.TabLayout
import org.apache.pdfbox.Loader
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The optimized copy's viewer, opened from the Optim tab, and the comparison it opens. */
@RunWith(RobolectricTestRunner::class)
class OptimViewersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files = app.filesDir.absolutePath
    private val original = titled(Fixtures.make(File("$files/PDFFiles/report.pdf"), 3), "original")
    private val copy = titled(Fixtures.make(File("$files/OPTIMFiles/report.pdf"), 3), "optimized")
    private val controllers = mutableListOf<ActivityController<*>>()

    init {
        // The original as the import records it, and its optimized copy as an optimization records it.
        val record = GetPageCountNPasswordInPDF(app, original)!!.copy(fileName = "report.pdf", fileSize = original.length(), modificationDate = original.lastModified())
        writePDFInfoData(app, "$files/PDFFiles", mutableListOf(record))
        writePDFInfoData(app, "$files/OPTIMFiles", mutableListOf(record.copy(redusedPercentage = 40f,
            redusedFileName = "report.pdf", redusedFileSize = copy.length(), redusedModificationDate = copy.lastModified(), optimOptions = "150 ppi, Mono, 2")))
    }

    private fun titled(file: File, title: String) =
        file.also { Loader.loadPDF(it.readBytes()).use { doc -> doc.documentInformation.title = title; doc.save(it) } }

    // The fragments are process-wide singletons: each test closes its activities as the app does.
    @After
    fun close() = controllers.reversed().forEach { it.pause().stop().destroy() }

    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    private fun loaded(vararg views: PDFView) = Fixtures.waitFor { views.all { it.pageCount > 0 } }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Share: a chooser for one PDF, a content URI of the FileProvider with the copy's bytes. */
    private fun assertSharesCopy(activity: android.app.Activity) {
        shadowOf(activity).clickMenuItem(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content" to "com.DalneNor.PDFOptim.fileprovider", uri.scheme to uri.authority)
        assertEquals("report.pdf", uri.lastPathSegment)
        assertArrayEquals(copy.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun optimizedCopyOpensFromOptimTabWithOptionsReductionPagesAndShare() {
        val main = Robolectric.buildActivity(MainActivity::class.java).also { controllers += it }.setup().get()
        main.findViewById<TabLayout>(R.id.tabBar).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        val section = OptimFragment.getInstance().recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        section.findViewById<RecyclerView>(R.id.childRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val viewer = open(OptimPDFViewActivity::class.java, shadowOf(main).nextStartedActivity)
        val pdfView = viewer.findViewById<PDFView>(R.id.pdfViewForUserMaunal)
        loaded(pdfView)
        assertEquals("optimized", pdfView.documentMeta.title)
        assertNull(shadowOf(viewer).nextStartedActivity) // no interstitial ad is shown
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.adView).visibility)
        assertEquals("report.pdf", viewer.supportActionBar!!.title)
        assertEquals("150 ppi, Monochrome, 2", text(viewer, R.id.TextViewForPDFView))
        assertEquals(" ${getFileSize(copy.length())} (\u2b07\ufe0e40.0%) ", text(viewer, R.id.RedusedPercentForPDFView))
        assertEquals(" 1/3 ", text(viewer, R.id.PageNumberForPDFView))
        // A drag to the end: each scroll step reports the page the step before it reached.
        listOf(0.9f, 1f).forEach { pdfView.setPositionOffset(it) }
        assertEquals(" 3/3 ", text(viewer, R.id.PageNumberForPDFView))
        assertSharesCopy(viewer)

        // a copy that no record names: share does nothing
        copy.copyTo(File("$files/OPTIMFiles/other.pdf"))
        val other = open(OptimPDFViewActivity::class.java, Intent(app, OptimPDFViewActivity::class.java).putExtra("PDFFileName", "other.pdf"))
        shadowOf(other).clickMenuItem(R.id.share)
        assertNull(shadowOf(other).nextStartedActivity)
    }

    @Test
    fun compareShowsBothFilesScrollsThemTogetherAndShares() {
        // Opened as the app opens the copy right after optimizing it.
        val viewer = open(OptimPDFViewActivity::class.java, Intent(app, OptimPDFViewActivity::class.java)
            .putExtra("PDFFileName", "report.pdf").putExtra("PDFFileIsProtected", false))
        shadowOf(viewer).clickMenuItem(R.id.action_compare)
        val compare = open(ComparePDFViewActivity::class.java, shadowOf(viewer).nextStartedActivity)
        val view1 = compare.findViewById<RRTPDFView>(R.id.comparePDFView1)
        val view2 = compare.findViewById<RRTPDFView>(R.id.comparePDFView2)
        loaded(view1, view2)
        assertEquals("Compare PDF - report.pdf", compare.supportActionBar!!.title)
        assertEquals(" Original (${getFileSize(original.length())}) ", text(compare, R.id.PDFView1TextView))
        assertEquals(" Compressed by 40.0% (${getFileSize(copy.length())}) ", text(compare, R.id.PDFView2TextView))
        assertEquals("original" to "optimized", view1.documentMeta.title to view2.documentMeta.title)

        view1.setPositionOffset(0.5f)
        assertEquals(0.5f, view2.positionOffset, 0.001f)
        view2.setPositionOffset(0.2f)
        assertEquals(0.2f, view1.positionOffset, 0.001f)
        assertSharesCopy(compare)
    }
}
