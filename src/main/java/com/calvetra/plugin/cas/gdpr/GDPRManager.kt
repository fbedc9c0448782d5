/*
 * Reads and collects user consent for the CAS ad SDK. hasConsent treats consent as given when the
 * SDK's userConsent is nonzero or the stored flow status is 3 or 4. showGDPRDialog takes that
 * answer, shows the consent flow, stores the status the flow closes with, and reports the result
 * again based on that status.
 */
package com.calvetra.plugin.cas.gdpr

import android.app.Activity
import android.content.Context
import com.calvetra.plugin.cas.GDPRStore
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

class GDPRManager(private val store: GDPRStore) {
    companion object {
        private const val DEBUG = false
        private const val TAG = "GDPRManager"
    }

    constructor(context: Context) : this(GDPRStore(context))

    fun hasConsent(callback: (json: JSONObject) -> Unit) {
        val flowStatus = store.consentFlowStatus
        // Statuses 3 and 4 count as a finished consent flow
        val hasStoredConsent = flowStatus == 3 || flowStatus == 4

        JSONObject().apply {
            put("result", CAS.settings.userConsent != 0 || hasStoredConsent)
        }.run(callback)
    }

    fun showGDPRDialog(activity: Activity, callback: (json: JSONObject) -> Unit) {
        hasConsent { json ->
            ConsentFlow().apply {
                withDismissListener {
                    store.consentFlowStatus = it

                    // The dialog's outcome replaces the earlier result, so any other closing
                    // status reports false even if userConsent was set.
                    json.put("result", it == 3 || it == 4)

                    callback(json)
                }

                withUIContext(activity)
            }.show()
        }
    }
}
