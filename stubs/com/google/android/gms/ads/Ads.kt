// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here serves: a blank
// banner, and an interstitial and a rewarded video that load offline on the main thread's next turn and, shown,
// report the reward and closed on the next.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Loads nothing, so the banner stays blank.
     */
    fun loadAd(request: AdRequest) {}
    fun pause() {}
    fun resume() {}
    fun destroy() {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdClosed() {}
}

interface RewardedVideoAdListener {
    fun onRewardedVideoAdOpened()
    /**
     * Takes no RewardItem, unlike the library's onRewarded(RewardItem), and the library's other
     * rewarded callbacks are absent.
     */
    fun onRewarded()
    fun onRewardedVideoAdClosed()
}

abstract class FullScreenAd {
    protected val handler = Handler(Looper.getMainLooper())
    var isLoaded = false
        protected set

    /**
     * Needs no ad unit id and never fails to load.
     */
    fun loadAd(request: AdRequest) {
        handler.post { isLoaded = true }
    }
}

class InterstitialAd(context: Context) : FullScreenAd() {
    private lateinit var listener: AdListener

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    /**
     * Calls only onAdClosed, while the library's AdListener also reports opened and other events.
     */
    fun show() {
        isLoaded = false
        handler.post { listener.onAdClosed() }
    }
}

class RewardedVideoAd(context: Context) : FullScreenAd() {
    private lateinit var listener: RewardedVideoAdListener

    fun setRewardedVideoAdListener(listener: RewardedVideoAdListener) {
        this.listener = listener
    }

    fun show() {
        isLoaded = false
        listener.onRewardedVideoAdOpened()
        handler.post {
            listener.onRewarded()
            listener.onRewardedVideoAdClosed()
        }
    }

    fun resume(context: Context) {}
    fun pause(context: Context) {}
    fun destroy(context: Context) {}
}
