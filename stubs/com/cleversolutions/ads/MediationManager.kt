// Stand-in for the CAS ad SDK, which no registry serves: no network and no real ads, only the
// members that the app calls. Every ad it serves is a test ad.
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cleversolutions.ads.android.CASBannerView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class AdType { Banner, Interstitial, Rewarded }

interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String?)
}

interface AdCallback {
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}

interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView)
    fun onAdViewFailed(view: CASBannerView, error: AdError)
    fun onAdViewClicked(view: CASBannerView)
    fun onAdViewPresented(view: CASBannerView, ad: AdStatusHandler)
}

/** An impression: the ad's identifier and its cost per thousand impressions. */
class AdStatusHandler(val identifier: String, val cpm: Double) {
    companion object {
        const val TEST_CPM = 2.5
    }
}

class AdError(val code: Int, val message: String)

/** A banner size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getAdaptiveBanner(context: Context, maxWidthDp: Int) = AdSize(maxWidthDp, if (maxWidthDp >= 728) 90 else 50)
    }
}

/**
 * Loads each ad type it was built with on the main thread, and again after each show uses it up.
 */
class MediationManager(val managerId: String, adTypes: Set<AdType>) {
    private val main = Handler(Looper.getMainLooper())
    private val ready: MutableSet<AdType> = ConcurrentHashMap.newKeySet()

    /** Listeners may remove themselves while told: each event goes to a snapshot of the list. */
    val onAdLoadEvent: MutableList<AdLoadCallback> = CopyOnWriteArrayList()

    val isInterstitialReady get() = AdType.Interstitial in ready
    val isRewardedAdReady get() = AdType.Rewarded in ready

    init {
        adTypes.forEach { load(it) }
    }

    private fun load(type: AdType) = main.post {
        ready += type
        onAdLoadEvent.forEach { it.onAdLoaded(type) }
    }

    fun showInterstitial(activity: Activity, callback: AdCallback) = show(AdType.Interstitial, activity, callback)

    fun showRewardedAd(activity: Activity, callback: AdCallback) = show(AdType.Rewarded, activity, callback)

    private fun show(type: AdType, activity: Activity, callback: AdCallback) = activity.runOnUiThread {
        if (!ready.remove(type)) {
            callback.onShowFailed("Ad is not ready")
            return@runOnUiThread
        }
        callback.onShown(AdStatusHandler(managerId, AdStatusHandler.TEST_CPM))
        if (type == AdType.Rewarded) callback.onComplete()
        callback.onClosed()
        load(type)
    }
}
