/*
 * STAND-IN, NOT THE REAL SERVICES. One small HTTP server on 127.0.0.1 that stands in, for local
 * runs and tests, for the outside services FM Radio Host calls: the portal's Firebase web config,
 * Firebase sign-in and token refresh, Firestore's REST API, the provisioning worker, the older
 * control plane, the address relay (ntfy), the update feed, and the AI providers (OpenAI, Gemini,
 * ElevenLabs). It answers only the calls the program makes, from the data in a plain JSON file
 * (stubs/services.json), keeping everything in memory. Speech is made with espeak-ng (+ ffmpeg).
 * Point the program at it with ARZ_SERVICES=http://127.0.0.1:PORT (see README, "Stand-ins").
 */
package com.zenvovan.fm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The running stand-in: [port], [base] (`http://127.0.0.1:PORT`), [close]. */
class StubServices private constructor(private val data: JsonObject) : AutoCloseable {
    private lateinit var server: HttpServer
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-services").apply { isDaemon = true } }
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    private val lock = Any()
    private val rnd = SecureRandom()
    private val apiKey = data.s("firebase", "apiKey") ?: "stub-api-key"
    private val projectId = data.s("firebase", "projectId") ?: "stub-project"
    private val tokenSeconds = data["idTokenSeconds"]?.jsonPrimitive?.longOrNull ?: 3600L

    private data class User(val email: String, val password: String, val uid: String, val disabled: Boolean)
    private val users = data.arr("users").map { it.jsonObject }.map { u ->
        User(u.s("email")!!, u.s("password") ?: "", u.s("uid")!!, u["disabled"]?.jsonPrimitive?.booleanOrNull == true)
    }
    private val refreshTokens = HashMap<String, String>().apply {   // refresh token -> uid
        data.arr("users").forEach { u -> u.jsonObject.arr("refreshTokens").forEach { put(it.jsonPrimitive.content, u.jsonObject.s("uid")!!) } }
    }
    private val expiredTokens = data.arr("expiredRefreshTokens").map { it.jsonPrimitive.content }.toSet()
    private val idTokens = HashMap<String, Pair<String, Long>>()    // id token -> (uid, expires ms)

    private data class Doc(val fields: JsonObject, val created: Instant, val updated: Instant)
    private val docs = HashMap<String, Doc>()                        // "collection/id" -> doc

    private val slots = data.arr("provisionSlots").map { it.jsonObject }
    private val claims = HashMap<String, JsonObject>()               // uid -> the claim reply it got

    private class Station(val secret: String, val max: Int, val passcodes: MutableMap<String, String>)
    private val stations = HashMap<String, Station>()
    private val relay = HashMap<String, MutableList<JsonObject>>()   // ntfy topic -> messages

    private val ai = data["ai"]?.jsonObject ?: JsonObject(emptyMap())

    init {
        val now = Instant.now()
        data["documents"]?.jsonObject?.forEach { (path, v) -> docs[path] = Doc(fields(v.jsonObject), now, now) }
        // passcodes are listed by their plain code; Firestore keys them by sha256 of the trimmed, upper-cased code
        data.arr("passcodes").forEach { p ->
            val o = p.jsonObject
            docs["passcodes/" + sha256(o.s("code")!!.trim().uppercase())] = Doc(fields(JsonObject(o - "code")), now, now)
        }
        data.arr("stations").forEach { s ->
            val o = s.jsonObject
            stations[o.s("stationId")!!] = Station(o.s("stationSecret")!!, o["maxListeners"]?.jsonPrimitive?.intOrNull ?: 0,
                (o["passcodes"]?.jsonObject ?: JsonObject(emptyMap())).mapValues { it.value.jsonPrimitive.content }.toMutableMap())
        }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    // ------------------------------------------------------------------ http plumbing

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")
    private fun json(code: Int, o: JsonElement) = Reply(code, o.toString().toByteArray())
    private fun ok(o: JsonElement) = json(200, o)

    private fun handle(x: HttpExchange) {
        val r = try {
            route(x.requestMethod, x.requestURI.rawPath, query(x.requestURI.rawQuery), x.requestHeaders, x.requestBody.readBytes())
        } catch (e: Exception) {
            json(400, buildJsonObject { put("error", "bad request: ${e.message}") })
        }
        x.responseHeaders.add("content-type", r.type)
        x.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) x.responseBody.use { it.write(r.body) }
        x.close()
    }

    private fun query(q: String?): Map<String, String> = q.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun route(m: String, path: String, q: Map<String, String>, h: com.sun.net.httpserver.Headers, body: ByteArray): Reply {
        val text = String(body, Charsets.UTF_8)
        fun bodyJson() = Json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject
        val bearer = h.getFirst("authorization")?.removePrefix("Bearer ")?.trim()
        val docsPrefix = "/v1/projects/$projectId/databases/(default)/documents"
        return synchronized(lock) {
            when {
                // The config here holds only apiKey, projectId and an authDomain fixed to
                // 127.0.0.1. The hosted Firebase init.json gives the project's own auth domain and
                // adds keys such as appId and storageBucket.
                path == "/__/firebase/init.json" && m == "GET" ->
                    ok(buildJsonObject { put("apiKey", apiKey); put("projectId", projectId); put("authDomain", "127.0.0.1") })
                path == "/v1/accounts:signInWithPassword" && m == "POST" -> signIn(q["key"], bodyJson())
                path == "/v1/token" && m == "POST" -> refresh(q["key"], query(text))
                path.startsWith("/v1/projects/") -> {
                    if (!path.startsWith(docsPrefix)) fsError(404, "NOT_FOUND", "Project not found")
                    else firestore(m, path.removePrefix(docsPrefix).trimStart('/'), bearer, text)
                }
                path == "/v1/host/claim" && m == "POST" -> claim(bearer)
                path == "/v1/stations" && m == "POST" -> register()
                path.startsWith("/v1/stations/") -> station(m, path.removePrefix("/v1/stations/").split('/'), bearer, bodyJson())
                path == "/v1/passcode/check" && m == "POST" -> passcodeCheck(bodyJson())
                path == "/latest.json" && m == "GET" ->
                    data["update"]?.let { ok(it) } ?: json(404, buildJsonObject { put("error", "no update feed") })
                path == "/v1/models" && m == "GET" -> openAiModels(bearer)
                path == "/v1/audio/speech" && m == "POST" -> openAiSpeech(bearer, bodyJson())
                path == "/v1beta/models" && m == "GET" -> geminiModels(h.getFirst("x-goog-api-key") ?: q["key"])
                path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") && m == "POST" ->
                    geminiGenerate(h.getFirst("x-goog-api-key") ?: q["key"], path.removePrefix("/v1beta/models/").removeSuffix(":generateContent"), bodyJson())
                path == "/v1/voices" && m == "GET" -> elevenVoices(h.getFirst("xi-api-key"))
                path.startsWith("/v1/text-to-speech/") && m == "POST" ->
                    elevenSpeech(h.getFirst("xi-api-key"), URLDecoder.decode(path.removePrefix("/v1/text-to-speech/"), "UTF-8"), q, bodyJson())
                TOPIC.matches(path.trim('/').removeSuffix("/json")) -> relay(m, path.trim('/'), text)
                else -> json(404, buildJsonObject { put("error", "no stand-in for $m $path") })
            }
        }
    }

    // ------------------------------------------------------------------ Firebase Auth

    private fun authError(code: Int, msg: String) = json(code, buildJsonObject {
        putJsonObject("error") { put("code", code); put("message", msg); put("status", "INVALID_ARGUMENT") }
    })

    /**
     * Tokens here are random opaque strings kept only in this server's memory. Firebase Auth
     * issues signed JWT ID tokens that carry the uid and expiry as readable claims, so these
     * tokens cannot be parsed as JWTs.
     */
    private fun newToken() = ByteArray(24).also(rnd::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun issueId(uid: String): String =
        newToken().also { idTokens[it] = uid to System.currentTimeMillis() + tokenSeconds * 1000 }

    private fun uidOf(idToken: String?): String? =
        idTokens[idToken ?: return null]?.takeIf { it.second > System.currentTimeMillis() }?.first

    private fun signIn(key: String?, b: JsonObject): Reply {
        if (key != apiKey) return authError(400, "API key not valid. Please pass a valid API key.")
        val email = b.s("email").orEmpty()
        val password = b.s("password").orEmpty()
        if (!email.contains('@')) return authError(400, "INVALID_EMAIL")
        if (password.isEmpty()) return authError(400, "MISSING_PASSWORD")
        val u = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
        if (u == null || u.password != password) return authError(400, "INVALID_LOGIN_CREDENTIALS")
        if (u.disabled) return authError(400, "USER_DISABLED")
        val rt = newToken().also { refreshTokens[it] = u.uid }
        return ok(buildJsonObject {
            put("kind", "identitytoolkit#VerifyPasswordResponse"); put("localId", u.uid); put("email", u.email)
            put("idToken", issueId(u.uid)); put("registered", true); put("refreshToken", rt); put("expiresIn", "$tokenSeconds")
        })
    }

    private fun refresh(key: String?, form: Map<String, String>): Reply {
        if (key != apiKey) return authError(400, "API key not valid. Please pass a valid API key.")
        if (form["grant_type"] != "refresh_token") return authError(400, "INVALID_GRANT_TYPE")
        val rt = form["refresh_token"].orEmpty()
        if (rt.isEmpty()) return authError(400, "MISSING_REFRESH_TOKEN")
        if (rt in expiredTokens) return authError(400, "TOKEN_EXPIRED")
        val uid = refreshTokens[rt] ?: return authError(400, "INVALID_REFRESH_TOKEN")
        val u = users.firstOrNull { it.uid == uid } ?: return authError(400, "USER_NOT_FOUND")
        if (u.disabled) return authError(400, "USER_DISABLED")
        val id = issueId(uid)
        return ok(buildJsonObject {
            put("access_token", id); put("id_token", id); put("expires_in", "$tokenSeconds"); put("token_type", "Bearer")
            put("refresh_token", rt); put("user_id", uid); put("project_id", projectId)
        })
    }

    // ------------------------------------------------------------------ Firestore

    private fun fsError(code: Int, status: String, msg: String) = json(code, buildJsonObject {
        putJsonObject("error") { put("code", code); put("message", msg); put("status", status) }
    })

    private fun name(path: String) = "projects/$projectId/databases/(default)/documents/$path"

    private fun docJson(path: String, d: Doc) = buildJsonObject {
        put("name", name(path)); put("fields", d.fields)
        put("createTime", d.created.toString()); put("updateTime", d.updated.toString())
    }

    /** The rules: passcode and pairing docs are readable without login; everything else needs a valid token. */
    private fun firestore(m: String, rest: String, bearer: String?, text: String): Reply {
        val uid = uidOf(bearer)
        if (bearer != null && uid == null)
            return fsError(401, "UNAUTHENTICATED", "Request had invalid authentication credentials. Expected OAuth 2 access token.")
        val open = m == "GET" && (rest.startsWith("passcodes/") || rest.startsWith("pairing/"))
        if (uid == null && !open) return fsError(403, "PERMISSION_DENIED", "Missing or insufficient permissions.")
        return when {
            rest == ":commit" && m == "POST" -> commit(uid!!, Json.parseToJsonElement(text).jsonObject)
            rest == ":runQuery" && m == "POST" -> runQuery("", Json.parseToJsonElement(text).jsonObject)
            rest.endsWith(":runQuery") && m == "POST" -> runQuery(rest.removeSuffix(":runQuery") + "/", Json.parseToJsonElement(text).jsonObject)
            m == "GET" -> docs[rest]?.let { ok(docJson(rest, it)) } ?: fsError(404, "NOT_FOUND", "Document \"${name(rest)}\" not found.")
            m == "DELETE" -> { docs.remove(rest); ok(JsonObject(emptyMap())) }
            else -> fsError(400, "INVALID_ARGUMENT", "unsupported $m $rest")
        }
    }

    /** All writes apply together or none: preconditions, mask, transforms, and the two rules that answer 403. */
    private fun commit(uid: String, body: JsonObject): Reply {
        val now = Instant.now()
        val staged = HashMap(docs)
        for (w in body.arr("writes").map { it.jsonObject }) {
            val update = w["update"]?.jsonObject
            val transform = w["transform"]?.jsonObject
            val full = update?.s("name") ?: transform?.s("document") ?: w.s("delete")
                ?: return fsError(400, "INVALID_ARGUMENT", "write without a document")
            val path = full.substringAfter("/documents/")
            val old = staged[path]
            w["currentDocument"]?.jsonObject?.get("exists")?.jsonPrimitive?.booleanOrNull?.let { mustExist ->
                if (mustExist && old == null) return fsError(404, "NOT_FOUND", "No document to update: $full")
                if (!mustExist && old != null) return fsError(409, "ALREADY_EXISTS", "Document already exists: $full")
            }
            if (w["delete"] != null) { staged.remove(path); continue }
            // a short id (hostPublic/<id>) stays with the host that published it first
            if (path.startsWith("hostPublic/") && old != null && old.fields.str("hostId") != uid)
                return fsError(403, "PERMISSION_DENIED", "Missing or insufficient permissions.")
            val f = LinkedHashMap(old?.fields ?: emptyMap())
            if (update != null) {
                val given = update["fields"]?.jsonObject ?: JsonObject(emptyMap())
                // Mask entries are used as top-level field names only, and so is each transform's
                // fieldPath below. A dotted path such as a.b looks for a top-level key literally
                // named a.b, whereas Firestore addresses field b inside map a.
                val mask = w["updateMask"]?.jsonObject?.arr("fieldPaths")?.map { it.jsonPrimitive.content }
                if (mask == null) { f.clear(); f.putAll(given) }
                else mask.forEach { p -> given[p]?.let { f[p] = it } ?: f.remove(p) }
            }
            var raised = false
            ((w["updateTransforms"] as? JsonArray).orEmpty() + transform?.arr("fieldTransforms").orEmpty()).forEach { t ->
                val o = t.jsonObject
                val p = o.s("fieldPath")!!
                // Only setToServerValue REQUEST_TIME and increment take effect here. Other
                // transforms, such as maximum, minimum, appendMissingElements and
                // removeAllFromArray, are skipped without error, while Firestore applies them.
                when {
                    o.s("setToServerValue") == "REQUEST_TIME" -> f[p] = buildJsonObject { put("timestampValue", now.toString()) }
                    o["increment"] != null -> {
                        val by = o["increment"]!!.jsonObject
                        raised = raised || (num(by) ?: 0.0) > 0
                        f[p] = add(f[p]?.jsonObject, by)
                    }
                }
            }
            // a reseller's passcode quota: passcodeCount may not rise above passcodeLimit
            val limit = f["passcodeLimit"]?.jsonObject?.let(::num)
            if (path.startsWith("resellers/") && raised && limit != null && (f["passcodeCount"]?.jsonObject?.let(::num) ?: 0.0) > limit)
                return fsError(403, "PERMISSION_DENIED", "Missing or insufficient permissions.")
            staged[path] = Doc(JsonObject(f), old?.created ?: now, now)
        }
        docs.clear(); docs.putAll(staged)
        return ok(buildJsonObject {
            // Each write result carries only updateTime and no transformResults, whereas Firestore
            // returns the values its transforms produced. A caller must read the document back to
            // see, for example, an incremented count.
            putJsonArray("writeResults") { body.arr("writes").forEach { _ -> add(buildJsonObject { put("updateTime", now.toString()) }) } }
            put("commitTime", now.toString())
        })
    }

    private fun num(v: JsonObject): Double? =
        v["integerValue"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: v["doubleValue"]?.jsonPrimitive?.doubleOrNull

    private fun add(cur: JsonObject?, by: JsonObject): JsonObject {
        val a = cur?.let(::num) ?: 0.0
        val b = num(by) ?: 0.0
        val ints = (cur == null || cur["integerValue"] != null) && by["integerValue"] != null
        return if (ints) buildJsonObject { put("integerValue", (a.toLong() + b.toLong()).toString()) }
        else buildJsonObject { put("doubleValue", a + b) }
    }

    /** A query over one collection: EQUAL / GREATER_THAN / LESS_THAN field filters (alone or AND-ed), orderBy, limit. */
    private fun runQuery(parent: String, body: JsonObject): Reply {
        val sq = body["structuredQuery"]!!.jsonObject
        // Only the first from entry is used and allDescendants is ignored. A collection-group
        // query therefore sees only the direct children of parent, while Firestore searches every
        // collection with that id.
        val coll = sq.arr("from").first().jsonObject.s("collectionId")!!
        val where = sq["where"]?.jsonObject
        // Filters are always AND-ed, even when the composite filter's op is OR, which Firestore
        // supports. A lone unaryFilter such as IS_NULL is ignored, so every document matches. A
        // unaryFilter inside a composite filter makes the call fail with 400 through the handler's
        // catch.
        val filters = where?.get("compositeFilter")?.jsonObject?.arr("filters")?.map { it.jsonObject["fieldFilter"]!!.jsonObject }
            ?: listOfNotNull(where?.get("fieldFilter")?.jsonObject)
        var rows = docs.filterKeys { it.startsWith("$parent$coll/") && '/' !in it.removePrefix("$parent$coll/") }.entries.filter { (_, d) ->
            filters.all { ff ->
                val c = d.fields[ff["field"]!!.jsonObject.s("fieldPath")!!]?.jsonObject?.let { compare(it, ff["value"]!!.jsonObject) }
                // Operators not listed here, such as IN, NOT_IN and ARRAY_CONTAINS, match no
                // document, whereas Firestore evaluates them.
                when (ff.s("op")) {
                    "EQUAL" -> c == 0
                    "NOT_EQUAL" -> c != null && c != 0
                    "GREATER_THAN" -> c != null && c > 0
                    "GREATER_THAN_OR_EQUAL" -> c != null && c >= 0
                    "LESS_THAN" -> c != null && c < 0
                    "LESS_THAN_OR_EQUAL" -> c != null && c <= 0
                    else -> false
                }
            }
        }
        // Documents that lack an orderBy field stay in the result and compare as equal. Firestore
        // leaves out every document that has no value for a field the query orders by.
        sq.arr("orderBy").reversed().forEach { ob ->
            val fp = ob.jsonObject["field"]!!.jsonObject.s("fieldPath")!!
            val cmp = Comparator<Map.Entry<String, Doc>> { a, b ->
                val x = a.value.fields[fp]?.jsonObject; val y = b.value.fields[fp]?.jsonObject
                if (x == null || y == null) 0 else compare(x, y) ?: 0
            }
            rows = rows.sortedWith(if (ob.jsonObject.s("direction") == "DESCENDING") cmp.reversed() else cmp)
        }
        sq["limit"]?.jsonPrimitive?.intOrNull?.let { rows = rows.take(it) }
        val read = Instant.now().toString()
        return ok(if (rows.isEmpty()) buildJsonArray { add(buildJsonObject { put("readTime", read) }) }
        else JsonArray(rows.map { (p, d) -> buildJsonObject { put("document", docJson(p, d)); put("readTime", read) } }))
    }

    /** Order of two Firestore values of the same kind; null when they can't be compared. */
    private fun compare(a: JsonObject, b: JsonObject): Int? {
        a["timestampValue"]?.let { x -> b["timestampValue"]?.let { y -> return Instant.parse(x.jsonPrimitive.content).compareTo(Instant.parse(y.jsonPrimitive.content)) } }
        a["stringValue"]?.let { x -> b["stringValue"]?.let { y -> return x.jsonPrimitive.content.compareTo(y.jsonPrimitive.content) } }
        a["booleanValue"]?.let { x -> b["booleanValue"]?.let { y -> return x.jsonPrimitive.content.compareTo(y.jsonPrimitive.content) } }
        val x = num(a); val y = num(b)
        return if (x != null && y != null) x.compareTo(y) else null
    }

    // ------------------------------------------------------------------ provisioning worker

    private fun claim(bearer: String?): Reply {
        val uid = uidOf(bearer) ?: return json(401, buildJsonObject { put("error", "invalid or expired ID token") })
        claims[uid]?.let { return ok(it) }
        // each slot goes to one host only
        val slot = slots.getOrNull(claims.size) ?: return json(409, buildJsonObject { put("error", "no free address left") })
        val reply = JsonObject(slot + mapOf(
            "webhookToken" to (slot["webhookToken"] ?: JsonPrimitive(newToken())), "tokenEpoch" to (slot["tokenEpoch"] ?: JsonPrimitive(1)),
        ))
        claims[uid] = reply
        return ok(reply)
    }

    // ------------------------------------------------------------------ older control plane

    private fun cpError(code: Int, msg: String) = json(code, buildJsonObject { put("error", msg) })

    /** Registration checks a licence key: this stand-in, like any stand-in for a licence server, always refuses. */
    private fun register(): Reply = cpError(403, "licence key not valid")

    private fun station(m: String, seg: List<String>, bearer: String?, b: JsonObject): Reply {
        val st = stations[seg[0]] ?: return cpError(404, "unknown station")
        if (bearer != st.secret) return cpError(401, "bad station secret")
        return when {
            seg.getOrNull(1) == "heartbeat" && m == "POST" -> ok(buildJsonObject { put("ok", true) })
            seg.getOrNull(1) == "passcodes" && seg.size == 2 && m == "POST" -> {
                if (st.passcodes.size >= st.max) return cpError(403, "passcode limit reached (${st.max})")
                val id = "pc-" + newToken().take(8)
                val code = (1..8).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[rnd.nextInt(31)] }.joinToString("")
                st.passcodes[id] = code
                ok(buildJsonObject { put("id", id); put("passcode", code); put("used", st.passcodes.size); put("max", st.max) })
            }
            seg.getOrNull(1) == "passcodes" && seg.size == 3 && m == "DELETE" ->
                if (st.passcodes.remove(seg[2]) != null) ok(buildJsonObject { put("ok", true) }) else cpError(404, "passcode not found")
            else -> cpError(404, "no such call")
        }
    }

    private fun passcodeCheck(b: JsonObject): Reply {
        val st = stations[b.s("stationId").orEmpty()]
        val code = b.s("passcode").orEmpty().trim()
        return ok(buildJsonObject { put("ok", st != null && st.passcodes.values.any { it.equals(code, ignoreCase = true) }) })
    }

    // ------------------------------------------------------------------ address relay (ntfy)

    private fun relay(m: String, p: String, text: String): Reply {
        val topic = p.removeSuffix("/json")
        return when {
            m == "POST" && p == topic -> {
                val msg = buildJsonObject {
                    put("id", newToken().take(12)); put("time", Instant.now().epochSecond); put("event", "message")
                    put("topic", topic); put("message", text)
                }
                relay.getOrPut(topic) { mutableListOf() }.add(msg)
                ok(msg)
            }
            // Every stored message for the topic is sent at once, then the connection closes, and
            // options such as since or poll are ignored. A real ntfy /json subscription stays open
            // and streams new messages unless poll is set.
            m == "GET" && p != topic ->
                Reply(200, relay[topic].orEmpty().joinToString("") { "$it\n" }.toByteArray(), "application/x-ndjson")
            else -> cpError(405, "method not allowed")
        }
    }

    // ------------------------------------------------------------------ AI providers

    private fun keyOk(list: String, key: String?) = key != null && ai.arr(list).any { it.jsonPrimitive.content == key }

    private fun openAiError() = json(401, buildJsonObject {
        putJsonObject("error") { put("message", "Incorrect API key provided."); put("type", "invalid_request_error"); put("code", "invalid_api_key") }
    })

    private fun openAiModels(key: String?): Reply {
        if (!keyOk("openaiKeys", key)) return openAiError()
        return ok(buildJsonObject {
            put("object", "list")
            // Each model object has no created time, and owned_by is fixed to "stub", whereas
            // OpenAI's list gives each model's creation time and owner.
            putJsonArray("data") { ai.arr("openaiModels").forEach { add(buildJsonObject { put("id", it); put("object", "model"); put("owned_by", "stub") }) } }
        })
    }

    private fun openAiSpeech(key: String?, b: JsonObject): Reply {
        if (!keyOk("openaiKeys", key)) return openAiError()
        // Only wav is produced, and model and voice are ignored. The OpenAI endpoint defaults to
        // mp3 when response_format is absent and also offers formats such as opus and pcm, so a
        // request without response_format is refused here.
        if (b.s("response_format") != "wav") return json(400, buildJsonObject { putJsonObject("error") { put("message", "the stand-in makes wav only") } })
        return Reply(200, speech(b.s("input").orEmpty(), null), "audio/wav")
    }

    private fun geminiError() = fsError(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.")

    private fun geminiModels(key: String?): Reply {
        if (!keyOk("geminiKeys", key)) return geminiError()
        return ok(buildJsonObject {
            putJsonArray("models") {
                ai.arr("geminiModels").forEach { n ->
                    add(buildJsonObject { put("name", "models/${n.jsonPrimitive.content}"); putJsonArray("supportedGenerationMethods") { add(JsonPrimitive("generateContent")) } })
                }
            }
        })
    }

    /** Speech (AUDIO modality) as base64 PCM16 24 kHz, or a call-in answer as the JSON text the schema asks for. */
    private fun geminiGenerate(key: String?, model: String, b: JsonObject): Reply {
        if (!keyOk("geminiKeys", key)) return geminiError()
        if (ai.arr("geminiModels").none { it.jsonPrimitive.content == model })
            return fsError(404, "NOT_FOUND", "models/$model is not found for API version v1beta.")
        val parts = b.arr("contents").flatMap { it.jsonObject.arr("parts") }.map { it.jsonObject }
        val said = parts.mapNotNull { it.s("text") }.joinToString(" ")
        val audioOut = b["generationConfig"]?.jsonObject?.arr("responseModalities")?.any { it.jsonPrimitive.content == "AUDIO" } == true
        val part = if (audioOut) {
            // Any voice in speechConfig is ignored. All text parts, joined with spaces, are read
            // out by espeak-ng, whereas Gemini speaks with the requested prebuilt voice.
            buildJsonObject { putJsonObject("inlineData") { put("mimeType", "audio/L16;codec=pcm;rate=24000"); put("data", Base64.getEncoder().encodeToString(speech(said, 24000))) } }
        } else {
            val heard = parts.firstNotNullOfOrNull { it["inlineData"]?.jsonObject }
            val lang = Regex("""Answer in (\w+)""").find(said)?.groupValues?.get(1) ?: "en"
            buildJsonObject {
                put("text", buildJsonObject {
                    put("transcript", heard?.let { "(stand-in: ${Base64.getDecoder().decode(it.s("data")).size} bytes of ${it.s("mimeType")} heard)" } ?: "")
                    put("language", lang)
                    put("answer", ai.s("callInAnswer") ?: "Thank you for your call.")
                }.toString())
            }
        }
        return ok(buildJsonObject {
            putJsonArray("candidates") {
                add(buildJsonObject { putJsonObject("content") { put("role", "model"); putJsonArray("parts") { add(part) } }; put("finishReason", "STOP") })
            }
            put("modelVersion", model)
        })
    }

    private fun elevenError() = json(401, buildJsonObject { putJsonObject("detail") { put("status", "invalid_api_key"); put("message", "Invalid API key") } })

    private fun elevenVoices(key: String?): Reply {
        if (!keyOk("elevenlabsKeys", key)) return elevenError()
        return ok(buildJsonObject { put("voices", JsonArray(ai.arr("elevenVoices"))) })
    }

    private fun elevenSpeech(key: String?, voice: String, q: Map<String, String>, b: JsonObject): Reply {
        if (!keyOk("elevenlabsKeys", key)) return elevenError()
        if (ai.arr("elevenVoices").none { it.jsonObject.s("voice_id") == voice })
            return json(404, buildJsonObject { putJsonObject("detail") { put("status", "voice_not_found"); put("message", "A voice with the voice_id $voice was not found.") } })
        // Only pcm_<rate> is accepted, and model_id and voice settings are ignored. ElevenLabs
        // defaults to an mp3 format when output_format is absent, so a request without it gets 400
        // here. Any integer after pcm_ passes straight to ffmpeg, for example pcm_12345, while
        // ElevenLabs accepts only its listed sample rates.
        val rate = q["output_format"]?.removePrefix("pcm_")?.toIntOrNull()
            ?: return json(400, buildJsonObject { putJsonObject("detail") { put("status", "invalid_output_format"); put("message", "the stand-in makes pcm_<rate> only") } })
        return Reply(200, speech(b.s("text").orEmpty(), rate), "application/octet-stream")
    }

    /** [text] spoken by espeak-ng: its WAV when [pcmRate] is null, else raw PCM16 mono at that rate (via ffmpeg). */
    private fun speech(text: String, pcmRate: Int?): ByteArray {
        val dir = java.nio.file.Files.createTempDirectory("stub-tts").toFile()
        try {
            val wav = File(dir, "s.wav")
            run(listOf(System.getenv("ARZ_ESPEAK") ?: "espeak-ng", "-w", wav.path, text.ifBlank { "hello" }))
            if (pcmRate == null) return wav.readBytes()
            val pcm = File(dir, "s.pcm")
            run(listOf(System.getenv("ARZ_FFMPEG") ?: "ffmpeg", "-loglevel", "error", "-y", "-i", wav.path, "-f", "s16le", "-ac", "1", "-ar", "$pcmRate", pcm.path))
            return pcm.readBytes()
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun run(argv: List<String>) {
        val p = ProcessBuilder(argv).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${argv[0]} failed: $out" }
    }

    // ------------------------------------------------------------------ data file helpers

    private fun buildPairings() {
        val now = Instant.now()
        data.arr("pairings").forEach { p ->
            val o = p.jsonObject
            val code = normCode(o.s("code")!!)
            val uid = o.s("uid")!!
            val payload = buildJsonObject {
                put("kind", "zenvovan-link"); put("projectId", projectId); put("apiKey", apiKey); put("hostUid", uid)
                put("refreshToken", newToken().also { refreshTokens[it] = uid })
                o.s("resellerName")?.let { put("resellerName", it) }
                putJsonObject("endpoints") { put("identity", base); put("token", base); put("firestore", base) }
            }
            val salt = ByteArray(16).also(rnd::nextBytes)
            val iv = ByteArray(12).also(rnd::nextBytes)
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(code.toCharArray(), salt, 200_000, 256)).encoded
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            val b64 = Base64.getEncoder()
            val exp = o.s("expiresAt") ?: now.plusSeconds(3600).toString()
            docs["pairing/" + sha256(code)] = Doc(buildJsonObject {
                put("ct", sv(b64.encodeToString(c.doFinal(payload.toString().toByteArray()))))
                put("iv", sv(b64.encodeToString(iv))); put("salt", sv(b64.encodeToString(salt)))
                put("expiresAt", buildJsonObject { put("timestampValue", exp) })
            }, now, now)
        }
    }

    companion object {
        private val TOPIC = Regex("[A-Za-z0-9_-]{1,64}")
        private val INSTANT = Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d+)?Z$""")

        /** Start the stand-ins on 127.0.0.1:[port] (0 = any free port) with the data in [dataFile]. */
        fun start(dataFile: File, port: Int = 0): StubServices {
            val s = StubServices(Json.parseToJsonElement(dataFile.readText()).jsonObject)
            s.server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            s.server.executor = s.pool
            s.server.createContext("/") { s.handle(it) }
            s.server.start()
            synchronized(s.lock) { s.buildPairings() }
            return s
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(File(args.getOrNull(0) ?: "stubs/services.json"), args.getOrNull(1)?.toInt() ?: 8787)
            println("stand-in services on ${s.base}  (ARZ_SERVICES=${s.base}); Ctrl+C to stop")
            Thread.currentThread().join()
        }

        private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun normCode(code: String) = code.trim().uppercase().replace(Regex("[^A-Z0-9]"), "").chunked(4).joinToString("-")

        private fun sv(v: String) = buildJsonObject { put("stringValue", v) }

        /** Plain JSON -> Firestore fields: strings (ISO instants become timestamps), numbers, booleans, null, lists, maps. */
        private fun fields(o: JsonObject): JsonObject = JsonObject(o.mapValues { value(it.value) })

        private fun value(v: JsonElement): JsonObject = when (v) {
            is JsonNull -> buildJsonObject { put("nullValue", JsonNull) }
            is JsonObject -> buildJsonObject { putJsonObject("mapValue") { put("fields", fields(v)) } }
            is JsonArray -> buildJsonObject { putJsonObject("arrayValue") { put("values", JsonArray(v.map(::value))) } }
            is JsonPrimitive -> when {
                v.isString && INSTANT.matches(v.content) -> buildJsonObject { put("timestampValue", v.content) }
                v.isString -> sv(v.content)
                v.booleanOrNull != null -> buildJsonObject { put("booleanValue", v.booleanOrNull) }
                v.longOrNull != null -> buildJsonObject { put("integerValue", v.content) }
                else -> buildJsonObject { put("doubleValue", v.doubleOrNull) }
            }
        }

        private fun JsonObject.s(vararg keys: String): String? {
            var o: JsonElement = this
            for (k in keys) o = (o as? JsonObject)?.get(k) ?: return null
            return (o as? JsonPrimitive)?.contentOrNull
        }

        private fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray).orEmpty()

        private fun JsonObject.str(k: String): String? = (this[k] as? JsonObject)?.s("stringValue")
    }
}
