/*
 * Keeps JSON records of PDF entries in app storage and matches them against the files actually
 * present in a folder; it also stores purchase receipts as JSON in the cache directory.
 * readPDFInfoData and writePDFInfoData choose one of two JSON files from the folder path's last
 * segment, so a read and a later write for the same folder use the same record set. PDFInfoList
 * reads those records, lists the folder and keeps only the records that IsPDFFileDataExist pairs
 * with a file on disk. deleteOptimFiles chains these steps: it loads the OPTIMFiles records,
 * deletes the reduced files for the given ids and writes the remaining records back.
 */
package com.DalneNor.PDFOptim.ui.data

import android.content.Context
import com.android.billingclient.api.Purchase
import kotlinx.serialization.json.Json
import org.json.JSONException
import java.io.BufferedReader
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

/**
 * Results follow the directory listing's order, with at most one record per file. A file with no
 * matching record is left out, and so is a record whose file is gone. If the directory cannot be
 * listed, listFiles gives null, the count becomes zero and the result is empty.
 */
fun PDFInfoList(context: Context?, path: String): List<PDFInfo> {
    val existlist = readPDFInfoData(context, path)
    val directory = java.io.File(path)
    val files = directory.listFiles()
    val fileCount = files?.size ?: 0
    val list = mutableListOf<PDFInfo>()
    for(i in 0 until fileCount) {
        val xfile = files?.get(i)
        IsPDFFileDataExist(existlist,list, xfile!!.name, xfile.length(), xfile.lastModified())
    }

    return list
}

/**
 * Scans existlist in order, appends the first record that matches this file to currlist and
 * returns true. A record with redusedPercentage above zero is compared by its reduced name, size
 * and date; any other record is compared by its original ones. For example, a record with
 * redusedPercentage 0.3 matches only a file whose name, length and lastModified equal
 * redusedFileName, redusedFileSize and redusedModificationDate.
 */
fun IsPDFFileDataExist(
    existlist: List<PDFInfo>,
    currlist: MutableList<PDFInfo>,
    fileName: String,
    fileSize: Long,
    date: Long
): Boolean {
    for (i in existlist.indices) {
        if (existlist[i].redusedPercentage > 0f) {
            if (
                existlist[i].redusedFileName == fileName &&
                existlist[i].redusedFileSize == fileSize &&
                existlist[i].redusedModificationDate == date
            ) {
                currlist.add(existlist[i])
                return true
            }
        } else {
            if (
                existlist[i].fileName == fileName &&
                existlist[i].fileSize == fileSize &&
                existlist[i].modificationDate == date
            ) {
                currlist.add(existlist[i])
                return true
            }
        }
    }
    return false
}

fun readPDFInfoData(
    context: Context?,
    path: String
): MutableList<PDFInfo> {
    // Open the file in read mode
    val cachedata =  context?.filesDir?.absolutePath
    // A path whose last segment is OPTIMFiles maps to optimdata.json, and any other path maps to
    // pdfdata.json; writePDFInfoData applies the same rule.
    val file = if (path.substringAfterLast("/") == "OPTIMFiles") {
        java.io.File("$cachedata/optimdata.json")
    } else {
        java.io.File("$cachedata/pdfdata.json")
    }
    // Creating a missing file lets the FileReader below open it, and an empty file then yields an
    // empty list.
    if (!file.exists()) {
        try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    val pdfInlist = mutableListOf<PDFInfo>()
    var reader: BufferedReader? = null
    try {
        reader = BufferedReader(FileReader(file))
        // use closes the reader after readText, so the close in finally runs on a reader that is
        // already closed.
        val fread = reader.use { it.readText() }
        if(fread.isNotEmpty())
        {
            val pdfinfolistdata: RRTList = Json.decodeFromString(RRTList.serializer(), fread)
            pdfInlist.addAll(pdfinfolistdata.data)
        }
    } catch (e: Exception) {
        println("Reading json Error!")
        e.printStackTrace()
    } finally {
        try {
            reader?.close()
        } catch (e: IOException) {
            println("Closing fileReader Error!")
            e.printStackTrace()
        }
    }
    return pdfInlist
}

fun writePDFInfoData(context: Context?, path: String, list: MutableList<PDFInfo>) {
    // Open the file in write mode
    val cachedata =  context?.filesDir?.absolutePath
    val file = if (path.substringAfterLast("/") == "OPTIMFiles") {
        java.io.File("$cachedata/optimdata.json")
    } else {
        java.io.File("$cachedata/pdfdata.json")
    }
    if (!file.exists()) {
        try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    var writer: FileWriter? = null
    try {
        // FileWriter opened without append truncates the file, so the given list replaces all
        // previous contents.
        writer = FileWriter(file)
        val fdata = Json.encodeToString(RRTList.serializer(), RRTList(list))
        if(fdata.isNotEmpty())
        {
            writer.write(fdata)
        }
        println("Write json successfully!")
    } catch (e: Exception) {
        println("Writing json error!")
        e.printStackTrace()
    } finally {
        try {
            writer?.flush()
            writer?.close()
        } catch (e: IOException) {
            println("Flushing/closing error!")
            e.printStackTrace()
        }
    }
}

@Throws(JSONException::class)
fun readPurchaseInfoData(context: Context?): MutableList<Purchase> {
    // Open the file in read mode
    val cachedata =  context?.cacheDir?.absolutePath
    val file = java.io.File("$cachedata/infoData.receipt")
    if (!file.exists()) {
        try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    val purchaselist = mutableListOf<Purchase>()
    var reader: BufferedReader? = null
    var info: RRTPurchaseList? = null
    try {
        reader = BufferedReader(FileReader(file))
        val fdata = reader.use { it.readText() }
        // An empty or unreadable file makes decoding throw inside the try, which leaves info null
        // and the returned list empty.
        info = Json.decodeFromString(RRTPurchaseList.serializer(), fdata)
    } catch (e: Exception) {
        println("Reading json Error!")
        e.printStackTrace()
    } finally {
        try {
            reader?.close()
        } catch (e: IOException) {
            println("Closing fileReader Error!")
            e.printStackTrace()
        }
    }
    if (info != null && info.data.size > 0) {
        for (data in info.data)
            // Each stored entry is rebuilt as a Purchase from its saved purchaseInfo and
            // signature.
            purchaselist.add(Purchase(data.purchaseInfo, data.signature))
    }
    return purchaselist
}

fun writePurchaseInfoData(context: Context?, list: RRTPurchaseList) {
    // Open the file in write mode
    val cachedata =  context?.cacheDir?.absolutePath
    val file = java.io.File("$cachedata/infoData.receipt")
    if (!file.exists()) {
        try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    var writer: FileWriter? = null
    try {
        // Truncates the receipt file and rewrites it with exactly the given list.
        writer = FileWriter(file)
        val fdata = Json.encodeToString(RRTPurchaseList.serializer(), list)
        writer.write(fdata)
        println("Write json successfully!")
    } catch (e: Exception) {
        println("Writing json error!")
        e.printStackTrace()
    } finally {
        try {
            writer?.flush()
            writer?.close()
        } catch (e: IOException) {
            println("Flushing/closing error!")
            e.printStackTrace()
        }
    }
}

/**
 * Each id may match several records. For each one, the reduced file is deleted if present, and
 * then all records with that id are removed. The list written back holds only records that
 * PDFInfoList matched to files on disk, so optimdata.json also loses records whose files were not
 * found. Nothing is written when removeItemList is empty or when no records match.
 */
fun deleteOptimFiles(context: Context?, removeItemList: List<Long>) {
    if(removeItemList.isNotEmpty()) {
        val cachedata = context?.filesDir?.absolutePath
        // This logic remove only optimfiles files from OPTIMFiles folder
        val pdfinfolist = PDFInfoList(
            context,
            "$cachedata/OPTIMFiles"
        ).toMutableList()
        if (pdfinfolist.isNotEmpty()) {
            for (id in removeItemList) {
                for (optimInfo in pdfinfolist.filter { it.id == id }) {
                    val reducedFileName = optimInfo.redusedFileName
                    val reducedFile =
                        java.io.File("$cachedata/OPTIMFiles/$reducedFileName")
                    if (reducedFile.exists()) {
                        // File exists, so we can delete it
                        val deleted = reducedFile.delete()
                        if (deleted)
                            println("file Deleted :$reducedFileName")
                        else
                            println("file not Deleted :$reducedFileName")
                    }
                }
                pdfinfolist.removeAll { it.id == id }
            }
            writePDFInfoData(context, "$cachedata/OPTIMFiles", pdfinfolist)
        }
    }
}
