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

// The same calls with the activity first; JvmName keeps them apart from the receiver forms.
@JvmName("loggerFor")
fun logger(activity: Activity, message: String) {
}

@JvmName("loggerFor")
fun logger(activity: Activity, tag: String, message: String) {
}
