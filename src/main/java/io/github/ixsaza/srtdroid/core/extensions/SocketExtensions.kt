package io.github.ixsaza.srtdroid.core.extensions

import io.github.ixsaza.srtdroid.core.models.SrtSocket
import io.github.ixsaza.srtdroid.core.models.SrtUrl

import java.net.BindException
import java.net.ConnectException
import java.net.SocketException

/**
 * Helper to create a [SrtSocket] from a [String] for bind use case.
 *
 * Use this method instead of manual bind + configuration.
 *
 * @param url the [String] to parse
 */
@Throws(BindException::class)
fun SrtSocket.bind(url: String) = bind(SrtUrl(url))

/**
 * Helper to create a [SrtSocket] from a [SrtUrl] for bind use case.
 *
 * Use this method instead of manual bind + configuration.
 *
 * @param srtUrl the [SrtUrl] to parse
 */
@Throws(BindException::class)
fun SrtSocket.bind(srtUrl: SrtUrl) {
    // A URL with no mode passes, and only an explicit caller mode fails, throwing
    // IllegalArgumentException before any option is applied.
    require(srtUrl.mode == null || srtUrl.mode != SrtUrl.Mode.CALLER) {
        "Bind is only for `listener` or `rendezvous` mode but ${srtUrl.mode}"
    }

    // Options go on in three stages around the bind: general, pre-bind, then post once bound. Keep
    // this order when adding steps.
    srtUrl.preApplyTo(this)
    srtUrl.preBindApplyTo(this)
    bind(srtUrl.hostname, srtUrl.port)
    srtUrl.postApplyTo(this)
}

/**
 * Helper to create a [SrtSocket] from a [String] for connect use case.
 *
 * Use this method instead of manual connect + configuration.
 *
 * @param url the [String] to parse
 */
@Throws(ConnectException::class)
fun SrtSocket.connect(url: String) = connect(SrtUrl(url))

/**
 * Helper to create a [SrtSocket] from a [SrtUrl] for connect use case.
 *
 * Use this method instead of manual connect + configuration.
 *
 * @param srtUrl the [SrtUrl] to parse
 */
@Throws(ConnectException::class)
fun SrtSocket.connect(srtUrl: SrtUrl) {
    require(srtUrl.mode == null || srtUrl.mode != SrtUrl.Mode.LISTENER) {
        "Connect is only for `caller` or `rendezvous` mode but ${srtUrl.mode}"
    }
    // Same staging as bind, with connect in place of bind.
    srtUrl.preApplyTo(this)
    srtUrl.preBindApplyTo(this)
    connect(srtUrl.hostname, srtUrl.port)
    srtUrl.postApplyTo(this)
}

/**
 * Helper to create a [SrtSocket] from a [String] for rendezvous use case.
 *
 * Use this method instead of manual rendezvous + configuration.
 *
 * @param url the [String] to parse
 */
@Throws(SocketException::class)
fun SrtSocket.rendezVous(url: String) = rendezVous(SrtUrl(url))

/**
 * Helper to create a [SrtSocket] from a [SrtUrl] for rendezvous use case.
 *
 * Use this method instead of manual rendezvous + configuration.
 *
 * @param srtUrl the [SrtUrl] to parse
 */
@Throws(SocketException::class)
fun SrtSocket.rendezVous(srtUrl: SrtUrl) {
    // Stricter than bind and connect: only a missing mode or rendezvous mode is accepted, so
    // caller and listener both throw.
    require(srtUrl.mode == null || srtUrl.mode == SrtUrl.Mode.RENDEZ_VOUS) {
        "Connect is only for `caller` or `rendezvous` mode but ${srtUrl.mode}"
    }
    srtUrl.preApplyTo(this)
    srtUrl.preBindApplyTo(this)
    rendezVous(srtUrl.hostname, srtUrl.hostname, srtUrl.port)
    srtUrl.postApplyTo(this)
}
