/*
 * Bridges CAS ads to Capacitor JavaScript. `load` creates the shared `CasCall` and registers
 * interstitial, rewarded and banner handlers, keyed by the "type" string that `loadPlacement` and
 * `show` use to dispatch. `CasCall` holds no manager until `init` runs. Lifecycle callbacks hide,
 * resume or destroy only banner handlers, and consent queries go to `GDPRManager`. Handlers get
 * this plugin as their `PluginNotifier`, and `processEvent` forwards their events to JS listeners.
 */
package com.calvetra.plugin.cas

import android.util.Log
import com.calvetra.plugin.cas.call.AdCall
import com.calvetra.plugin.cas.call.banner.BannerAdCall
import com.calvetra.plugin.cas.call.banner.BannerCall
import com.calvetra.plugin.cas.call.interstitial.InterstitialCall
import com.calvetra.plugin.cas.call.rewarded.RewardedCall
import com.calvetra.plugin.cas.gdpr.GDPRManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "CasCall")
class CasCallPlugin : Plugin(), PluginNotifier {
    companion object {
        private const val TAG = "CasCallPlugin"
    }

    private var casCall: CasCall? = null
    private var gdprLauncher: GDPRManager? = null

    /**
     * Keys must match the "type" values sent from JS; each handler receives the same `CasCall`
     * instance.
     */
    private val adCalls = HashMap<String, AdCall>()
    override fun load() {
        gdprLauncher = GDPRManager(context)

        val call = CasCall(bridge)
        this.casCall = call
        adCalls["interstitial"] = InterstitialCall(bridge, call, this)
        adCalls["rewarded"] = RewardedCall(bridge, call, this)
        adCalls["banner"] = BannerCall(bridge, call, this)
    }

    @PluginMethod
    fun init(call: PluginCall) {
        Log.d(TAG, "init: start with data: ${call.data}")
        // If `load` has not run, `casCall` is null and the fallback resolves with success false
        // instead of rejecting.
        casCall?.run {
            init(call.data) {
                call.resolve(it)
            }
        } ?: run {
            val result = JSObject()
            result.put("success", false)
            call.resolve(result)
        }
    }

    @PluginMethod
    fun loadPlacement(call: PluginCall) {
        val type = call.data.getString("type")
        Log.d(TAG, "init: loadPlacement with data: ${call.data}")
        // A missing or unknown type matches no handler, so this returns without resolving or
        // rejecting the call.
        adCalls[type]?.run {
            load(call)
        }
    }

    @PluginMethod
    fun show(call: PluginCall) {
        Log.d(TAG, "init: show with data: ${call.data}")
        call.data.getString("type").let {
            adCalls[it]
        }?.run {
            show(call)
        }
    }

    @PluginMethod
    fun hideBanner(call: PluginCall) {
        Log.d(TAG, "init: hideBanner with data: ${call.data}")
        try {
            // Only `BannerAdCall` handlers are hidden; the first exception thrown by any `hide`
            // rejects the call with its message.
            adCalls.values.forEach {
                if(it is BannerAdCall) it.hide()
            }
            call.resolve()
        } catch (e: Throwable) {
            call.reject(e.message)
        }
    }

    override fun handleOnPause() {
        Log.d(TAG, "handleOnPause: start")
        adCalls.values.forEach {
            if(it is BannerAdCall) it.hide()
        }
        super.handleOnPause()
    }

    override fun handleOnResume() {
        Log.d(TAG, "handleOnResume: start")
        adCalls.values.forEach {
            // Banners hidden in `handleOnPause` come back through `resume`, not through `show`.
            if(it is BannerAdCall) it.resume()
        }
        super.handleOnResume()
    }

    override fun handleOnDestroy() {
        Log.d(TAG, "handleOnDestroy: start")
        adCalls.values.forEach {
            if(it is BannerAdCall) it.destroy()
        }
        super.handleOnDestroy()
    }


    @PluginMethod
    fun hasConsent(call: PluginCall) {
        // Before `load`, `gdprLauncher` is null and nothing answers the call.
        gdprLauncher?.hasConsent {
            call.resolve(JSObject.fromJSONObject(it))
        }
    }

    @PluginMethod
    fun showGDPRDialog(call: PluginCall) {
        gdprLauncher?.run {
            showGDPRDialog(activity) {
                call.resolve(JSObject.fromJSONObject(it))
            }
        }
    }

    /**
     * Satisfies `PluginNotifier` for the handlers registered in `load`.
     */
    override fun processEvent(eventName: String, data: JSObject) {
        notifyListeners(eventName, data)
    }
}
