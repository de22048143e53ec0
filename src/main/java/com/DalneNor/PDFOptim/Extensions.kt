package com.DalneNor.PDFOptim

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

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

/**
 * The activity the fragment is attached to, or null when it is not attached.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
