/*
 * Groups signed purchase records into one serializable object, and its list can be reassigned
 * because data is a var.
 */
package com.DalneNor.PDFOptim.ui.data

import kotlinx.serialization.Serializable

@Serializable
data class RRTPurchaseList(var data: List<RRTPurchaseInfo>)
