/*
 * Exposes the PDF list held by a DataSource to the UI. Most methods forward straight to that
 * DataSource. The count, file-list, send and sort methods instead read its LiveData's current
 * value, copy it and work on the copy. Sorting writes its result back through setListValue, and
 * sending clears the cache before collecting one Uri per selected entry.
 */
package com.DalneNor.PDFOptim.ui.pdf

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.DataSource
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.util.deleteAllCacheFile
import com.DalneNor.PDFOptim.ui.util.getCacheFile

class PDFViewModel(
    val dataSource: DataSource
): ViewModel() {
    // Cache all files in a list using ViewModel
    private var pdfsLiveData: LiveData<List<PDFInfo>> = dataSource.getPDFList()

    /**
     * Builds a copy of currPDFInfo with the given name, size and modification date, keeping every
     * other field, and stores that copy while the passed object stays as it was.
     */
    fun insertPDF(
        currPDFInfo: PDFInfo,
        filename: String,
        filesize: Long,
        currdate: Long
    ) {
       val newInfoData = currPDFInfo.copy(
            fileName = filename,
            fileSize = filesize,
            modificationDate = currdate
            )

        dataSource.addPDFInfo(newInfoData)
    }

    fun addPDFInfo(
        currPDFInfo: PDFInfo
    ){
        dataSource.addPDFInfo(currPDFInfo)
    }

    fun getPDFInfoForId(
        id: Long
    ): PDFInfo? {
        return dataSource.getPDFInfoForId(id)
    }

    fun updatePDFWithPageCountNPassword(
        totalPage: Int,
        currTime: Long,
        password: String,
        fileName: String
    ){
        dataSource.updatePDFWithPageCountNPassword(
            totalPage,
            currTime,
            password,
            fileName
        )
    }

    fun getPDFInfoForIndex(
        index: Int
    ): PDFInfo? {
        return dataSource.getPDFInfoForIndex(index)
    }

    fun selectAllPDF(
        flag: Boolean
    ) {
        dataSource.selectAllPDF(flag)
    }

    fun selectPDFAtIndex(
        index: Int,
        flag: Boolean
    ){
        dataSource.selectPDFAtIndex(
            index,
            flag
        )
    }

    fun deleteSelectedPDF(): List<Long> {
        return dataSource.deleteSelectedPDF()
    }

    fun isAnyFileSelected(): Boolean {
        return dataSource.isAnyFileSelected()
    }

    fun getSelectedTotalCount(): Int {
        // Counts entries whose isSelected is true in the current list value; while the LiveData
        // holds no value the result is 0.
        return dataSource.getPDFList().value?.toMutableList()?.count { it.isSelected == true } ?: 0
    }

    fun getAllFiles(): List<PDFInfo> {
        // Returns a new list of the current entries, so a caller changing it does not touch the
        // LiveData's list; it is empty when no value is set.
        return dataSource.getPDFList().value?.toMutableList() ?: emptyList()
    }

    fun getTotalCount(): Int {
        return dataSource.getPDFList().value?.toMutableList()?.size ?: 0
    }

    fun getFilesToSend(context: Context?): ArrayList<Uri> {
        // This runs first, ahead of every getCacheFile call below.
        deleteAllCacheFile(context)
        val path = "${context?.filesDir?.absolutePath}/PDFFiles"
        val filesList = arrayListOf<Uri>()

        dataSource.getPDFList().value?.toMutableList()?.let { li ->
            val selectedCount = li.count { it.isSelected }
            // Uris come out in the list's current order, so an earlier sortedby call decides the
            // order of the files sent; with nothing selected the result is empty.
            li.forEach {
                if (it.isSelected) {
                    filesList.add(getCacheFile(context, it))
                }
            }
        }
        return filesList
    }

    /**
     * Sorts a copy of the current list by the field that sortId picks and publishes it. dropUpflag
     * does not mean one direction: true gives newest first for byDate and byRecent but ascending
     * order for byName, byPageCount and bySize. For example, sizes 300, 100, 200 with bySize and
     * true become 100, 200, 300.
     */
    fun sortedby(
        sortId:Int,
        dropUpflag:Boolean
    ){
        var newArray= mutableListOf<PDFInfo>()
        dataSource.getPDFList().value?.toMutableList()?.let {li ->
            when (sortId) {
                R.id.byDate -> newArray =
                    if (dropUpflag) li.sortedByDescending{it->it.modificationDate }.toMutableList() else li.sortedBy{it.modificationDate }.toMutableList()
                R.id.byName -> newArray =
                    if(dropUpflag) li.sortedBy{it.fileName.lowercase() }.toMutableList() else li.sortedByDescending{it.fileName.lowercase() }.toMutableList()
                R.id.byPageCount ->newArray =
                    if(dropUpflag) li.sortedBy{it.pageCount }.toMutableList() else li.sortedByDescending{it.pageCount }.toMutableList()
                R.id.byRecent ->newArray =
                    if(dropUpflag) li.sortedByDescending{it.recent }.toMutableList() else li.sortedBy{it.recent }.toMutableList()
                R.id.bySize ->newArray =
                    if(dropUpflag) li.sortedBy{it.fileSize }.toMutableList() else li.sortedByDescending{it.fileSize }.toMutableList()
            }
            // An unmatched sortId or an empty list leaves newArray empty, and then the stored list
            // keeps its order.
            if (newArray.size>0){
                dataSource.setListValue(newArray)
            }
        }
    }
}
