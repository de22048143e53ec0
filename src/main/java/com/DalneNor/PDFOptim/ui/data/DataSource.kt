/*
 * Keeps the app's list of PDFInfo entries for one storage path in a MutableLiveData, seeded once
 * from PDFInfoList(context, path). Each change copies the current list, edits the copy and
 * publishes it by assigning value, so setting it must happen on the main thread. Adding, removing,
 * updating and deleting also pass the new list to writePDFInfoData, while selection changes and
 * setListValue only publish. The two delete methods also remove the matching files on disk. The
 * companion object hands out one shared instance and replaces it whenever a different path is
 * requested.
 */
package com.DalneNor.PDFOptim.ui.data

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File

class DataSource(context : Context?, path : String){
    /**
     * Read once at construction, so later changes made on disk outside this class are not picked
     * up.
     */
    private val initialPDFList : List<PDFInfo> =  PDFInfoList(context, path)
    private val PDFsLiveData: MutableLiveData<List<PDFInfo>> = MutableLiveData(initialPDFList)
    val AccessPath : String = path
    val context : Context? = context

    /**
     * Inserts at index 0, so the newest entry comes first; if the list is null, the new list holds
     * only this entry.
     */
    fun addPDFInfo(pInfo: PDFInfo){

        val value = PDFsLiveData.value
        val updateList : MutableList<PDFInfo>
        if (value == null) {
            updateList = listOf(pInfo).toMutableList()
            PDFsLiveData.value = updateList
        } else {
            updateList = value.toMutableList()
            updateList.add(0, pInfo)
            PDFsLiveData.value = updateList
        }
        writePDFInfoData(context, AccessPath,updateList)
    }

    /**
     * PDFInfo is a data class, so remove drops the first entry equal in every field, isSelected
     * included; with a null list nothing is published or written.
     */
    fun removePDFInfo(pInfo: PDFInfo){

        val updateList = PDFsLiveData.value?.toMutableList()
        if (updateList != null) {
            updateList.remove(pInfo)
            PDFsLiveData.value = updateList
            writePDFInfoData(context, AccessPath,updateList)
        }
    }
    /**
     * Returns null only when the list is null; an index outside 0 until size throws.
     */
    fun getPDFInfoForIndex(index:Int):PDFInfo?{
        val updateList = PDFsLiveData.value?.toMutableList()
        return updateList?.get(index)
    }
    /**
     * Returns the first entry with this id, or null if none matches or the list is null.
     */
    fun getPDFInfoForId(id: Long) : PDFInfo?{
        PDFsLiveData.value?.forEach{
            if(it.id == id){
                return it
            }
        }
        return null
    }
    /**
     * An entry matches on id plus its reduced file name when redusedPercentage is above zero,
     * otherwise its original file name. Returns -1 when nothing matches.
     */
    fun getIndexForIdNFileName(id: Long,fileName: String) : Int{
        val list = PDFsLiveData.value?.toMutableList()
        if(list != null){
            // A matching id whose name differs does not stop the scan, so entries sharing an id
            // but differing in file name resolve to their own index.
            for (i in 0 until list.size){
                if(list[i].id == id){
                    if(list[i].redusedPercentage > 0f && list[i].redusedFileName == fileName){
                        return i
                    }
                    if(list[i].redusedPercentage <= 0f && list[i].fileName == fileName){
                        return i
                    }
                }
            }
        }
        return -1

    }
    fun getPDFList() : LiveData<List<PDFInfo>>{
        return PDFsLiveData
    }

    /**
     * Only republishes the list and does not persist it; an out-of-range index throws.
     */
    fun selectPDFAtIndex(index:Int, isSelectedFlag:Boolean){
        val updateList = PDFsLiveData.value?.toMutableList()
        if (updateList != null) {
            updateList[index] = updateList[index].copy(isSelected = isSelectedFlag)
            PDFsLiveData.value = updateList
        }
    }

    /**
     * Sets the flag on every entry, in memory only.
     */
    fun selectAllPDF(isSelected:Boolean){
        val updateList = PDFsLiveData.value?.toMutableList()
        if (updateList != null) {
            updateList.forEachIndexed{
                    index, PDFInfo ->
                updateList[index] = PDFInfo.copy(isSelected = isSelected)
            }
            PDFsLiveData.value = updateList
        }
    }

    /**
     * False for an empty or null list.
     */
    fun isAnyFileSelected():Boolean{
        PDFsLiveData.value?.toMutableList()?.forEach { PDFInfo ->
            if(PDFInfo.isSelected){
                return true
            }
        }
        return false

    }

    /**
     * Matches on the original fileName only, never redusedFileName; the list is published and
     * written even when no entry matched.
     */
    fun updatePDFWithPageCountNPassword(_pageCount : Int,_currentTime:Long,passwordStr:String,fileName: String){
        val updateList = PDFsLiveData.value?.toMutableList()
        if (updateList != null) {
            // only the first entry with this file name is updated
            for ((index, PDFInfo) in updateList.withIndex()) {
                if(PDFInfo.fileName == fileName){
                    updateList[index] = PDFInfo.copy(pageCount =  _pageCount , recent = _currentTime , password = passwordStr)
                    break
                }
            }
            PDFsLiveData.value = updateList
            writePDFInfoData(context, AccessPath,updateList)
        }
    }

    /**
     * Removes every entry whose id is in list, not just the first one, and deletes its file under
     * AccessPath. Unlike deleteSelectedPDF, it leaves pdfImagePath alone. A missing file is
     * skipped, and a failed delete is only printed; either way the entry still leaves the list.
     */
    fun deletePDFFromList(list : List<Long>){
        val updateList =  PDFsLiveData.value?.toMutableList()
        if (updateList != null) {
            list.forEach { item ->
                var index  = 0
                while(index < updateList.size ){
                    if(updateList[index].id == item){


                        val fileName : String;
                        // Reduced entries are stored under redusedFileName: an entry with
                        // redusedPercentage 25 deletes that file, while one with 0 deletes
                        // fileName.
                        if(updateList[index].redusedPercentage > 0f) {
                            fileName = updateList[index].redusedFileName;
                        }else{
                            fileName = updateList[index].fileName
                        }
                        updateList.removeAt(index)
                        val file = File("$AccessPath/$fileName")
                        if (file.exists()) {
                            if (file.delete()) {
                                println("file Deleted :" + fileName)
                            } else {
                                println("file not Deleted :" + fileName)
                            }
                        }

                    }else{
                        // after a removal the next item moves into this index, so only advance otherwise
                        index += 1
                    }

                }
            }

            PDFsLiveData.value = updateList
            writePDFInfoData(context, AccessPath,updateList)
        }
    }
    /**
     * Returns the ids of removed entries in list order, or an empty list when nothing is selected
     * or the list is null.
     */
    fun deleteSelectedPDF() : MutableList<Long>{
        var index = 0
        val deleteIDList : MutableList<Long> = mutableListOf()
        val updateList =  PDFsLiveData.value?.toMutableList()
        if (updateList != null) {
            while(index < updateList.size ){
                if(updateList[index].isSelected){

                    val fileName : String;
                    var imgPath : String? = null
                    if(updateList[index].redusedPercentage > 0f) {
                        fileName = updateList[index].redusedFileName;
                    }else{
                        fileName = updateList[index].fileName
                        // The preview image is only taken from unreduced entries, so reduced
                        // entries keep their pdfImagePath file.
                        imgPath = updateList[index].pdfImagePath
                    }
                    deleteIDList.add(updateList[index].id)
                    updateList.removeAt(index)
                    val file = File("$AccessPath/$fileName")
                    if (file.exists()) {
                        if (file.delete()) {
                            println("file Deleted :" + fileName)
                        } else {
                            println("file not Deleted :" + fileName)
                        }
                    }
                    imgPath?.let {
                        // Used as given, not joined with AccessPath; both log lines print the
                        // PDF's fileName, not this path.
                        val file = File(it)
                        if (file.exists()) {
                            if (file.delete()) {
                                println("file Deleted :" + fileName)
                            } else {
                                println("file not Deleted :" + fileName)
                            }
                        }
                    }

                }else{
                    // after a removal the next item moves into this index, so only advance otherwise
                    index += 1
                }

            }
            PDFsLiveData.value = updateList
            writePDFInfoData(context, AccessPath,updateList)
        }
        return deleteIDList
    }
    /**
     * Publishes the given list as-is, without copying or persisting it.
     */
    fun setListValue(updatedList:List<PDFInfo>){
        PDFsLiveData.value = updatedList
    }

    companion object{
        var INSTANCE : DataSource? = null

        /**
         * Locks on the class object. Asking for "/a" twice returns the same instance, and a later
         * context is ignored. Asking for "/b" replaces it. Asking for "/a" again builds a fresh
         * instance that reads its list again from PDFInfoList.
         */
        fun getDataSource(context: Context?, path: String) : DataSource{
            synchronized(DataSource::class){
                val newInstance = INSTANCE?.let {
                    if(it.AccessPath.equals(path)){
                        INSTANCE
                    }else{
                        DataSource(context, path);
                    }
                } ?: DataSource(context,path)
                INSTANCE = newInstance
                return newInstance
            }
        }
    }
}
