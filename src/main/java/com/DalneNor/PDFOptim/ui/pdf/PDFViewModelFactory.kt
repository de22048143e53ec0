/*
 * Creates the PDFViewModel for a PDFFragment, giving it the DataSource from
 * DataSource.getDataSource with the fragment's context and the PDFFiles folder under its files
 * directory.
 */
package com.DalneNor.PDFOptim.ui.pdf

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.DalneNor.PDFOptim.ui.data.DataSource

class PDFViewModelFactory(
    private val fragment:PDFFragment)
    : ViewModelProvider.Factory {
    /**
     * Both values are read once when the factory is built, not on each create call.
     */
    val path =fragment.context?.filesDir?.absolutePath
    val lcontext=fragment.context

    @Suppress("UNCHECKED_CAST")
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(PDFViewModel::class.java)) {
            return PDFViewModel(
                DataSource.getDataSource(
                    lcontext,
                    "$path/PDFFiles",
                )
            ) as T
        }
        // A requested class that PDFViewModel cannot be assigned to ends up here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
