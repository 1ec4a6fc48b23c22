package com.zenvovan.fm.host

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * In-app update check.
 *
 * [fetch] does ONE GET of the update manifest `latest.json`. The manifest
 * carries a plain notice (version/url/notes) for an "update available" banner;
 * the link is gated by scheme/host rules and the body by a size limit. Nothing
 * is installed. Best-effort: everything fails silent (no network / unexpected
 * body ⇒ null).
 */
object UpdateCheck {
    /** The update manifest location. */
    val DEFAULT_URL = serviceUrl("https://radio-updates.radiohost-workers.example/latest.json")
    /** Re-check interval: every 12 h. */
    const val PERIOD_MS = 12L * 60 * 60 * 1000L

    /** Trusted update-destination hosts. The notice `url` is shown as a link,
     *  so it is only accepted over HTTPS on one of these hosts. */
    private val ALLOWED_HOSTS = listOf("radiohost.example", "radiohost-workers.example", "radiohost-pages.example")

    /**
     * Accept the update URL only if it's `https` and its host is one of
     * [ALLOWED_HOSTS] (or a subdomain of one). Anything else → null, so the
     * banner shows no link rather than an off-domain one.
     */
    fun safeLink(url: String?): String? {
        val u = url?.trim() ?: return null
        val ok = runCatching {
            val uri = URI(u)
            // A relative or opaque URI has no host, so it is rejected.
            val host = uri.host?.lowercase() ?: return@runCatching false
            // Matching ".$it" rather than a bare suffix keeps hosts like "xradiohost.example" from
            // passing as a subdomain.
            uri.scheme == "https" &&
                ALLOWED_HOSTS.any { host == it || host.endsWith(".$it") }
        }.getOrDefault(false)
        return if (ok) u else null
    }

    @Serializable
    data class Latest(
        val version: String,
        val url: String? = null,
        val notes: String? = null,
        val notesUr: String? = null,
        val notesHi: String? = null,
    )

    /**
     * Extra manifest fields are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** A newer version, with its (localized) note and an optional safe link. */
    data class Notice(val version: String, val url: String?, val notes: String?)

    /**
     * Compare two `MAJOR.MINOR.PATCH[-preN]` versions.
     *
     * Versions order by (MAJOR, MINOR, PATCH, then the pre-release number),
     * with a final release above any pre-release of the same MAJOR.MINOR.PATCH.
     * Missing parts count as 0.
     */
    fun compare(a: String, b: String): Int {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            // Suffixes like "rc1.2" add extra numbers, so the lists may differ in length. A
            // missing entry counts as 0.
            val c = x.getOrElse(i) { 0L }.compareTo(y.getOrElse(i) { 0L })
            if (c != 0) return c
        }
        return 0
    }

    /**
     * The notice for [body] if it announces a version newer than [current],
     * else null. Gates only on `version`; the `notes` are display-only (capped
     * at 300 chars). [lang] picks `notesUr` / `notesHi` and falls back to the
     * default `notes` when that locale has no note.
     */
    fun evaluate(body: String, current: String = HOST_VERSION, lang: String = "en"): Notice? {
        return runCatching {
            val l = json.decodeFromString<Latest>(body)
            if (l.version.isBlank() || l.version.length > 40) return null
            // An equal version is not newer, so no notice is made.
            if (compare(l.version, current) <= 0) return null
            val notes = when (lang) {
                "ur" -> l.notesUr
                "hi" -> l.notesHi
                else -> null
            } ?: l.notes
            Notice(l.version.trim(), safeLink(l.url), notes?.take(300))
        }.getOrNull()
    }

    /** One GET to the manifest + [evaluate]; null on any failure (no network, bad
     *  JSON, non-200, oversized body). */
    fun fetch(
        url: String = DEFAULT_URL,
        lang: String = "en",
        client: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build(),
    ): Notice? = runCatching {
        val r = client.send(
            HttpRequest.newBuilder(URI(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "FmRadioHost/$HOST_VERSION")
                .GET()
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // With the default client, which does not follow redirects, a 3xx reply also yields null.
        // The size limit counts characters after the whole body has been read.
        if (r.statusCode() != 200 || r.body().length > 8000) null else evaluate(r.body(), lang = lang)
    }.getOrNull()

    // MAJOR, MINOR, PATCH (padded/truncated to three), followed by the numbers of
    // the pre-release suffix; a final release gets Long.MAX_VALUE so it sorts
    // above any pre-release of the same base version.
    private fun parts(v: String): List<Long> {
        // Accepts a leading "v", as in "v1.2.3".
        val t = v.trim().removePrefix("v")
        val main = t.substringBefore('-').split('.').map { it.toLongOrNull() ?: 0L }
        val pre = t.substringAfter('-', "")
        // A suffix with no digits, such as "-beta", counts as pre-release 0. A digit run too long
        // for Long throws here, and evaluate turns that into null.
        val post = if (pre.isEmpty()) listOf(Long.MAX_VALUE)
            else Regex("""\d+""").findAll(pre).map { it.value.toLong() }.toList().ifEmpty { listOf(0L) }
        // Pads or truncates the base to three numbers before appending the suffix, so "1.2" gives
        // [1, 2, 0, MAX] and "1.0.0-rc31" gives [1, 0, 0, 31], which makes the final release rank
        // higher.
        return (main + List(3 - main.size.coerceAtMost(3)) { 0L }).take(3) + post
    }
}
