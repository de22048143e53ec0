/*
 * Pairs a purchase info string with its signature in one record that kotlinx serialization can
 * encode.
 */
package com.DalneNor.PDFOptim.ui.data

import kotlinx.serialization.Serializable

@Serializable
data class RRTPurchaseInfo(val purchaseInfo: String, val signature: String)
