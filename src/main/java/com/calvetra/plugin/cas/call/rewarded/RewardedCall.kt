/*
 * Connects a Capacitor plugin call to rewarded ads of the active CAS manager. load resolves at
 * once if an ad is ready; otherwise it adds a load listener that settles the call on the first
 * rewarded result and then removes itself. show plays a ready ad and gathers its progress in one
 * JSObject that the ad callbacks fill in. Impression revenue goes to the notifier as an
 * "ad_revenue" event, not to the call, and both methods reject with errorCode 1030 when no manager
 * is active.
 */
package com.calvetra.plugin.cas.call.rewarded

import com.calvetra.plugin.cas.CasCall
import com.calvetra.plugin.cas.PluginNotifier
import com.calvetra.plugin.cas.call.AdCall
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

class RewardedCall(private val bridge: Bridge, private val cas: CasCall, private val notifier: PluginNotifier) : AdCall {
    override fun load(call: PluginCall) {
        val data = JSObject()
        val manager = cas.activeManager()

        if (manager != null) {
            if (manager.isRewardedAdReady) {
                data.put("status", "loaded")
                call.resolve(data)
            } else {
                // Load results for other ad types pass through this listener without settling the
                // call.
                manager.onAdLoadEvent.add(object : AdLoadCallback {
                    override fun onAdLoaded(type: AdType) {
                        if (type === AdType.Rewarded) {
                            data.put("status", "loaded")
                            call.resolve(data)
                            // Removing the listener stops a later load from resolving this already
                            // settled call a second time.
                            manager.onAdLoadEvent.remove(this)
                        }
                    }

                    override fun onAdFailedToLoad(type: AdType, message: String?) {
                        if (type === AdType.Rewarded) {
                            data.put("errorCode", 1030)
                            call.reject("Interstitial is not ready", data)
                            manager.onAdLoadEvent.remove(this)
                        }
                    }
                })
            }
        } else {
            data.put("errorCode", 1030)
            call.reject("CAS is not initialized", data)
        }
    }

    override fun show(call: PluginCall) {
        val data = JSObject()
        val manager = cas.activeManager()

        if (manager != null) {
            if (manager.isRewardedAdReady) {
                // The ad unit id only tags the revenue event, and a missing id defaults to an
                // empty string.
                val adUnitId = call.data.getString("adUnitId") ?: ""

                // Only onShowFailed and onClosed settle the call. The other callbacks just write
                // into data, so at close "status" becomes "dismiss" while any reward entry from
                // onComplete is kept.
                manager.showRewardedAd(bridge.activity, object : AdCallback {
                    override fun onClicked() {
                        data.put("status", "clicked")
                    }

                    override fun onShown(ad: AdStatusHandler) {
                        data.put("status", "impression")
                        notifier.processEvent("ad_revenue", JSObject().apply {
                            put("adUnitId", adUnitId)
                            put("type", "rewarded")
                            // cpm is priced per thousand impressions, so one impression earns cpm
                            // / 1000; for example, a cpm of 2.5 gives 0.0025.
                            put("revenue", ad.cpm / 1000)
                        })
                    }

                    override fun onShowFailed(message: String) {
                        data.put("status", "failed")
                        data.put("errorCode", 1030)
                        call.reject(message, data)
                    }

                    override fun onClosed() {
                        data.put("status", "dismiss")
                        call.resolve(data)
                    }

                    override fun onComplete() {
                        data.put("status", "reward")
                        data.put("reward", JSObject().apply { put("success", true) })
                    }
                })
            } else {
                data.put("errorCode", 1030)
                call.reject("Ad is not ready", data)
            }
        } else {
            data.put("errorCode", 1030)
            call.reject("CAS is not initialized", data)
        }
    }
}
