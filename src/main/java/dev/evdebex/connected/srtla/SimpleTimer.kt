package dev.evdebex.connected.srtla

import android.util.Log
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Schedules periodic or single-shot work on the shared link executor. */
class SimpleTimer(private val executor: ScheduledExecutorService) {
    private var future: ScheduledFuture<*>? = null

    /** Runs [handler] once after [timeoutMillis], replacing any prior schedule. */
    fun startSingleShot(timeoutMillis: Long, handler: () -> Unit) {
        // Stopping first keeps at most one pending schedule per timer.
        stop()
        future = try {
            executor.schedule(guard(handler), timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }
    }

    /** Runs [handler] every [intervalMillis], replacing any prior schedule. */
    fun startPeriodic(intervalMillis: Long, handler: () -> Unit) {
        stop()
        future = try {
            // The first run comes one interval after start, not immediately.
            executor.scheduleAtFixedRate(
                guard(handler),
                intervalMillis,
                intervalMillis,
                TimeUnit.MILLISECONDS,
            )
        } catch (_: RejectedExecutionException) {
            null
        }
    }

    /** Cancels the current schedule, if any. */
    fun stop() {
        // Passing false lets a handler that is already running finish.
        future?.cancel(false)
        future = null
    }

    /**
     * A periodic task that throws stops repeating, so errors are caught to keep the timer alive.
     */
    private fun guard(block: () -> Unit): Runnable = Runnable {
        try {
            block()
        } catch (t: Throwable) {
            Log.e("Connected", "srtla: timer task failed", t)
        }
    }
}
