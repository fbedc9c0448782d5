/*
 * Connects plugin calls to AudioPlayerForegroundService. playAudio checks the incoming JSON and
 * sends it to the service as a "play" intent. stopAudio stops the service outright. Each method
 * builds a JSONObject whose "status" is "success" or "error", adds "message" on error, and invokes
 * the callback once from its finally block.
 */
package com.calvetra.plugin.audio.player

import android.util.Log
import androidx.core.content.ContextCompat
import com.getcapacitor.Bridge
import org.json.JSONObject

class A2UAudioPlayer(private val bridge: Bridge) {

    companion object {
        private const val TAG = "A2UAudioPlayer"
    }

    fun playAudio(data: JSONObject, callback: (JSONObject) -> Unit) {
        val result = JSONObject()

        val playerData = AudioPlayerData(data)
        val path = playerData.path()

        Log.d(TAG, "playAudio: path: $path")

        try {

            // An empty or absent "path" fails here, so the reply is status "error" with message
            // "Path is empty" and no service starts.
            if (path.isEmpty()) throw IllegalStateException("Path is empty")

            AudioPlayerForegroundService.ServiceIntent(bridge.context.applicationContext, playerData.toString()).apply {
                action = "play"
            }.let {
                // The service meets the matching startForeground duty in onCreate, which posts a
                // placeholder notification.
                ContextCompat.startForegroundService(bridge.context.applicationContext, it)
            }
            result.put("status", "success")
        } catch (e: Exception) {
            result.put("status", "error")
            result.put("message", e.localizedMessage)

        } finally {
            callback(result)
        }
    }

    fun stopAudio(callback: (JSONObject) -> Unit) {

        val result = JSONObject()
        AudioPlayerForegroundService.ServiceIntent(bridge.context.applicationContext).apply {
            action = "stop"
        }.let {
            try {
                // stopService does not deliver this intent to onStartCommand, so the service's
                // cleanup runs in its onDestroy instead.
                bridge.context.applicationContext.stopService(it)
                result.put("status", "success")
            } catch (e: Exception) {
                result.put("status", "error")
                result.put("message", e.localizedMessage)
            } finally {
                callback(result)
            }
        }
    }
}
