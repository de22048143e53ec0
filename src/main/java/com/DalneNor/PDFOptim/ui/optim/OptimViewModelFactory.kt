/*
 * Builds OptimViewModel for OptimFragment, giving it a DataSource opened with the fragment's
 * context on an OPTIMFiles folder inside the app's internal files directory.
 */
package com.DalneNor.PDFOptim.ui.optim

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.DalneNor.PDFOptim.ui.data.DataSource

class OptimViewModelFactory(private val fragment: OptimFragment) : ViewModelProvider.Factory {

    /**
     * Read once when the factory is constructed, so the fragment must already be attached for the
     * context and path to be non-null.
     */
    val path: String? = fragment.context?.filesDir?.absolutePath
    var lcontext: Context? = fragment.context

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(OptimViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return OptimViewModel(
                DataSource.getDataSource(lcontext, "$path/OPTIMFiles")
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
