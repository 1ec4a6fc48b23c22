/*
 * Sends an ID token to the provisioning worker's claim endpoint and turns the JSON reply into a
 * ProvisionClaimResult. claim builds the POST, sends it, parses the body leniently, then checks
 * the status before reading fields. Transport failures, non-2xx replies and missing required
 * fields all raise ControlPlaneException.
 */
package com.zenvovan.fm.host

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Real [ProvisionWorkerClient]: POSTs the ID token to the provisioning worker's `/v1/host/claim`
 * and maps the reply into a [ProvisionClaimResult].
 *
 * ```
 * POST /v1/host/claim   Authorization: Bearer <ID token>
 *  → { hostname, tunnelName, tunnelUuid, credentialsJson, webhookToken, tokenEpoch }
 * ```
 */
class HttpProvisionWorkerClient(
    private val baseUrl: String = serviceUrl("https://provision.example"),
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) : ProvisionWorkerClient {

    override fun claim(idToken: String): ProvisionClaimResult {
        val req = HttpRequest.newBuilder(URI("${baseUrl.trimEnd('/')}/v1/host/claim"))
            .timeout(Duration.ofSeconds(20))
            .header("content-type", "application/json")
            .header("authorization", "Bearer $idToken")
            .POST(HttpRequest.BodyPublishers.ofString("{}"))
            .build()
        val r = try {
            http.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            // Status 0 marks a failure with no HTTP reply at all; only the exception's class name
            // reaches the message.
            throw ControlPlaneException(0, "provisioning worker unreachable: ${e.javaClass.simpleName}")
        }
        // A body that is empty or not a JSON object becomes an empty object, so the refusal
        // message below can still be built.
        val o = runCatching { Json.parseToJsonElement(r.body()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        // The message uses the reply's "error" string if present, else e.g. "HTTP 503".
        if (r.statusCode() !in 200..299) throw ControlPlaneException(r.statusCode(), "provisioning claim refused: " + (o["error"]?.jsonPrimitive?.contentOrNull ?: "HTTP ${r.statusCode()}"))
        val creds = o["credentialsJson"]?.jsonObject
            ?: throw ControlPlaneException(0, "provisioning claim reply missing credentialsJson")
        // An absent, null or blank value fails with the key's name in the message.
        fun need(k: String): String = o[k]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw ControlPlaneException(0, "provisioning claim reply missing $k")
        // tokenEpoch falls back to 1 when absent or not an integer.
        return ProvisionClaimResult(
            hostname = need("hostname"),
            tunnelName = need("tunnelName"),
            tunnelUuid = need("tunnelUuid"),
            credentialsJson = creds.toString(), // the credentials-file JSON object, re-serialized
            webhookToken = need("webhookToken"),
            tokenEpoch = o["tokenEpoch"]?.jsonPrimitive?.intOrNull ?: 1,
        )
    }
}
