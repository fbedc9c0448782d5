/*
 * Callback through which ad handlers emit named events with JSON payloads.
 */
package com.calvetra.plugin.cas

import com.getcapacitor.JSObject

interface PluginNotifier {
    fun processEvent(eventName: String, data: JSObject)
}
