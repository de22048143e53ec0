package com.DalneNor.PDFOptim.ui.data

/**
 * One original (its file name) with its optimized copies, newest first.
 */
data class Section(val sectionName: String, val sectionItems: List<PDFInfo>)
