/*
 * Stand-in for the ad service's SDK, which can't be had here. It holds only the members that
 * MainActivity calls. Its AdView shows a plain placeholder of the requested size with the word
 * "Ad" on it and reports a load and an impression to its listener; it fetches nothing.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

/** A banner size in dp. An anchored banner's height follows its width, within 50..90 dp. */
data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getLargeAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, (width / 6).coerceIn(50, 90))
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

class AdView(context: Context) : TextView(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    // Read as a property and set through a method, as on the real SDK's Java class.
    val adSize: AdSize? get() = size
    private var size: AdSize? = null

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(adSize: AdSize) {
        size = adSize
        val density = resources.displayMetrics.density
        minimumWidth = (adSize.width * density).toInt()
        minimumHeight = (adSize.height * density).toInt()
    }

    /** The placeholder is there at once: it reports the load and its impression on the next frame. */
    fun loadAd(request: AdRequest) {
        post { adListener?.onAdLoaded(); adListener?.onAdImpression() }
    }

    // A placeholder has nothing to refresh while paused.
    fun pause() {}
    fun resume() {}

    fun destroy() {
        adListener = null
        (parent as? ViewGroup)?.removeView(this)
    }
}
