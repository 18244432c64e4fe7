package dev.evdebex.connected.srt

import io.github.ixsaza.srtdroid.core.extensions.connect
import java.io.IOException
import io.github.ixsaza.srtdroid.core.models.SrtSocket as SrtCaller

/**
 * One SRT caller connection in live mode. [send] splits a chunk of MPEG-TS into SRT payloads of
 * whole TS packets; [close] ends the connection, after which [connect] may be called again.
 */
class SrtSocket {
    /** Totals since connect; [rttMs] is the smoothed round trip. */
    class Stats(
        val pktSentTotal: Long,
        val pktSndLossTotal: Int,
        val pktRecvAckTotal: Int,
        val mbpsSendRate: Double,
        val rttMs: Double,
    )

    @Volatile private var socket: SrtCaller? = null

    @Synchronized
    fun connect(host: String, port: Int, streamId: String, latencyMs: Int) {
        close()
        val s = SrtCaller()
        try {
            s.connect("srt://$host:$port?mode=caller&transtype=live&latency=$latencyMs&streamid=$streamId")
        } catch (e: Exception) {
            s.close()
            throw e
        }
        socket = s
    }

    fun send(data: ByteArray) {
        val s = socket ?: throw IOException("SRT socket is not connected")
        var at = 0
        while (at < data.size) {
            val n = minOf(PAYLOAD_SIZE, data.size - at)
            s.send(data, at, n)
            at += n
        }
    }

    @Synchronized
    fun close() {
        socket?.close()
        socket = null
    }

    /** Null when not connected or the library has no statistics for the socket. */
    fun stats(): Stats? {
        val s = socket ?: return null
        val st = runCatching { s.bstats(clear = false) }.getOrNull() ?: return null
        return Stats(st.pktSentTotal, st.pktSndLossTotal, st.pktRecvACKTotal, st.mbpsSendRate, st.msRTT)
    }

    private companion object {
        /** SRT live mode carries at most 1316 bytes a packet: seven 188-byte TS packets. */
        const val PAYLOAD_SIZE = 7 * 188
    }
}
