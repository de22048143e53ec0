/*
 * Stand-in for the Google Mobile Ads classes that the app calls. The ad service cannot be reached
 * here, so nothing is ever shown: every load reports that no ad was filled, and AdView is a plain
 * view that the layouts hold.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

open class AdRequest protected constructor() {
    open class Builder {
        open fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    companion object {
        /** What every load here ends with: the ad service is not reachable. */
        internal fun reportNoFill(report: (LoadAdError) -> Unit) {
            Handler(Looper.getMainLooper()).post { report(LoadAdError(3, "No ad to show", "stand-in")) }
        }
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
    // Holds no ad, so wrap_content is no height (a plain View would take all the room it is offered).
    override fun onMeasure(widthSpec: Int, heightSpec: Int) = setMeasuredDimension(resolveSize(0, widthSpec), resolveSize(0, heightSpec))
}
