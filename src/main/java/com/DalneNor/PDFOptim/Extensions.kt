package com.DalneNor.PDFOptim

import android.app.Activity

/**
 * These bodies are empty, so every logger call does nothing.
 */
fun Activity.logger(message: String) {
}

fun Activity.logger(message: Int) {
}

fun Activity.logger(tag: String, message: String) {
}

// The tag form with the activity first, as the billing helper calls it; JvmName keeps it apart
// from the receiver form.
@JvmName("loggerFor")
fun logger(activity: Activity, tag: String, message: String) {
}
