/*
 * Opens a direct audio link over HTTP and turns it into a decoding TrackSource. open follows
 * redirects itself for up to five attempts, passing every URL through MusicUrls.check and refusing
 * any URL it has already visited. On a 200 response it rejects ICY streams and unwanted content
 * types, reads the first bytes to choose WavDecoder or Mp3Decoder, and returns a wrapper whose
 * close also disconnects. The current connection is kept in a volatile field so cancel can
 * disconnect it from another thread. Every failure reaches the caller as a MusicUrlException.
 */
package com.zenvovan.fm.host

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * TrackOpener that streams a direct WAV/MP3 link over HTTP.
 *
 * Returns ONLY a reader: a header sniff decides the codec (WavDecoder /
 * Mp3Decoder). Redirects are followed by hand, re-checking every hop with
 * [MusicUrls.check].
 */
class HttpTrackOpener(
    private val connectTimeoutMs: Int = 8_000,
    private val readTimeoutMs: Int = 15_000,
) : TrackOpener {

    /**
     * Holds the connection of the latest hop. open does not clear it after returning, so cancel
     * still disconnects the connection behind the returned source.
     */
    @Volatile private var active: HttpURLConnection? = null

    override fun cancel() {
        runCatching { active?.disconnect() }
    }

    override fun open(url: String): TrackSource {
        var current = url
        val seen = HashSet<String>()
        // Each attempt returns, throws, or follows exactly one redirect. A chain of five redirects
        // therefore uses up all five attempts and ends at the "too many redirects" throw.
        repeat(MAX_REDIRECTS) {
            val safe = MusicUrls.check(current)
            // The key is the checked URL, so a chain A -> B -> A fails on its third hop.
            if (!seen.add(safe)) throw MusicUrlException("redirect loop")
            val conn = runCatching { URI(safe).toURL().openConnection() }.getOrNull() as? HttpURLConnection
                ?: throw MusicUrlException("Only http and https links work")
            active = conn
            // Turning off automatic redirects sends every Location back through MusicUrls.check on
            // the next attempt.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "ALROZOFMHost/1.0")
            conn.setRequestProperty("Accept", "audio/wav, audio/mpeg, application/octet-stream")
            conn.setRequestProperty("Icy-MetaData", "0")
            try {
                when (val code = conn.responseCode) {
                    in 301..303, 307, 308 -> {
                        // All five redirect codes are handled the same way. A redirect without a
                        // Location header is an error rather than being treated as the final
                        // response.
                        val loc = conn.getHeaderField("Location") ?: throw MusicUrlException("bad redirect")
                        conn.disconnect()
                        // Resolve relative redirects against the current URL.
                        current = runCatching { URI(safe).resolve(loc).toString() }
                            .getOrElse { throw MusicUrlException("bad redirect") }
                    }
                    200 -> {
                        // The response carries icy-metaint whenever the server would mix metadata
                        // blocks into the audio bytes.
                        if (conn.getHeaderField("icy-metaint") != null) {
                            // The server would interleave ICY metadata into the body.
                            throw MusicUrlException("Icecast streams are not supported. Use a direct WAV or MP3 file link")
                        }
                        val type = conn.contentType?.substringBefore(';')?.trim()?.lowercase()
                        rejectType(type)
                        // mark(64) lets reset rewind the 16-byte peek, so the decoder reads the
                        // body from byte 0. A single read may return fewer than 16 bytes, so n
                        // records how many are valid.
                        val capped = BufferedInputStream(conn.inputStream, 64 * 1024)
                        capped.mark(64)
                        val head = ByteArray(16)
                        val n = capped.read(head)
                        // read returns -1 for an empty body, and that case is caught here.
                        if (n <= 0) throw MusicUrlException("empty file")
                        capped.reset()
                        val source: TrackSource = when (sniff(head, n, type)) {
                            AudioKind.WAV -> WavDecoder(capped)
                            AudioKind.MP3 -> Mp3Decoder(capped)
                        }
                        // Each close step is wrapped on its own, so a decoder whose close throws
                        // still leaves the connection disconnected.
                        return object : TrackSource {
                            override fun read(buf: ByteArray, off: Int, len: Int) = source.read(buf, off, len)
                            override fun close() {
                                runCatching { source.close() }
                                runCatching { conn.disconnect() }
                            }
                        }
                    }
                    404 -> throw MusicUrlException("not found")
                    else -> throw MusicUrlException("HTTP $code")
                }
            } catch (e: MusicUrlException) {
                conn.disconnect()
                throw e
            } catch (e: Exception) {
                conn.disconnect()
                throw MusicUrlException(MusicUrls.publicError(e))
            }
        }
        throw MusicUrlException("too many redirects")
    }

    /**
     * A missing Content-Type returns at once, and types that match no branch, such as
     * application/octet-stream, also pass. In both cases sniff makes the decision.
     */
    private fun rejectType(type: String?) {
        if (type == null) return
        when {
            type.startsWith("video/") ->
                throw MusicUrlException("Video links are not supported. Use a direct WAV or MP3 file link")
            type.startsWith("text/") || type.contains("html") || type == "application/json" || type == "application/xml" ->
                throw MusicUrlException("Web pages are not supported. Use a direct WAV or MP3 file link")
            type.startsWith("image/") ->
                throw MusicUrlException("Image links are not supported. Use a direct WAV or MP3 file link")
            type.startsWith("audio/") &&
                type != "audio/wav" && type != "audio/wave" && type != "audio/x-wav" &&
                type != "audio/mpeg" && type != "audio/mp3" && type != "audio/mpeg3" &&
                type != "audio/x-mpeg" && type != "audio/x-mp3" &&
                type != "application/octet-stream" && type != "binary/octet-stream" &&
                type != "audio/binary" ->
                throw MusicUrlException("That audio type is not supported. Use a direct WAV or MP3 file link")
        }
    }

    private enum class AudioKind { WAV, MP3 }

    /**
     * Magic bytes win over the declared type. ascii returns an empty string when fewer than
     * off+len bytes were read, so a short header never matches a tag. For example, with n=6,
     * ascii(4, 4) needs 8 bytes and returns "".
     */
    private fun sniff(head: ByteArray, n: Int, type: String?): AudioKind {
        fun ascii(off: Int, len: Int) = if (n >= off + len) String(head, off, len, Charsets.ISO_8859_1) else ""
        when {
            // Reject the formats we know we can't play with a clear message
            // rather than a generic "not a direct link".
            ascii(0, 4) == "OggS" ->
                throw MusicUrlException("OGG is not supported. Use a direct WAV or MP3 file link")
            ascii(0, 4) == "fLaC" ->
                throw MusicUrlException("FLAC is not supported. Use a direct WAV or MP3 file link")
            // "ftyp" at offset 4 marks the ISO media container used by MP4 and M4A.
            ascii(4, 4) == "ftyp" ->
                throw MusicUrlException("MP4/M4A and video files are not supported. Use a direct WAV or MP3 file link")
            // RIFF...WAVE is a WAV; any other RIFF subtype is refused.
            ascii(0, 4) == "RIFF" && ascii(8, 4) == "WAVE" -> return AudioKind.WAV
            ascii(0, 4) == "RIFF" ->
                throw MusicUrlException("That RIFF file is not a WAV. Use a direct WAV or MP3 file link")
            n >= 3 && head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() && head[2] == '3'.code.toByte() -> return AudioKind.MP3
            // This is an MPEG frame sync: 0xFF followed by a byte with its top three bits set. For
            // example, FF FB matches because 0xFB and 0xE0 gives 0xE0.
            n >= 2 && (head[0].toInt() and 0xFF) == 0xFF && (head[1].toInt() and 0xE0) == 0xE0 -> return AudioKind.MP3
        }
        // An HTML page / JSON body starting after optional whitespace:
        // refuse with a public message.
        val firstNonWs = (0 until n).firstOrNull { head[it] != ' '.code.toByte() && head[it] != '\n'.code.toByte() && head[it] != '\r'.code.toByte() && head[it] != '\t'.code.toByte() }
        // Only whitespace inside the n peeked bytes is skipped. An all-whitespace head leaves
        // firstNonWs null and moves on to the type fallback.
        if (firstNonWs != null && (head[firstNonWs] == '<'.code.toByte() || head[firstNonWs] == '{'.code.toByte()))
            throw MusicUrlException("Web pages are not supported. Use a direct WAV or MP3 file link")
        // Fall back to the declared type.
        when (type) {
            "audio/wav", "audio/wave", "audio/x-wav" -> return AudioKind.WAV
            "audio/mpeg", "audio/mp3", "audio/mpeg3", "audio/x-mpeg", "audio/x-mp3" -> return AudioKind.MP3
        }
        // This is reached when no signature matched and the declared type is null or is not a WAV
        // or MP3 alias, such as application/octet-stream.
        throw MusicUrlException("Not a direct WAV or MP3 file")
    }

    private companion object {
        const val MAX_REDIRECTS = 5
    }
}
