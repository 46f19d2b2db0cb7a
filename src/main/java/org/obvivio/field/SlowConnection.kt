/*
 * Tracks, per owner key, a deadline until which callers should serve cached data. The failed
 * method sets this deadline after network failures, and useCache compares it with the current
 * time.
 */
package org.obvivio.field

import android.os.SystemClock
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

internal object SlowConnection {
    /**
     * Deadlines are elapsedRealtime values, which wall-clock changes do not affect.
     */
    private val until = ConcurrentHashMap<String, Long>()

    /**
     * An owner with no entry defaults to 0 and so gets false.
     */
    fun useCache(owner: String) =
        SystemClock.elapsedRealtime() < (until[owner] ?: 0L)

    // After a timeout or refused connection anywhere in the cause chain, serve the cache for a minute.
    fun failed(owner: String, error: Throwable) {
        // This walks each cause in turn until one is null.
        if (generateSequence(error) { it.cause }.any {
                it is SocketTimeoutException ||
                    it is ConnectException
            }
        ) {
            until[owner] = SystemClock.elapsedRealtime() + 60_000
        }
    }
}
