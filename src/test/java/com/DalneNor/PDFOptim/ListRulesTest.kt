package com.DalneNor.PDFOptim

import com.DalneNor.PDFOptim.ui.data.DataSource
import com.DalneNor.PDFOptim.ui.data.IsPDFFileDataExist
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.data.PDFInfoList
import com.DalneNor.PDFOptim.ui.data.writePDFInfoData
import com.DalneNor.PDFOptim.ui.optim.OptimViewModel
import com.DalneNor.PDFOptim.ui.util.getFileSize
import com.DalneNor.PDFOptim.ui.util.getProperUniqueFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the list jobs rest on: records to files, unique names, sizes shown, sort directions. */
@RunWith(RobolectricTestRunner::class)
class ListRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun info(id: Long, name: String, size: Long, date: Long, pages: Int = 1, recent: Long = 0) =
        PDFInfo(id, "", name, size, pages, recent, date, "", false, false, 0f, "", 0, 0, "")

    private fun PDFInfo.reduced(name: String, size: Long, date: Long) =
        copy(redusedPercentage = 40f, redusedFileName = name, redusedFileSize = size, redusedModificationDate = date)

    @Test
    fun recordsMatchFilesByTheOriginalsOrTheReducedValues() {
        val original = info(1, "a.pdf", 10, 100)
        val older = original.reduced("a.pdf", 6, 200)
        val newer = original.reduced("a copy.pdf", 5, 300)
        val found = mutableListOf<PDFInfo>()
        assertTrue(IsPDFFileDataExist(listOf(original), found, "a.pdf", 10, 100))
        assertFalse(IsPDFFileDataExist(listOf(original), found, "a.pdf", 11, 100))
        assertFalse(IsPDFFileDataExist(listOf(original), found, "a.pdf", 10, 101))
        // a reduced record stands for its reduced file only, though it keeps its original's values
        assertFalse(IsPDFFileDataExist(listOf(older), found, "a.pdf", 10, 100))
        assertTrue(IsPDFFileDataExist(listOf(newer, older), found, "a.pdf", 6, 200))
        assertEquals(listOf(original, older), found)

        // the list holds the files that have a record: no stray file, no record of a gone file
        val dir = File(app.filesDir, "OPTIMFiles").apply { mkdirs() }
        val kept = listOf(older, newer).map { r -> File(dir, r.redusedFileName).apply { writeBytes(ByteArray(r.redusedFileSize.toInt())) }.let { r.copy(redusedModificationDate = it.lastModified()) } }
        File(dir, "stray.pdf").writeText("no record")
        writePDFInfoData(app, dir.path, (kept + original.reduced("gone.pdf", 1, 1)).toMutableList())
        assertEquals(kept.toSet(), PDFInfoList(app, dir.path).toSet())

        // a copy is picked by its own name, never by its original's name that another copy bears
        val copies = DataSource(app, dir.path).apply { setListValue(listOf(newer, older)) }
        assertEquals(1, copies.getIndexForIdNFileName(1, "a.pdf"))
        assertEquals(0, copies.getIndexForIdNFileName(1, "a copy.pdf"))
    }

    @Test
    fun aTakenNameGetsCopyThenCopyNumbered() {
        val dir = File(app.filesDir, "PDFFiles").apply { mkdirs() }
        val names = List(4) { getProperUniqueFile(File(dir, "a.pdf")).apply { createNewFile() }.name }
        assertEquals(listOf("a.pdf", "a copy.pdf", "a copy2.pdf", "a copy3.pdf"), names)
    }

    @Test
    fun sizesShowInDecimalUnitsWithTwoDecimals() {
        assertEquals(listOf("0.00 KB", "0.50 KB", "999.00 KB", "1.54 MB", "2.50 GB"),
            listOf(0L, 500, 999_000, 1_536_000, 2_500_000_000).map(::getFileSize))
    }

    @Test
    fun optimTabSortsEachKeyBothWaysLikeThePdfTab() {
        // the PDF tab's orders for these three are in ListJobsTest.sortEachWayAndSwitchViewKeptAfterRestart
        val originals = listOf(info(1, "alpha.pdf", 300, 20, 1, 2), info(2, "Beta.pdf", 100, 10, 3, 3), info(3, "gamma.pdf", 200, 30, 2, 1))
        val optim = OptimViewModel(DataSource(app, app.filesDir.path + "/OPTIMFiles").apply { setListValue(originals.map { it.reduced(it.fileName, 1, 1) }) })
        optim.getTotalSectionCount()
        val expectedUp = mapOf(
            R.id.byName to listOf("alpha.pdf", "Beta.pdf", "gamma.pdf"), R.id.bySize to listOf("Beta.pdf", "gamma.pdf", "alpha.pdf"),
            R.id.byPageCount to listOf("alpha.pdf", "gamma.pdf", "Beta.pdf"), R.id.byDate to listOf("gamma.pdf", "alpha.pdf", "Beta.pdf"),
            R.id.byRecent to listOf("Beta.pdf", "alpha.pdf", "gamma.pdf"))
        for ((key, up) in expectedUp) for (dropUp in listOf(true, false)) {
            optim.sortedby(key, dropUp)
            assertEquals(if (dropUp) up else up.reversed(), optim.sectionList.map { it.sectionName })
        }
    }
}
