/*
 * Suspends the calling coroutine for timeMillis milliseconds without blocking its thread.
 */
package app.delay

import kotlinx.coroutines.delay

suspend fun delayCoroutine(timeMillis: Long) {
    delay(timeMillis)
}
