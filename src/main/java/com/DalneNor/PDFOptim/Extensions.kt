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
