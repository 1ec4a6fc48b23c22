/*
 * Polls the signals service once: it fetches the latest signal after a cursor, updates shared
 * state, then refreshes a short history. The cursor, baseline flag and last id are Refs that carry
 * over between calls, so each poll must get the same refs. Any exception, whether from the network
 * or from parsing, ends the poll and is returned as a failed Result, possibly after some state was
 * already written.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URI
import kotlin.jvm.internal.Ref

internal suspend fun pollRadioSignals(
    base: String,
    since: Ref.LongRef,
    baselined: Ref.BooleanRef,
    lastId: Ref.ObjectRef<String?>,
    passcode: MutableState<String>,
    signalErr: MutableState<String?>,
    latest: MutableState<RadioSignal?>,
    flash: MutableState<RadioSignal?>,
    history: MutableState<List<RadioSignal>>,
): Result<Unit> = runCatching {
    val latestUrl = RadioSignalsApi.withPasscode(
        RadioSignalsApi.latestUrl(base, "en", since.element),
        passcode.value,
    )
    val conn = (URI(latestUrl).toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 2500
        readTimeout = 3000
        instanceFollowRedirects = false
    }
    val code = conn.responseCode
    val body = try {
        // Non-2xx responses read the error stream, which may be null and then gives an empty body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        stream?.bufferedReader()?.readText().orEmpty()
    } finally {
        conn.disconnect()
    }
    when (code) {
        200 -> {
            signalErr.value = null
            val sig = RadioSignalsApi.parseLatest(body)
            if (sig != null) {
                latest.value = sig
                // Flash only after a prior 200 response, for a new id not older than the cursor;
                // e.g. with since 100, a new signal at 120 flashes.
                if (baselined.element && sig.id != lastId.element && sig.at >= since.element) {
                    flash.value = sig
                }
                lastId.element = sig.id
                since.element = maxOf(since.element, sig.at)
            }
            // The first 200 response only sets the baseline, so the signal it returns never
            // flashes.
            baselined.element = true
        }
        401 -> signalErr.value = "Passcode rejected for signals"
        429 -> signalErr.value = "Rate limited"
        else -> {}
    }
    // Refresh small history.
    val listUrl = RadioSignalsApi.withPasscode(RadioSignalsApi.listUrl(base, "en"), passcode.value)
    val lc = (URI(listUrl).toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 2500
        readTimeout = 3000
    }
    try {
        if (lc.responseCode == 200) {
            val lb = lc.inputStream.bufferedReader().readText()
            history.value = RadioSignalsApi.parseList(lb).take(8)
            if (latest.value == null) latest.value = history.value.firstOrNull()
        }
    } finally {
        lc.disconnect()
    }
    Unit
}
