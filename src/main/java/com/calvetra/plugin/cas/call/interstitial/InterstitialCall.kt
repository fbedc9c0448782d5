/*
 * Loads and shows CAS interstitial ads for Capacitor calls through the active manager. load
 * resolves at once when an interstitial is ready; otherwise it registers a listener that settles
 * the call on the first interstitial load result and then unregisters itself. show needs a ready
 * ad: it resolves when the ad is closed, rejects on show failure, and reports revenue on
 * impression.
 */
package com.calvetra.plugin.cas.call.interstitial

import android.util.Log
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

class InterstitialCall(private val bridge: Bridge, private val cas: CasCall, val notifier: PluginNotifier): AdCall {
    override fun load(call: PluginCall) {
        val data = JSObject()
        val manager = cas.activeManager()
        if (manager == null) {
            // Both methods reject with errorCode 1030 when there is no active manager.
            call.reject("CAS is not initialized", data.put("errorCode", 1030))
            return
        }

        if (manager.isInterstitialReady) {
            data.put("status", "loaded")
            call.resolve(data)
        } else {
            // Load events for other ad types are ignored, leaving the call pending until an
            // interstitial result arrives.
            manager.onAdLoadEvent.add(object: AdLoadCallback {
                override fun onAdLoaded(type: AdType) {
                    if (type == AdType.Interstitial) {
                        data.put("status", "loaded")
                        call.resolve(data)
                        // Removing itself keeps the listener from settling this call again on
                        // later interstitial loads.
                        manager.onAdLoadEvent.remove(this)
                    }
                }

                override fun onAdFailedToLoad(type: AdType, error: String?) {
                    if (type == AdType.Interstitial) {
                        // The SDK's error text is dropped; the call always gets errorCode 1030.
                        data.put("errorCode", 1030)
                        call.reject("Interstitial is not ready", data)
                        manager.onAdLoadEvent.remove(this)
                    }
                }
            })
        }
    }

    override fun show(call: PluginCall) {
        val data = JSObject()
        val manager = cas.activeManager()
        if (manager == null) {
            call.reject("CAS is not initialized", data.put("errorCode", 1030))
            return
        }

        if (manager.isInterstitialReady) {
            // Used only to tag the revenue event.
            val adUnitId = call.data.getString("adUnitId") ?: ""
            val activity = bridge.activity
            manager.showInterstitial(activity, object: AdCallback {
                // An impression reports revenue but does not settle the call.
                override fun onShown(ad: AdStatusHandler) {
                    data.put("status", "impression")
                    Log.d("InterstitialCall", "onShown: fired: ${ad.identifier}")
                    notifier.processEvent("ad_revenue", JSObject().also {
                        it.put("adUnitId", adUnitId)
                        it.put("type", "interstitial")
                        it.put("revenue", ad.cpm / 1000)
                    })
                }

                override fun onShowFailed(message: String) {
                    data.put("status", "failed")
                    data.put("errorCode", 1030)
                    call.reject(message, data)
                }

                // The call resolves only when the ad closes, with status dismiss.
                override fun onClosed() {
                    data.put("status", "dismiss")
                    call.resolve(data)
                }

                override fun onClicked() {
                    data.put("status", "clicked")
                }

                override fun onComplete() {
                    data.put("status", "complete")
                }
            })
        } else {
            // Without a ready ad nothing is shown and the call rejects with errorCode 1030.
            call.reject("Ad is not ready", data.put("errorCode", 1030))
        }
    }
}
