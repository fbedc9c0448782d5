/*
 * Exposes A2UAudioPlayer to the web layer through the Capacitor bridge. It hands each call's
 * options to an A2UAudioPlayer that load builds from the bridge, and it resolves the call with the
 * JSON object that player passes back.
 */
package com.calvetra.plugin.audio.player

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "A2UAudioPlayer")
class A2UAudioPlayerPlugin : Plugin() {
    private var player: A2UAudioPlayer? = null

    override fun load() {
        player = A2UAudioPlayer(bridge)
    }

    @PluginMethod
    fun playAudio(call: PluginCall) {
        player?.playAudio(call.data) {
            call.resolve(JSObject.fromJSONObject(it))
        }
    }

    @PluginMethod
    fun stopAudio(call: PluginCall) {
        player?.stopAudio {
            call.resolve(JSObject.fromJSONObject(it))
        }
    }
}
