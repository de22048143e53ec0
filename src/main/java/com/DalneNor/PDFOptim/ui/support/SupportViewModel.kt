/*
 * Holds a fixed string in LiveData; the mutable _text stays private and is exposed read-only as
 * text.
 */
package com.DalneNor.PDFOptim.ui.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SupportViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is gallery Fragment"
    }
    val text: LiveData<String> = _text
}
