/*
 * Wraps the control plane's JSON-over-HTTP station API: registering a station, sending heartbeats,
 * and issuing or revoking passcodes. Each public method builds a JSON body and hands it to the
 * private call, which sends it, parses the reply into a JsonObject, and turns transport errors and
 * non-2xx statuses into ControlPlaneException. Registration sends no bearer token and returns the
 * station id and secret. The other calls need that id and secret, and send the secret as a bearer
 * token. Required strings are read through str, while missing numeric fields default to 0.
 */
package com.zenvovan.fm.host

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * HTTP client for the control plane's station and passcode endpoints. Every failure
 * surfaces as a [ControlPlaneException] carrying the control plane's own `error`
 * message when the response has one.
 */
class ControlPlaneClient(baseUrl: String, private val timeout: Duration = Duration.ofSeconds(8)) {
    private val base = baseUrl.trimEnd('/')
    private val http = HttpClient.newBuilder().connectTimeout(timeout).build()

    private fun call(method: String, path: String, body: JsonObject?, bearer: String?): JsonObject {
        // The same timeout bounds connecting, set on the client, and each whole request, set here.
        val b = HttpRequest.newBuilder(URI(base + path)).timeout(timeout).header("content-type", "application/json")
        if (bearer != null) b.header("authorization", "Bearer $bearer")
        b.method(
            method,
            if (body == null) HttpRequest.BodyPublishers.noBody()
            else HttpRequest.BodyPublishers.ofString(body.toString()),
        )
        val r = try {
            http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            // Any send failure, such as a refused connection or a timeout, is reported with status
            // 0 rather than an HTTP status.
            throw ControlPlaneException(0, "control plane unreachable: ${e.message}")
        }
        // A body that is empty or not a JSON object becomes an empty object, so a failing reply
        // without JSON falls back to the "HTTP <status>" message.
        val o = runCatching { Json.parseToJsonElement(r.body()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        if (r.statusCode() !in 200..299) {
            throw ControlPlaneException(r.statusCode(), o["error"]?.jsonPrimitive?.contentOrNull ?: "HTTP ${r.statusCode()}")
        }
        return o
    }

    /** Registers a station and returns its id, secret and listener allowance. */
    fun register(
        licenceKey: String,
        name: String,
        publicUrl: String,
        languages: List<String>,
        announcerLanguage: String = languages.firstOrNull() ?: "en",
    ): Registration {
        // publicUrl is sent as the control plane's streamUrl field.
        val body = buildJsonObject {
            put("licenceKey", licenceKey.trim())
            put("name", name)
            put("streamUrl", publicUrl.trim())
            put("announcerLanguage", announcerLanguage)
            putJsonArray("languages") { languages.forEach { add(it) } }
        }
        val o = call("POST", "/v1/stations", body, null)
        return Registration(
            str(o, "stationId"),
            str(o, "stationSecret"),
            o["maxListeners"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }

    /** Liveness ping; optionally refreshes the announcer language. */
    fun heartbeat(stationId: String, secret: String, announcerLanguage: String? = null) {
        // With no language given, the body is still sent, as an empty object.
        val body = buildJsonObject { if (announcerLanguage != null) put("announcerLanguage", announcerLanguage) }
        call("POST", "/v1/stations/$stationId/heartbeat", body, secret)
    }

    /** Issue one passcode for the station. */
    fun issuePasscode(stationId: String, secret: String, label: String = ""): IssuedPasscode {
        val body = buildJsonObject { put("label", label) }
        val o = call("POST", "/v1/stations/$stationId/passcodes", body, secret)
        return IssuedPasscode(
            str(o, "id"),
            str(o, "passcode"),
            o["used"]?.jsonPrimitive?.intOrNull ?: 0,
            o["max"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }

    /** Revoke one issued passcode. */
    fun revokePasscode(stationId: String, secret: String, passcodeId: String) {
        call("DELETE", "/v1/stations/$stationId/passcodes/$passcodeId", null, secret)
    }

    /**
     * A 2xx reply lacking a required field still fails, with status 200 and a message such as
     * "missing stationId".
     */
    private fun str(o: JsonObject, k: String): String =
        o[k]?.jsonPrimitive?.contentOrNull ?: throw ControlPlaneException(200, "missing $k")
}
