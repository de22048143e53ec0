/*
 * Carries menu state across a Parcel: edit mode, the chosen sort item id, the drop-up flag, list
 * view and select-all. writeToParcel writes five ints in declaration order, with booleans stored
 * as 1 or 0, and CREATOR reads them back in that same order.
 */
package com.DalneNor.PDFOptim.ui.data

import android.os.Parcel
import android.os.Parcelable

data class MenuOption(var editFlag:Boolean = false, var selectedSortMenuItemID : Int = 0,var dropUpFlag : Boolean = true,var listViewActive : Boolean = true
,var selectAll : Boolean = true): Parcelable {



    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MenuOption> = object : Parcelable.Creator<MenuOption> {


            override fun createFromParcel(parcel: Parcel): MenuOption {
                // Arguments must stay in writeToParcel's order; any nonzero int reads as true.
                return MenuOption(parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0,parcel.readInt() != 0,parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<MenuOption?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (editFlag) 1 else 0)
        out.writeInt(selectedSortMenuItemID)
        out.writeInt(if (dropUpFlag) 1 else 0)
        out.writeInt(if (listViewActive) 1 else 0)
        out.writeInt(if (selectAll) 1 else 0)
    }
}
