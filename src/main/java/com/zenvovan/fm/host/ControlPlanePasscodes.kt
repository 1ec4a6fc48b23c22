package com.zenvovan.fm.host

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The station's [PasscodeVerifier] backed by the control plane's
 * POST /v1/passcode/check: the control plane decides whether a passcode is valid
 * for this station.
 *
 * Positive results are cached for [ttlMs] and negative results for [negativeTtlMs],
 * so repeated checks of the same passcode don't each reach the control plane.
 * A control-plane failure reads as "reject" (fail closed).
 */
class ControlPlanePasscodes(
    private val baseUrl: String,
    private val stationId: String,
    private val ttlMs: Long = 15_000,
    private val negativeTtlMs: Long = 2_000,
) : PasscodeVerifier {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    private val cache = ConcurrentHashMap<String, Pair<Boolean, Long>>() // passcode -> (ok, checkedAtMs)

    override fun check(passcode: String?): Boolean {
        // Null or blank passcodes are rejected without a request and are never cached.
        if (passcode.isNullOrBlank()) return false
        val now = System.currentTimeMillis()
        // A cached answer is reused only while younger than its TTL, so by default a passcode the
        // control plane stops accepting can still pass for up to 15 s, while a rejection is
        // retried after 2 s.
        cache[passcode]?.let { (ok, at) -> if (now - at < (if (ok) ttlMs else negativeTtlMs)) return ok }
        val ok = try {
            val body = buildJsonObject {
                put("stationId", stationId)
                put("passcode", passcode)
            }.toString()
            val req = HttpRequest.newBuilder(URI(baseUrl.trimEnd('/') + "/v1/passcode/check"))
                .timeout(Duration.ofSeconds(5))
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
            val r = http.send(req, HttpResponse.BodyHandlers.ofString())
            // Only a 200 whose JSON has ok equal to true accepts; any other status or body
            // rejects.
            r.statusCode() == 200 &&
                Json.parseToJsonElement(r.body()).jsonObject["ok"]?.jsonPrimitive?.booleanOrNull == true
        } catch (e: Exception) {
            // Failures are cached like real rejections, so they are not retried for negativeTtlMs.
            false
        }
        // Concurrent checks of one passcode may each reach the control plane; the last write wins.
        cache[passcode] = ok to now
        return ok
    }
}
