/*
 * Persists one consent flow status int in private, package-named preferences; reads default to 5,
 * and writes commit synchronously before returning.
 */
package com.calvetra.plugin.cas

import android.content.Context
import android.content.SharedPreferences

class GDPRStore(private val prefs: SharedPreferences) {

    constructor(context: Context) : this(context.getSharedPreferences("${context.packageName}.prefs.gdpr", Context.MODE_PRIVATE))

    var consentFlowStatus: Int
        get() = prefs.getInt("consent_flow_status", 5)

        set(value) {
            prefs.edit().run {
                putInt("consent_flow_status", value)
                commit()
            }
        }
}
