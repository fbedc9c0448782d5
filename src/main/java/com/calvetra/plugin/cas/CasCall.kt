/*
 * Builds one CAS mediation manager from a JS init request and holds it for `activeManager()`, so
 * the ad handlers can share it. `init` applies debug, consent and privacy settings first, then
 * initializes. It replaces any earlier manager and reports success through the callback.
 */
package com.calvetra.plugin.cas

import com.cleveradssolutions.adapters.AudienceNetworkSettings
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject

class CasCall(private val bridge: Bridge) {

    private val managers = HashMap<String, MediationManager>()

    /**
     * Returns null until `init` has run; each later `init` swaps in a new manager, and a reference
     * fetched earlier still points to the old one.
     */
    fun activeManager() = managers["manager"]

    fun init(data: JSObject, callback: (result: JSObject) -> Unit) {
        val debug = data.optBoolean("debug", false)

        val app = bridge.activity.application
        val builder = CAS.buildManager()
            .withCasId(app.packageName)
            .withConsentFlow(ConsentFlow(false))
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)

        if (debug) {
            CAS.settings.debugMode = true;
            builder.withTestAdMode(true)
        }

        // CCPA status and Audience Network Limited Data Use
        CAS.settings.ccpaStatus = 1

        AudienceNetworkSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)

        val manager = builder.initialize(app)
        // Clearing first keeps exactly one entry under "manager" even after repeated `init` calls.
        managers.clear()
        managers["manager"] = manager

        val result = JSObject()
        result.put("success", true)
        // The callback runs synchronously with success true once `initialize` returns.
        callback(result)
    }
}
