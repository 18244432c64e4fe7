// Stand-in for srtdroid's SrtSocket (its Android-only native library cannot load here): the
// members the app calls, handed on to the system's libsrt through JNA, so the SRT link is real.
package io.github.ixsaza.srtdroid.core.models

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.IOException
import java.net.BindException
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketException

class SrtSocket {
    /** The fields of libsrt's SRT_TRACEBSTATS that the app reads. */
    class Stats(
        val pktSentTotal: Long,
        val pktSndLossTotal: Int,
        val pktRecvACKTotal: Int,
        val mbpsSendRate: Double,
        val msRTT: Double,
    )

    private val id: Int = srt.srt_create_socket()
        .also { if (it < 0) throw SocketException("srt_create_socket: ${srt.srt_getlasterror_str()}") }

    fun setInt(option: Int, value: Int) {
        val m = Memory(4).apply { setInt(0, value) }
        check(srt.srt_setsockflag(id, option, m, 4) == 0, option)
    }

    fun setString(option: Int, value: String) {
        val bytes = value.toByteArray()
        val m = Memory(bytes.size.coerceAtLeast(1).toLong()).apply { write(0, bytes, 0, bytes.size) }
        check(srt.srt_setsockflag(id, option, m, bytes.size) == 0, option)
    }

    @Throws(BindException::class)
    fun bind(hostname: String, port: Int) {
        val addr = sockaddr(hostname, port)
        if (srt.srt_bind(id, addr, addr.size) != 0) throw BindException(srt.srt_getlasterror_str())
    }

    @Throws(ConnectException::class)
    fun connect(hostname: String, port: Int) {
        val addr = sockaddr(hostname, port)
        if (srt.srt_connect(id, addr, addr.size) < 0) throw ConnectException(srt.srt_getlasterror_str())
    }

    @Throws(SocketException::class)
    fun rendezVous(localAddress: String, remoteAddress: String, port: Int) {
        val local = sockaddr(localAddress, port)
        val remote = sockaddr(remoteAddress, port)
        if (srt.srt_rendezvous(id, local, local.size, remote, remote.size) != 0) {
            throw SocketException(srt.srt_getlasterror_str())
        }
    }

    fun send(data: ByteArray, offset: Int, length: Int) {
        val msg = if (offset == 0 && length == data.size) data else data.copyOfRange(offset, offset + length)
        if (srt.srt_sendmsg2(id, msg, length, null) < 0) throw IOException(srt.srt_getlasterror_str())
    }

    fun bstats(clear: Boolean): Stats {
        val m = Memory(STATS_SIZE).apply { clear() }
        if (srt.srt_bstats(id, m, if (clear) 1 else 0) != 0) throw IOException(srt.srt_getlasterror_str())
        return Stats(m.getLong(8), m.getInt(24), m.getInt(40), m.getDouble(184), m.getDouble(328))
    }

    fun close() {
        srt.srt_close(id)
    }

    private fun check(ok: Boolean, option: Int) {
        if (!ok) throw SocketException("srt_setsockflag($option): ${srt.srt_getlasterror_str()}")
    }

    @Suppress("FunctionName")
    private interface LibSrt : Library {
        fun srt_startup(): Int
        fun srt_create_socket(): Int
        fun srt_setsockflag(u: Int, opt: Int, optval: Pointer, optlen: Int): Int
        fun srt_bind(u: Int, name: ByteArray, namelen: Int): Int
        fun srt_connect(u: Int, name: ByteArray, namelen: Int): Int
        fun srt_rendezvous(u: Int, local: ByteArray, llen: Int, remote: ByteArray, rlen: Int): Int
        fun srt_sendmsg2(u: Int, buf: ByteArray, len: Int, mctrl: Pointer?): Int
        fun srt_bstats(u: Int, perf: Pointer, clear: Int): Int
        fun srt_close(u: Int): Int
        fun srt_getlasterror_str(): String
    }

    private companion object {
        const val STATS_SIZE = 496L

        val srt: LibSrt by lazy {
            val lib = listOf("srt", "srt-gnutls").firstNotNullOfOrNull {
                runCatching { Native.load(it, LibSrt::class.java) }.getOrNull()
            } ?: throw UnsatisfiedLinkError("libsrt not found (Debian: srt-tools)")
            lib.srt_startup()
            lib
        }

        /** A struct sockaddr_in (IPv4): family in host order, port and address in network order. */
        fun sockaddr(hostname: String, port: Int): ByteArray {
            val ip = InetAddress.getAllByName(hostname.ifEmpty { "0.0.0.0" })
                .firstOrNull { it.address.size == 4 }?.address
                ?: throw SocketException("no IPv4 address for $hostname")
            val out = ByteArray(16)
            out[0] = 2 // AF_INET, little-endian on x86_64 and arm64
            out[2] = (port ushr 8).toByte()
            out[3] = port.toByte()
            ip.copyInto(out, 4)
            return out
        }
    }
}
