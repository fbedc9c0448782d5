/*
 * Declares the load and show contract that each ad call implements.
 */
package com.calvetra.plugin.cas.call

import com.getcapacitor.PluginCall

interface AdCall {
    fun load(call: PluginCall)
    fun show(call: PluginCall)
}
