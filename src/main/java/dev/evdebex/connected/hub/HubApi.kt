/*
 * Wraps the relay's HTTP endpoints as synchronous calls that share one OkHttp client with 6-second
 * connect and read timeouts. Every public call takes the relay origin and appends a fixed path to
 * it, and owner-only endpoints send the owner token in an x-owner-token header. Reads return null
 * when the request throws, the status is not 2xx or the body is missing. Writes report success as
 * a Boolean and give false on any failure.
 */
package dev.evdebex.connected.hub

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Blocking REST calls to the relay — call off the main thread. */
object HubApi {

    /**
     * The 6-second limits mean an unreachable or stalled relay surfaces as an exception, which
     * each caller's runCatching turns into null or false.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()
    private val json = "application/json".toMediaType()

    data class RelayInfo(
        val claimed: Boolean,
        val owner: String?,
        val brand: String,
        val srtHost: String?,
        val srtPort: Int,
        val srtlaPort: Int,
    )

    /**
     * A return null inside use exits relayInfo itself, not just the lambda. Missing fields fall
     * back to defaults, so a body without srtPort yields 8890.
     */
    fun relayInfo(origin: String): RelayInfo? = runCatching {
        http.newCall(Request.Builder().url("$origin/relay/info").build()).execute().use { r ->
            if (!r.isSuccessful) return null
            // A JSON null can come back from optString as the text "null", so owner and srtHost
            // treat both empty and "null" as absent.
            val j = JSONObject(r.body?.string() ?: return null)
            RelayInfo(
                claimed = j.optBoolean("claimed"),
                owner = j.optString("owner").takeIf { it.isNotEmpty() && it != "null" },
                brand = j.optString("brand", "connected"),
                srtHost = j.optString("srtHost").takeIf { it.isNotEmpty() && it != "null" },
                srtPort = j.optInt("srtPort", 8890),
                srtlaPort = j.optInt("srtlaPort", 8895),
            )
        }
    }.getOrNull()

    /** → token, or null on failure. */
    fun login(origin: String, username: String, password: String): String? = runCatching {
        val body = JSONObject().put("username", username).put("password", password)
        http.newCall(
            Request.Builder().url("$origin/hub/account/login")
                .post(body.toString().toRequestBody(json)).build(),
        ).execute().use { r ->
            if (!r.isSuccessful) return null
            // A successful response with no token, or an empty one, gives null, which looks the
            // same as a failed login.
            JSONObject(r.body?.string() ?: return null).optString("token").takeIf { it.isNotEmpty() }
        }
    }.getOrNull()

    /** → never-end setting, or null on failure. */
    fun protection(origin: String, ownerToken: String): Boolean? = runCatching {
        http.newCall(
            Request.Builder().url("$origin/hub/stream/protection")
                .header("x-owner-token", ownerToken).build(),
        ).execute().use { r ->
            if (!r.isSuccessful) return null
            // optBoolean gives false when neverEnd is absent, so a 2xx reply without the field
            // reads as false rather than null.
            JSONObject(r.body?.string() ?: return null).optBoolean("neverEnd")
        }
    }.getOrNull()

    fun setProtection(origin: String, ownerToken: String, neverEnd: Boolean): Boolean {
        val body = JSONObject().put("neverEnd", neverEnd)
        return postJson(origin, ownerToken, "stream/protection", body)
    }

    fun ttsMinBits(origin: String, ownerToken: String): Int? = runCatching {
        http.newCall(
            Request.Builder().url("$origin/hub/tts/config")
                .header("x-owner-token", ownerToken).build(),
        ).execute().use { r ->
            if (!r.isSuccessful) return null
            // A successful reply without minBits reads as 1.
            JSONObject(r.body?.string() ?: return null).optInt("minBits", 1)
        }
    }.getOrNull()

    fun setTtsMinBits(origin: String, ownerToken: String, minBits: Int): Boolean {
        val body = JSONObject().put("minBits", minBits)
        return postJson(origin, ownerToken, "tts/config", body)
    }

    /**
     * This sends no owner token and returns the raw body text unparsed, not a JSON field.
     */
    fun brbText(origin: String): String? = runCatching {
        http.newCall(Request.Builder().url("$origin/hub/brb/text").build()).execute().use { r ->
            if (!r.isSuccessful) return null
            r.body?.string()
        }
    }.getOrNull()

    /**
     * This uses PUT, unlike the POST-based setters, so it builds its request directly instead of
     * going through postJson.
     */
    fun setBrbText(origin: String, ownerToken: String, text: String): Boolean = runCatching {
        val req = Request.Builder().url("$origin/hub/brb/config")
            .header("x-owner-token", ownerToken)
            .put(JSONObject().put("text", text).toString().toRequestBody(json))
            .build()
        http.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /** → the guest code, or null on failure. */
    fun guestCode(origin: String, ownerToken: String): String? = runCatching {
        http.newCall(
            Request.Builder().url("$origin/hub/guest/config")
                .header("x-owner-token", ownerToken).build(),
        ).execute().use { r ->
            if (!r.isSuccessful) return null
            // An empty or missing code maps to null.
            JSONObject(r.body?.string() ?: return null).optString("code").takeIf { it.isNotEmpty() }
        }
    }.getOrNull()

    /**
     * The path is relative to /hub/, so "tts/config" posts to origin/hub/tts/config. The result is
     * true only for a 2xx status.
     */
    private fun postJson(
        origin: String,
        ownerToken: String,
        path: String,
        body: JSONObject,
    ): Boolean = runCatching {
        http.newCall(
            Request.Builder().url("$origin/hub/$path")
                .header("x-owner-token", ownerToken)
                .post(body.toString().toRequestBody(json)).build(),
        ).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /** Fire-and-forget: asks the relay to end the stream; errors are ignored. */
    fun signalEnd(origin: String, ownerToken: String) {
        // This posts an empty body, and the empty use block still closes the response so its
        // connection is released.
        runCatching {
            http.newCall(
                Request.Builder().url("$origin/hub/stream/end")
                    .header("x-owner-token", ownerToken)
                    .post(ByteArray(0).toRequestBody()).build(),
            ).execute().use { }
        }
    }
}
