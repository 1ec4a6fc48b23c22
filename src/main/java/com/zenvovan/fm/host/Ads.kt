/*
 * Chooses and serializes the ad rotation a host plays. Ads arrive either as plain strings or as
 * AdSpot records parsed from JSON or Firestore fields. Both paths trim, filter and cap items at
 * MAX before building a JSON object with ok, source and ads. Local entries must pass safeName and
 * exist as files in the given folder, and are then exposed through /v1/ads/file/ URLs, whose media
 * type contentType derives from the extension. resolve takes the reseller list when reseller
 * white-label is set, else the company list, else the super list, dropping spots not yet live or
 * targeted elsewhere.
 */
package com.zenvovan.fm.host

import java.io.File
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Ads. Cascade: reseller → company → superadmin → no ads.
 */
object Ads {
    /** Up to 24 ads in rotation (http(s) URL or local file). */
    const val MAX = 24
    /**
     * Pairs a source label ("reseller", "default" or "none") with the items accepted for it.
     */
    data class Pick(val source: String, val items: List<String>)
    /**
     * The base name allows only letters, digits, dots, underscores, spaces and hyphens, up to 120
     * characters, before a media extension; slashes are outside that set, so a matching name has
     * no path separator.
     */
    private val SAFE_VIDEO = Regex("^[A-Za-z0-9._ -]{1,120}\\.(mp4|webm|m4v|mkv|3gp)$", RegexOption.IGNORE_CASE)
    private val SAFE_AUDIO = Regex("^[A-Za-z0-9._ -]{1,120}\\.(mp3|m4a|wav|ogg|aac)$", RegexOption.IGNORE_CASE)

    /**
     * Adds checks the regexes alone miss: "a..mp4" matches SAFE_VIDEO but is rejected here, as is
     * ".x.mp4".
     */
    fun safeName(n: String): Boolean =
        (SAFE_VIDEO.matches(n) || SAFE_AUDIO.matches(n)) && !n.startsWith(".") && !n.contains("..")

    fun isUrl(e: String): Boolean =
        e.startsWith("https://", true) || e.startsWith("http://", true)

    /**
     * Cuts the query string before taking the extension, so "x.MP3?v=2" gives "mp3" and counts as
     * audio; every other extension, or none, is video.
     */
    fun kindOf(url: String): String {
        val ext = url.lowercase().substringBefore('?').substringAfterLast('.')
        return if (ext in setOf("mp3", "m4a", "wav", "ogg", "aac")) "audio" else "video"
    }

    fun folder(dir: File?): List<String> {
        if (dir == null) return emptyList()
        // listFiles yields null when dir cannot be listed, which is treated as an empty folder.
        val files = dir.listFiles { f -> f.isFile && safeName(f.name) } ?: return emptyList()
        // Sorting before the cap means the same 24 names are chosen on every call.
        return files.map { it.name }.sorted().take(MAX)
    }

    /**
     * The default list is tried only when no reseller entry survives pickOk.
     */
    fun pick(reseller: List<String>, default: List<String>, dir: File?): Pick {
        val r = pickOk(dir, reseller)
        if (r.isNotEmpty()) return Pick("reseller", r)
        val d = pickOk(dir, default)
        if (d.isNotEmpty()) return Pick("default", d)
        return Pick("none", emptyList())
    }

    /**
     * URLs pass without a check, while local names need a dir and an existing file there; distinct
     * runs after trim, so " a.mp4" and "a.mp4" collapse.
     */
    private fun pickOk(dir: File?, list: List<String>): List<String> =
        list.map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { isUrl(it) || (safeName(it) && dir != null && File(dir, it).isFile) }
            .distinct()
            .take(MAX)

    fun toJson(p: Pick) = buildJsonObject {
        put("ok", true)
        put("source", p.source)
        putJsonArray("ads") {
            p.items.forEach { item ->
                addJsonObject {
                    if (isUrl(item)) {
                        put("url", item)
                    } else {
                        // URLEncoder turns spaces into "+", which a path would not read as a
                        // space, so "my ad.mp4" becomes "my%20ad.mp4".
                        val enc = URLEncoder.encode(item, "UTF-8").replace("+", "%20")
                        put("url", "/v1/ads/file/$enc")
                        put("local", true)
                    }
                    // The id is the hex of String.hashCode, so the same item gets the same id on
                    // every call, though two different items can collide.
                    put("id", Integer.toHexString(item.hashCode()))
                    put("kind", kindOf(item))
                }
            }
        }
    }

    /**
     * Unlike toJson, this validates each spot itself, and take(MAX) runs before the skips, so
     * fewer than MAX ads can come out.
     */
    fun spotsToJson(source: String, spots: List<AdSpot>, dir: File?) = buildJsonObject {
        put("ok", true)
        put("source", source)
        putJsonArray("ads") {
            spots.take(MAX).forEach { s ->
                val item = s.url.trim()
                if (item.isEmpty()) return@forEach
                addJsonObject {
                    if (isUrl(item)) {
                        put("url", item)
                    } else if (safeName(item) && dir != null && File(dir, item).isFile) {
                        val enc = URLEncoder.encode(item, "UTF-8").replace("+", "%20")
                        put("url", "/v1/ads/file/$enc")
                        put("local", true)
                    } else {
                        // Spots that are neither a URL nor an existing safe local file are left
                        // out of the array.
                        return@forEach
                    }
                    // A spot's own id and kind win; blank values fall back to the hash and to the
                    // extension.
                    put("id", s.id.ifBlank { Integer.toHexString(item.hashCode()) })
                    put("kind", s.kind.ifBlank { kindOf(item) })
                    if (s.title.isNotBlank()) put("title", s.title)
                    // liveAt is emitted only when a positive schedule time is set.
                    if (s.liveAt > 0) put("liveAt", s.liveAt)
                }
            }
        }
    }

    /**
     * mp4, m4v and any unknown extension all map to video/mp4.
     */
    fun contentType(name: String): String =
        when (name.substringAfterLast('.').lowercase()) {
            "webm" -> "video/webm"
            "mkv" -> "video/x-matroska"
            "3gp" -> "video/3gpp"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "aac" -> "audio/mp4"
            else -> "video/mp4"
        }

    /** JSON array of ads; also accepts an object with `items` or `ads`. */
    fun parseSpots(el: JsonElement?): List<AdSpot> {
        // items takes precedence over ads; null or any other element type gives an empty list.
        val arr = when (el) {
            is JsonArray -> el
            is JsonObject -> el["items"]?.jsonArray
                ?: el["ads"]?.jsonArray
            else -> null
        } ?: return emptyList()
        val raw = arr.mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            // contentOrNull returns null for JSON null, so missing or null keys read as "".
            fun s(k: String) = o[k]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            // Both "5" and 5 parse, but a fractional value such as 1.5 becomes 0.
            fun l(k: String) = o[k]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
            val targets = o["targets"]?.jsonArray?.mapNotNull { t ->
                t.jsonPrimitive.contentOrNull?.trim()
            }?.filter { it.isNotEmpty() } ?: emptyList()
            // href stands in for url and name for title.
            AdSpot(
                id = s("id"),
                url = s("url").ifBlank { s("href") },
                kind = s("kind").ifBlank { kindOf(s("url").ifBlank { s("href") }) },
                title = s("title").ifBlank { s("name") },
                liveAt = l("liveAt"),
                targets = targets,
            )
        }
        return normalizeList(raw)
    }

    /** Normalizes ads: default id, trimmed url and title, audio/video kind, at most 24. */
    fun normalizeList(raw: List<AdSpot>): List<AdSpot> {
        // Default ids use the position in raw before blank URLs are filtered, so dropping the
        // second item leaves "ad-1" and "ad-3".
        return raw.mapIndexed { i, a ->
            val id = a.id.ifBlank { "ad-${i + 1}" }
            val url = a.url.trim().take(500)
            // Anything other than "audio", in any case, becomes video.
            val kind = if (a.kind.lowercase() == "audio") "audio" else "video"
            val title = a.title.trim().take(80)
            val targets = a.targets.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(100)
            a.copy(id = id, url = url, kind = kind, title = title, targets = targets)
        }.filter { it.url.isNotEmpty() }.take(MAX)
    }

    /** Firestore field: `stringValue` holding JSON, or `arrayValue` of `mapValue`. */
    fun parseFirestoreField(field: JsonElement?): List<AdSpot> {
        // A non-object field is read as plain ads JSON.
        val o = field as? JsonObject ?: return parseSpots(field)
        // stringValue takes precedence; unparsable JSON gives null and so an empty list.
        o["stringValue"]?.jsonPrimitive?.contentOrNull?.let { raw ->
            return parseSpots(runCatching { Json.parseToJsonElement(raw) }.getOrNull())
        }
        val arr = o["arrayValue"]?.jsonObject?.get("values")?.jsonArray ?: return parseSpots(field)
        val raw = arr.mapNotNull { el ->
            val fields = el.jsonObject["mapValue"]?.jsonObject?.get("fields")?.jsonObject
                ?: return@mapNotNull null
            fun s(k: String) = fields[k]?.jsonObject?.get("stringValue")?.jsonPrimitive?.contentOrNull.orEmpty()
            // Firestore sends integerValue as a string; doubleValue is truncated toward zero.
            fun l(k: String) = fields[k]?.jsonObject?.let {
                it["integerValue"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
                    ?: it["doubleValue"]?.jsonPrimitive?.doubleOrNull?.toLong()
            } ?: 0L
            val targets = fields["targets"]?.jsonObject?.get("arrayValue")?.jsonObject?.get("values")
                ?.jsonArray?.mapNotNull { tj ->
                    tj.jsonObject["stringValue"]?.jsonPrimitive?.contentOrNull?.trim()
                }?.filter { it.isNotEmpty() } ?: emptyList()
            AdSpot(
                id = s("id"),
                url = s("url"),
                kind = s("kind").ifBlank { kindOf(s("url")) },
                title = s("title"),
                liveAt = l("liveAt"),
                targets = targets,
            )
        }
        return normalizeList(raw)
    }

    /**
     * Keeps spots with a URL whose liveAt is unset or reached: liveAt 1000 at nowMs 999 is
     * dropped, and at 1000 it is kept.
     */
    private fun resolveLive(
        nowMs: Long,
        targetId: String?,
        hostId: String?,
        list: List<AdSpot>,
    ): List<AdSpot> =
        list.filter { it.url.isNotBlank() && (it.liveAt <= 0L || it.liveAt <= nowMs) }
            .filter { spot ->
                // No targets: valid for everyone; otherwise it must list the target or the host
                val t = spot.targets.map { it.trim() }.filter { it.isNotEmpty() }
                // A null targetId or hostId can never match, so targeted spots then pass only
                // through the other id.
                t.isEmpty() || (targetId != null && t.contains(targetId)) || (hostId != null && t.contains(hostId))
            }
            .take(MAX)

    /** White-label cascade: reseller > company > superadmin. */
    fun resolve(
        resellerWhiteLabel: Boolean,
        resellerAds: List<AdSpot>,
        companyWhiteLabel: Boolean,
        companyAds: List<AdSpot>,
        superAds: List<AdSpot>,
        nowMs: Long = System.currentTimeMillis(),
        targetId: String? = null,
        hostId: String? = null,
    ): Pair<String, List<AdSpot>> {
        // A white-label tier returns even when its filtered list is empty, with no fallback to
        // lower tiers.
        if (resellerWhiteLabel) {
            return "reseller" to resolveLive(nowMs, targetId, hostId, resellerAds)
        }
        if (companyWhiteLabel) {
            return "company" to resolveLive(nowMs, targetId, hostId, companyAds)
        }
        // Only the super tier falls back to "none" when nothing survives.
        val sys = resolveLive(nowMs, targetId, hostId, superAds)
        if (sys.isNotEmpty()) return "super" to sys
        return "none" to emptyList()
    }
}
