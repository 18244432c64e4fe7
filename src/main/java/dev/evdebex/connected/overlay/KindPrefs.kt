/*
 * Per-kind show and text-to-speech toggles, read from JSON, each defaulting to true when absent.
 */
package dev.evdebex.connected.overlay

import org.json.JSONObject

data class KindPrefs(val show: Boolean = true, val tts: Boolean = true) {
    companion object {
        fun fromJson(json: JSONObject) = KindPrefs(
            show = json.optBoolean("show", true),
            tts = json.optBoolean("tts", true),
        )
    }
}
