package com.zenvovan.fm.host

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Real network transport via the JDK (~zero deps).
 *
 *  Hard connect/read timeouts so a dead provider can't stall the caller.
 *  Credentials pass as headers and are never logged here.
 */
class JdkAiHttp(private val timeout: Duration = Duration.ofSeconds(25)) : AiHttp {
    /**
     * The connect timeout is fixed at 10 s. The per-request [timeout] (25 s by default) is applied
     * in send.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    private fun send(b: HttpRequest.Builder, headers: Map<String, String>): AiHttp.Resp {
        return try {
            var rb = b
            for ((k, v) in headers) rb = rb.header(k, v)
            val resp = client.send(rb.timeout(timeout).build(), HttpResponse.BodyHandlers.ofByteArray())
            // A null body becomes an empty array, so callers never see null.
            AiHttp.Resp(resp.statusCode(), resp.body() ?: ByteArray(0))
        } catch (e: Exception) {
            // Status 0 marks a transport failure or timeout. Only the exception's class name is
            // kept, not its message.
            AiHttp.Resp(0, ByteArray(0), e.javaClass.simpleName)
        }
    }

    override fun get(url: String, headers: Map<String, String>): AiHttp.Resp =
        send(HttpRequest.newBuilder(URI(url)).GET(), headers)

    override fun post(url: String, headers: Map<String, String>, json: String): AiHttp.Resp =
        send(HttpRequest.newBuilder(URI(url))
            .POST(HttpRequest.BodyPublishers.ofString(json)),
            headers + ("Content-Type" to "application/json"))
}
