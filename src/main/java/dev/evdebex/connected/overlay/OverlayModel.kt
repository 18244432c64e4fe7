/*
 * Fetches the stored overlay layout using a shared client with 6-second connect and read timeouts.
 * Any network error, non-success status, missing body or malformed JSON yields null.
 */
package dev.evdebex.connected.overlay

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object OverlayModel {
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()

    /** GET the stored layout (blocking—call off main). Falls back to the session code. */
    fun fetchLayout(httpBase: String, ownerToken: String, sessionCode: String): OverlayLayout? {
        return runCatching {
            val key = ownerToken.ifEmpty { sessionCode }
            // Trimming trailing slashes stops a base ending in "/" from producing a double slash.
            val req = Request.Builder().url(httpBase.trimEnd('/') + "/overlays")
                .header(if (ownerToken.isNotEmpty()) "x-owner-token" else "x-session-code", key).build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                OverlayLayout.fromJson(JSONObject(r.body?.string() ?: return null))
            }
        }.getOrNull()
    }

}
