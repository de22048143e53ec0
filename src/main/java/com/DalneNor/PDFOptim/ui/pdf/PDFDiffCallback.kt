package com.DalneNor.PDFOptim.ui.pdf

import androidx.recyclerview.widget.DiffUtil
import com.DalneNor.PDFOptim.ui.data.PDFInfo

/**
 * The same id is the same file; equal records show the same content.
 */
object PDFDiffCallback : DiffUtil.ItemCallback<PDFInfo>() {
    override fun areItemsTheSame(oldItem: PDFInfo, newItem: PDFInfo): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: PDFInfo, newItem: PDFInfo): Boolean {
        return oldItem == newItem
    }
}
