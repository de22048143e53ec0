/*
 * Holds metadata for one PDF and its optimized copy, and passes it between Android components
 * through a hand-written Parcelable, while also being marked for kotlinx serialization.
 * writeToParcel writes all fifteen fields in constructor order, and CREATOR reads them back in
 * that same order, so any added, removed or reordered field must change both places together.
 */
package com.DalneNor.PDFOptim.ui.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class PDFInfo(
    var id: Long,

    var pdfImagePath: String,

    var fileName: String,

    var fileSize: Long,

    var pageCount: Int,

    var recent: Long,

    var modificationDate: Long,

    var password: String,

    var isProtected: Boolean,

    var isSelected: Boolean,

    var redusedPercentage: Float,

    var redusedFileName: String,

    var redusedFileSize: Long,

    var redusedModificationDate: Long,

    var optimOptions: String
): Parcelable {
    /**
     * Zero reports that the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(pdfImagePath)
        dest.writeString(fileName)
        dest.writeLong(fileSize)
        dest.writeInt(pageCount)
        dest.writeLong(recent)
        dest.writeLong(modificationDate)
        dest.writeString(password)
        // Parcel has no Boolean write here, so each flag is stored as 1 or 0.
        dest.writeInt(if (isProtected) 1 else 0)
        dest.writeInt(if (isSelected) 1 else 0)
        dest.writeFloat(redusedPercentage)
        dest.writeString(redusedFileName)
        dest.writeLong(redusedFileSize)
        dest.writeLong(redusedModificationDate)
        dest.writeString(optimOptions)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PDFInfo> {
            override fun createFromParcel(parcel: Parcel): PDFInfo {
                // Arguments are read positionally in the exact write order. A null string read
                // fails with NullPointerException at the !!.
                return PDFInfo(
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readInt(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readFloat(),
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readString()!!,
                )
            }

            override fun newArray(size: Int): Array<PDFInfo?> {
                // Slots start null and are filled by the caller.
                return arrayOfNulls(size)
            }
        }
    }


}
