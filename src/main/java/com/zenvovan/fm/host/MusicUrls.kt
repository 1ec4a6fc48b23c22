/*
 * Screens user-supplied music links and derives display text from them. check trims the text,
 * rejects bad length or characters, parses it with java.net.URI, then requires http(s), no user
 * info, a host outside blockedHosts and a last path segment whose extension is not in blockedExt.
 * It returns the trimmed string unchanged. label and publicError build short strings for display
 * without echoing the full link.
 */
package com.zenvovan.fm.host

import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException

/** Validates a music URL before the host ever fetches it. Common page/stream
 *  hosts and non-audio extensions are refused with a clear message rather than
 *  failing opaquely in the decoder. This is a soft UX filter only. */
object MusicUrls {
    const val MAX_TRACKS = 50
    const val SUPPORTED = "WAV PCM 16-bit (mono or stereo, up to 96 kHz) and MP3 (MPEG audio, mono or stereo, ID3 OK), over http or https"
    const val NOT_SUPPORTED = "Web pages, YouTube, Spotify, SoundCloud, video, HLS (.m3u8), AAC/M4A, OGG, FLAC, Opus, WMA, Icecast metadata streams, and links with a username or password"

    private val blockedHosts = listOf(
        "youtube.com", "youtu.be", "spotify.com", "soundcloud.com", "vimeo.com",
        "tiktok.com", "instagram.com", "facebook.com", "dailymotion.com", "twitch.tv",
    )
    private val blockedExt = setOf(
        "html", "htm", "php", "asp", "aspx",
        "m3u", "m3u8", "pls", "mpd",
        "mp4", "m4v", "webm", "mkv", "mov", "avi", "ts",
        "ogg", "oga", "opus", "flac", "aac", "m4a", "wma", "aiff", "aif", "caf",
        "jpg", "jpeg", "png", "gif", "webp", "svg", "pdf", "json", "xml", "txt", "zip",
    )

    fun check(raw: String): String {
        val url = raw.trim()
        if (url.isEmpty() || url.length > 2000) throw MusicUrlException("Link is empty or too long")
        if (url.any { it.isISOControl() || it == ' ' || it == '\\' }) throw MusicUrlException("Not a valid http(s) link")
        val uri = try { URI(url) } catch (e: Exception) { throw MusicUrlException("Not a valid http(s) link") }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") throw MusicUrlException("Only http and https links work")
        if (!uri.rawUserInfo.isNullOrEmpty()) throw MusicUrlException("Remove the username and password from the link")
        val host = uri.host?.lowercase(Locale.ROOT) ?: throw MusicUrlException("Link has no host")
        // The leading dot limits suffix matches to subdomains: "m.youtube.com" is blocked,
        // "notyoutube.com" is not.
        if (blockedHosts.any { host == it || host.endsWith(".$it") })
            throw MusicUrlException("Page and video links are not supported. Use a direct WAV or MP3 file link")
        val name = (uri.path ?: "").substringAfterLast('/')
        // Only the final path segment counts, and uri.path excludes the query: "/a/Song.MP3?x=1"
        // gives "mp3". A name without a dot gives "", which is not blocked.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext in blockedExt)
            throw MusicUrlException(".$ext links are not supported. Use a direct WAV or MP3 file link")
        // The trimmed input is returned, not a normalized form of the URI.
        return url
    }

    /** Display name from a URL (host + path tail). Never contains the query string. */
    fun label(url: String): String = try {
        val u = URI(url)
        val file = u.rawPath?.substringAfterLast('/')?.substringBefore('?')?.take(48)?.ifBlank { null }
        (u.host ?: "track") + (if (file.isNullOrEmpty()) "" else "/" + file) + (if (u.rawQuery.isNullOrEmpty()) "" else " (signed)")
    } catch (e: Throwable) { "track" }

    /** Short, URL-free message for logs/UI — never echoes the link (it may carry
     *  signed-URL tokens). */
    fun publicError(e: Throwable): String = when (e) {
        is MusicUrlException -> (e.message ?: "unsupported link").let { if (it.contains("://") || it.contains('@')) "unsupported link" else it.take(160) }
        is SocketTimeoutException -> "timed out"
        is UnknownHostException -> "host not found"
        is SSLException -> "TLS error"
        else -> "unreachable or not a WAV/MP3 file"
    }
}
