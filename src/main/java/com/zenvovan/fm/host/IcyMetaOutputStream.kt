package com.zenvovan.fm.host

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Injects ICY in-band metadata into the stream, for listeners that
 * negotiated it with `Icy-MetaData: 1`.
 *
 * Framing: every [metaInt] audio bytes, one length byte + 16-byte blocks
 * (0 = no change) carrying `StreamTitle='...';`.
 */
class IcyMetaOutputStream(
    out: OutputStream,
    private val metaInt: Int = DEFAULT_INTERVAL,
    private val title: () -> String,
) : FilterOutputStream(out) {

    /**
     * Audio bytes still to write before the next metadata block. metaInt must be positive, or the
     * chunk stays 0 and the write loop never advances.
     */
    private var left = metaInt
    private var lastSent: String? = null

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
        var pos = off
        var remaining = len
        while (remaining > 0) {
            // A chunk never crosses a boundary, so metadata lands after exactly metaInt audio
            // bytes, even across separate write calls.
            val chunk = minOf(remaining, left)
            out.write(b, pos, chunk)
            pos += chunk
            remaining -= chunk
            left -= chunk
            if (left == 0) {
                writeMeta()
                left = metaInt
            }
        }
    }

    private fun writeMeta() {
        // A throwing title supplier sends an empty title.
        val t = runCatching { title() }.getOrDefault("")
        // lastSent starts as null, so the first boundary always sends a block, even for "".
        if (t == lastSent) {
            out.write(0) // unchanged: one zero length byte, no block
        } else {
            out.write(block(t))
            lastSent = t
        }
    }

    companion object {
        const val DEFAULT_INTERVAL = 16000

        /** Did the client offer to receive metadata? */
        fun wanted(requestHeader: String?): Boolean = requestHeader?.trim() == "1"

        /**
         * Build the metadata block for [title]: `[len][StreamTitle='...';\0..]`
         * where len is the payload in 16-byte units. Caps the payload at
         * 4080 bytes (oversized titles degrade to a shorter one rather than
         * corrupting framing). Quotes/control chars are sanitized — they
         * would terminate or corrupt the tag.
         */
        fun block(title: String): ByteArray {
            // Control chars and single quotes become spaces.
            var t = title.replace(Regex("[\\u0000-\\u001f']"), " ").trim()
            var payload = "StreamTitle='$t';".toByteArray(Charsets.UTF_8)
            // 4080 is 255 × 16, the most one length byte can express. The title is trimmed eight
            // chars at a time, and a char can take several UTF-8 bytes.
            while (payload.size > 4080 && t.isNotEmpty()) {
                t = t.dropLast(8)
                payload = "StreamTitle='$t';".toByteArray(Charsets.UTF_8)
            }
            // A 30-byte payload gives 2 units: 1 length byte, 30 bytes of payload and 2 zero pads,
            // 33 bytes in total.
            val units = (payload.size + 15) / 16
            return byteArrayOf(units.toByte()) + payload + ByteArray(units * 16 - payload.size)
        }
    }
}
