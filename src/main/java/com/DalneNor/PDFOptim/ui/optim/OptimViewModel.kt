/*
 * Groups PDF records from a DataSource into sections, one per distinct id, so each source file is
 * listed with its optimized copies, and sorts those sections for the UI. Every mutating call
 * forwards to the DataSource and clears sectionProcessed. The section getters then rebuild
 * sectionList lazily before reading it. sortedby remembers its key and direction in sortID and
 * dropUpflag, so each rebuild reapplies the last chosen sort.
 */
package com.DalneNor.PDFOptim.ui.optim

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.DataSource
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.data.Section
import com.DalneNor.PDFOptim.ui.util.deleteAllCacheFile
import com.DalneNor.PDFOptim.ui.util.getCacheFile
import java.util.Locale

class OptimViewModel(val dataSource: DataSource) : ViewModel() {

    // Expose the PDF list LiveData to the UI
    val pdfsLiveData: LiveData<List<PDFInfo>> = dataSource.getPDFList()
    /**
     * Holds the grouped view of the PDF list; it is only valid while sectionProcessed is true.
     */
    var sectionList = mutableListOf<Section>()
    var sectionProcessed=false;

    /**
     * Together with dropUpflag this starts as sort by name with the flag false, which is
     * descending name order.
     */
    var sortID=R.id.byName
    var dropUpflag=false;

    fun insertPDF(
        currPDFInfo: PDFInfo,
        filename: String,
        filesize: Long,
        currdate: Long,
        redusedPercentage: Float,
        optionStr: String
    ) {

        // The copy keeps the source record's id, so the new entry joins the source file's section
        // on the next rebuild.
        val pdfInfo = currPDFInfo.copy(
            redusedPercentage = redusedPercentage,
            redusedFileName = filename,
            redusedFileSize = filesize,
            redusedModificationDate = currdate,
            optimOptions = optionStr
        )
        dataSource.addPDFInfo(pdfInfo)
        sectionProcessed=false
    }


    fun getPDFInfoForIndex(index: Int): PDFInfo? {
        return dataSource.getPDFInfoForIndex(index)
    }
    fun getSectionForIndex(index: Int): Section {
        return sectionList.get(index)
    }


    fun selectAllPDF(flag: Boolean) {
        dataSource.selectAllPDF(flag)
        sectionProcessed=false
    }

    fun isAnyFileSelected(): Boolean {
        return  dataSource.isAnyFileSelected()
    }

    fun getTotalCount(): Int {
        // Returns 0 while the LiveData has no value yet.
        return dataSource.getPDFList().value?.size ?: 0
    }

    fun getSelectedTotalCount(): Int {
        return dataSource.getPDFList().value?.count { it.isSelected } ?: 0
    }

    fun selectPDFAtIndex(id:Long,fileName:String, flag: Boolean) {
        val result=dataSource.getIndexForIdNFileName(id,fileName)
        // An index of -1 means no record matches both id and file name, so nothing is selected and
        // the sections stay valid.
        if(result!=-1){
            dataSource.selectPDFAtIndex(result, flag)
            sectionProcessed=false
        }
    }

    fun deletePDFFromList(list: List<Long>) {
        dataSource.deletePDFFromList(list)
        sectionProcessed=false
    }

    fun deleteSelectedPDF() {
        dataSource.deleteSelectedPDF()
        sectionProcessed=false
    }

    fun removePDFInfo(pInfo: PDFInfo) {
        dataSource.removePDFInfo(pInfo)
        sectionProcessed=false
    }

    fun getOptimizedList(pID: Long): List<PDFInfo> {
        if(!sectionProcessed){
            processSections()
            sectionProcessed=true
        }
        // Returns the items of the first section that contains pID, or an empty list when no
        // section does.
        sectionList.forEach { section ->
            if (!section.sectionItems.none{it.id==pID})
                return section.sectionItems
        }
        return emptyList()
    }

    fun getTotalSectionCount(): Int {
        if(!sectionProcessed){
            processSections()
            sectionProcessed=true
        }
        return sectionList.count()
    }

    fun FindID(id: Long):Boolean{
        sectionList.forEach {
            it.sectionItems.forEach {
                if (it.id.equals(id))
                    return true
            }
        }
        return false
    }
    /**
     * Reads sectionList as it was last built and does not rebuild it. The cache is cleared first,
     * so only the selected items' files end up in the result.
     */
    fun getFilesToSend(context: Context?):ArrayList<Uri>{

        deleteAllCacheFile(context)
        val cacheFolderPath= context?.filesDir?.absolutePath + "/OPTIMFiles"

        var cacheFiles = arrayListOf<Uri>()

        sectionList.forEach {
            it.sectionItems.forEach { item ->
                if(item.isSelected)
                    cacheFiles.add(getCacheFile(context,item))
            }

        }
        return cacheFiles

    }
    /**
     * Grouping compares each record with every later one. For example, ids [5, 7, 5] give a
     * section for 5 with records 0 and 2, and a section for 7 with record 1. Record 2 is skipped
     * as a section start because FindID already sees 5 in sectionList.
     */
    fun processSections() {
        sectionList.clear()

        var pdfInfoList=dataSource.getPDFList().value?.toMutableList()
        if(pdfInfoList!=null) {
            for (i in 0..pdfInfoList.lastIndex) {
                var section = mutableListOf<PDFInfo>()
                // FindID searches the sections built so far in this pass, which is why sectionList
                // is cleared first.
                if(!FindID(pdfInfoList[i].id)) {
                    section.add(pdfInfoList[i])
                    for (j in i + 1..pdfInfoList.lastIndex) {
                        if (pdfInfoList[i].id == pdfInfoList[j].id)
                            section.add(pdfInfoList[j])
                    }
                    if (section.size > 1)
                        // The newest optimized entry becomes item 0, and sortedby uses item 0 as
                        // the sort key.
                        section = section.sortedByDescending { it.redusedModificationDate }.toMutableList()
                    // The section is named after its first record's file name.
                    sectionList.add(Section(pdfInfoList[i].fileName, section))
                }
            }
            sortedby(sortID,dropUpflag)
        }
    }
    /**
     * Each section has at least one item, so get(0) always finds an element. The flag's meaning
     * differs by key: true gives ascending order for size, page count and name, but descending
     * order for date and recent.
     */
    fun sortedby(sortID: Int,dropUpflag:Boolean) {
        this.dropUpflag=dropUpflag
        this.sortID=sortID
        val sortList=when(sortID){

            R.id.bySize -> {
                if(dropUpflag)
                    sectionList.sortedBy {
                        it.sectionItems.get(0).fileSize
                    }.toMutableList()
                else
                    sectionList.sortedByDescending {
                        it.sectionItems.get(0).fileSize
                    }.toMutableList()
            }
            R.id.byDate -> {
                if(dropUpflag)
                    sectionList.sortedByDescending {
                        it.sectionItems.get(0).modificationDate
                    }.toMutableList()
                else
                    sectionList.sortedBy {
                        it.sectionItems.get(0).modificationDate
                    }.toMutableList()
            }
            R.id.byRecent -> {
                if(dropUpflag)
                    sectionList.sortedByDescending {
                        it.sectionItems.get(0).recent
                    }.toMutableList()
                else
                    sectionList.sortedBy {
                        it.sectionItems.get(0).recent
                    }.toMutableList()
            }
            R.id.byPageCount -> {
                if(dropUpflag)
                    sectionList.sortedBy {
                        it.sectionItems.get(0).pageCount
                    }.toMutableList()
                else
                    sectionList.sortedByDescending {
                        it.sectionItems.get(0).pageCount
                    }.toMutableList()
            }
            R.id.byName -> {
                if(dropUpflag) {
                    sectionList.sortedBy {
                        it.sectionName.lowercase(Locale.ROOT)
                    }.toMutableList()
                }
                else
                    sectionList.sortedByDescending {
                        it.sectionName.lowercase(Locale.ROOT)
                    }.toMutableList()
            }
            else -> {
                // An unknown sortID yields an empty list, so the check below leaves the current
                // order unchanged.
                mutableListOf<Section>()
            }
        }

        // An empty result, from an unknown key or from having no sections, keeps the existing
        // sectionList.
        if(sortList.size>0)
            sectionList=sortList.toMutableList().toCollection(ArrayList())
    }



}// end class
