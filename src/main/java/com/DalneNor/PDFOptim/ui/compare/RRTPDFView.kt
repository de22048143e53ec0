package com.DalneNor.PDFOptim.ui.compare

import android.content.Context
import android.util.AttributeSet
import com.github.barteksc.pdfviewer.PDFView

/**
 * A PDFView with a flag that marks it as being moved by the other view of the comparison.
 */
class RRTPDFView(context: Context, set: AttributeSet) : PDFView(context, set) {
    private var flag = false

    fun getFlag(): Boolean {
        return flag
    }

    fun setFlag(value: Boolean) {
        flag = value
    }
}
