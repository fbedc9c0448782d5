/*
 * Gives read-only access to one play request held as JSON, built from a JSONObject or from its
 * string form. toString returns the same JSON, so the service can pass the request through intent
 * extras and rebuild it on the other side.
 */
package com.calvetra.plugin.audio.player

import org.json.JSONObject

class AudioPlayerData(private val audioPlayerDataJson: JSONObject) {

    constructor(audioPlayerDataJsonString: String) : this(JSONObject(audioPlayerDataJsonString))

    fun path(): String {
        return audioPlayerDataJson.optString("path") ?: ""
    }

    fun title(): String {
        return audioPlayerDataJson.optString("title") ?: ""
    }

    fun description(): String {
        return audioPlayerDataJson.optString("description") ?: ""
    }

    /**
     * @return the play time in seconds
     */
    fun playTime(): Int {
        return audioPlayerDataJson.optInt("playTime", 0)
    }

    fun loop(): Boolean {
        // Only the number 1 turns looping on; a missing key, 0 or any other value gives false.
        return audioPlayerDataJson.optInt("loop", 0) == 1
    }

    fun assetPath(): String {
        return audioPlayerDataJson.optString("assetPath") ?: ""
    }

    /**
     * A path that contains "http" anywhere counts as a URL and is streamed instead of copied from
     * assets.
     */
    fun isUrl(): Boolean = path().contains("http")

    override fun toString(): String = audioPlayerDataJson.toString()
}
