package dev.evdebex.connected.engine

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** One WHIP session: [publish] POSTs the offer, [delete] ends the session it created. */
class WhipClient(private val url: String) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** The session resource from the answer's Location header, resolved against [url]. */
    @Volatile var location: String? = null
        private set

    /** Blocking: sends [offerSdp] and returns the answer SDP; throws on a failed exchange. */
    fun publish(offerSdp: String): String {
        val req = Request.Builder().url(url)
            .post(offerSdp.toRequestBody("application/sdp".toMediaType()))
            .build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("WHIP publish failed: HTTP ${r.code}")
            location = r.header("Location")?.let { url.toHttpUrl().resolve(it)?.toString() }
            return r.body?.string()?.takeIf { it.isNotBlank() } ?: throw IOException("WHIP answer is empty")
        }
    }

    /** Ends the session without blocking the caller; failures are ignored. */
    fun delete() {
        val target = location ?: return
        location = null
        http.newCall(Request.Builder().url(target).delete().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}
