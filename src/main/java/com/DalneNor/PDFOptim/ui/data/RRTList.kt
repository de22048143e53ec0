/*
 * Serializable wrapper that gives both stored PDF record files their top-level data field.
 */
package com.DalneNor.PDFOptim.ui.data

import kotlinx.serialization.Serializable

@Serializable
data class RRTList (
    val data: List<PDFInfo>
)
