package com.DalneNor.PDFOptim.ui.util

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit that would leave a number outside min..max; clearing the field is allowed.
 */
class InputFilterMinMax(private val min: Int, private val max: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.substring(start, end) + dest.substring(dend)
        val value = result.toIntOrNull()
        return if (result.isEmpty() || (value != null && value in min..max)) null else ""
    }
}
