// Stand-in for srtdroid's SrtUrl: parses srt://host:port?option=value&... and applies the options
// that the app's URLs carry (mode, transtype, latency, streamid) to a SrtSocket.
package io.github.ixsaza.srtdroid.core.models

import java.net.URI

class SrtUrl(url: String) {
    enum class Mode { CALLER, LISTENER, RENDEZ_VOUS }

    private val uri = URI(url)
    private val query: Map<String, String> = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    init {
        require(uri.scheme == "srt") { "not an srt:// URL: $url" }
    }

    val hostname: String = uri.host.orEmpty()
    val port: Int = uri.port
    val mode: Mode? = when (query["mode"]) {
        null -> null
        "caller", "client" -> Mode.CALLER
        "listener", "server" -> Mode.LISTENER
        "rendezvous" -> Mode.RENDEZ_VOUS
        else -> throw IllegalArgumentException("unknown mode ${query["mode"]}")
    }

    /** Options that shape the socket as a whole (the transmission type). */
    fun preApplyTo(socket: SrtSocket) {
        query["transtype"]?.let { socket.setInt(SRTO_TRANSTYPE, if (it == "file") SRTT_FILE else SRTT_LIVE) }
    }

    /** Options that libsrt takes only before bind or connect. */
    fun preBindApplyTo(socket: SrtSocket) {
        query["latency"]?.let { socket.setInt(SRTO_LATENCY, it.toInt()) }
        query["streamid"]?.let { socket.setString(SRTO_STREAMID, it) }
    }

    /** None of the options above may be set after connecting, so nothing is left to apply. */
    fun postApplyTo(socket: SrtSocket) {}

    private companion object {
        const val SRTO_LATENCY = 23
        const val SRTO_STREAMID = 46
        const val SRTO_TRANSTYPE = 50
        const val SRTT_LIVE = 0
        const val SRTT_FILE = 1
    }
}
