package com.zenvovan.fm.host

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The Firebase **web** config, read live from the portal's `/__/firebase/init.json`.
 */
data class FirebaseWebConfig(val apiKey: String, val projectId: String) {
  companion object {
    val INIT_URL = serviceUrl("https://portal.example/__/firebase/init.json")

    /** Fallback URL, tried when [INIT_URL] fails. */
    val INIT_URL_FALLBACK = serviceUrl("https://hosting.example/__/firebase/init.json")

    /** Parse `{apiKey, projectId, …}`. Throws [ControlPlaneException] when the body is not JSON or has no usable key. */
    fun parse(body: String): FirebaseWebConfig {
      // Parse failures and bodies that are JSON but not an object, such as an array, both end up
      // here. Status 0 means no HTTP status applies.
      val o = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        ?: throw ControlPlaneException(0, "portal config is not JSON")
      // A blank apiKey counts as missing, while projectId is optional.
      val key = o["apiKey"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        ?: throw ControlPlaneException(0, "portal config has no apiKey")
      // A missing projectId falls back to a fixed id instead of failing.
      return FirebaseWebConfig(key, o["projectId"]?.jsonPrimitive?.contentOrNull ?: "example-project")
    }

    /**
     * Fetch the live config. For [INIT_URL] the fallback URL is tried next; if both fail, the first
     * failure is thrown.
     */
    fun fetch(url: String = INIT_URL): FirebaseWebConfig =
      if (url != INIT_URL) {
        // Only the default URL gets the fallback; any other URL fails on its own.
        fetchOne(url)
      } else {
        try {
          fetchOne(INIT_URL)
        } catch (e: ControlPlaneException) {
          try {
            fetchOne(INIT_URL_FALLBACK)
          } catch (_: ControlPlaneException) {
            // The fallback's own failure is discarded, so the caller sees the primary URL's error.
            throw e
          }
        }
      }

    private fun fetchOne(url: String): FirebaseWebConfig {
      val response =
        try {
          HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
            .send(
              HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(8)).GET().build(),
              HttpResponse.BodyHandlers.ofString(),
            )
        } catch (e: Exception) {
          // Any send failure, such as a timeout, a DNS error or an interrupt, becomes status 0 and
          // keeps only the exception's class name.
          throw ControlPlaneException(
            0,
            "cannot reach the portal (${e.javaClass.simpleName}); check the internet",
          )
        }
      // Any status other than exactly 200, including other 2xx codes, is an error carrying that
      // status.
      if (response.statusCode() != 200) {
        throw ControlPlaneException(response.statusCode(), "portal config HTTP ${response.statusCode()}")
      }
      return parse(response.body())
    }
  }
}
