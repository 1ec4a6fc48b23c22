/*
 * Lets a host talk to Firebase over plain HTTPS. It signs in with email and password, keeps an id
 * token fresh from a refresh token, and reads and writes Firestore documents through the REST API.
 * Every value goes in Firestore's typed JSON form (stringValue, integerValue, mapValue,
 * arrayValue). Most calls go through send, which maps transport failures to code 0, and err, which
 * turns a non-2xx body into a ControlPlaneException. Authenticated calls first call token(), which
 * also fills uid, so signIn or a stored refresh token must come first. Writes use documents:commit
 * so field updates, server timestamps and counter increments land together.
 */
package com.zenvovan.fm.host

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Last fallback in effectiveBrandName, used when no white-label doc supplies a name and superBrand
 * is null or blank.
 */
const val SUPER_BRAND_DEFAULT = "Example Station"

const val HOST_VERSION = "1.0.0-rc31"

const val CANDIDATE_ID = "1.0.0-rc31"

/** Firestore doc id for a passcode: SHA-256 of the trimmed, upper-cased code. */
fun passcodeDocId(passcode: String): String = sha256(passcode.trim().uppercase(Locale.ROOT))

/**
 * The brand to show: the reseller's (only when both company and reseller are white-label), else the
 * company's (when white-label), else [superBrand], else [SUPER_BRAND_DEFAULT].
 */
fun effectiveBrandName(company: JsonObject?, reseller: JsonObject?, superBrand: String?): String {
  // Reads the typed boolean whiteLabel.booleanValue. A null doc, a missing field or a non-boolean
  // value all count as false.
  fun wl(o: JsonObject?): Boolean =
    o?.get("whiteLabel")?.jsonObject?.get("booleanValue")?.jsonPrimitive?.booleanOrNull == true

  val companyWl = wl(company)
  // The reseller's flag counts only on top of the company's. Example: company false and reseller
  // true gives false here, so the reseller's name is never used.
  val resellerWl = companyWl && wl(reseller)
  // Each step falls through on null. Example: both docs white-label but the reseller's brand name
  // is blank, so the company's brand name is used. If that is also missing, a non-blank trimmed
  // superBrand is used, else the default.
  return (if (resellerWl) firestoreBrandName(reseller) else null)
    ?: (if (companyWl) firestoreBrandName(company) else null)
    ?: superBrand?.trim()?.takeIf { it.isNotEmpty() }
    ?: SUPER_BRAND_DEFAULT
}

/** `brand.mapValue.fields.name.stringValue` of a Firestore fields object, trimmed; null when missing or empty. */
fun firestoreBrandName(fields: JsonObject?): String? {
  // The brand field must be a Firestore mapValue whose fields hold name.stringValue. Any missing
  // level returns null, so effectiveBrandName moves on to its next choice.
  val brand = fields?.get("brand")?.jsonObject?.get("mapValue")?.jsonObject?.get("fields")?.jsonObject
    ?: return null
  return brand["name"]?.jsonObject?.get("stringValue")?.jsonPrimitive?.contentOrNull?.trim()
    ?.takeIf { it.isNotEmpty() }
}

/** The public URL first, then the LAN URLs, without trailing slashes or duplicates; at most 8. */
fun liveAddresses(publicUrl: String?, lanUrls: List<String>): List<String> =
  (listOfNotNull(publicUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }) + lanUrls.map { it.trimEnd('/') })
    .distinct()
    .take(8)

/**
 * Applies the portal's link info. A white-label reseller's own non-empty ads stay local, and editable
 * terms keep the station's own non-blank text.
 */
fun StationConfig.withPortal(info: FirestoreControlPlane.LinkInfo): StationConfig =
  copy(
    firebaseCompanyName = info.companyName,
    firebaseResellerName = info.resellerName,
    languages = info.languages,
    portalBrandName = info.brandName,
    resellerWhiteLabel = info.resellerWhiteLabel,
    companyWhiteLabel = info.companyWhiteLabel,
    adSpots = if (info.resellerWhiteLabel && adSpots.isNotEmpty()) adSpots else info.ads,
    adsSource = if (info.resellerWhiteLabel && adSpots.isNotEmpty()) "local" else info.adsSource,
    termsText = if (info.termsEditable && termsText.isNotBlank()) termsText else info.termsText,
    termsEditable = info.termsEditable,
  )

/**
 * Host-mode client for the Firebase control plane. The operator signs in with
 * email/password; Firestore documents are then read and written over REST
 * with that login's id token, so the Firestore rules apply as usual.
 */
class FirestoreControlPlane(
    private val projectId: String,
    private val apiKey: String,
    @Volatile private var refreshToken: String? = null,
    private val endpoints: FirebaseEndpoints = FirebaseEndpoints(),
    /** called with the new refresh token whenever it changes */
    private val onRefreshToken: (String) -> Unit = {},
    private val timeout: Duration = Duration.ofSeconds(8),
) {
    // One client is shared by all calls. It carries only the connect timeout; send and
    // listenerMessages add the per-request timeout to each request.
    private val http = HttpClient.newBuilder().connectTimeout(timeout).build()

    // Cached id token, set only by accept. It is read by token() and sent as the Bearer header.
    @Volatile private var idToken: String? = null
    // Epoch milliseconds after which the cached token is treated as expired. accept sets it a
    // minute before the real expiry.
    @Volatile private var idTokenExp: Long = 0
    // Firebase user id of the signed-in login, set by accept from signIn or a refresh. The write
    // methods and linkInfo need it as their document id, and throw 401 while it is null.
    @Volatile var uid: String? = null
        private set

    // Base of every document URL: <firestore
    // endpoint>/v1/projects/<projectId>/databases/(default)/documents. Paths are appended with
    // "/", and commit and runQuery with ":".
    private val docs get() =
        "${endpoints.firestore.trimEnd('/')}/v1/projects/$projectId/databases/(default)/documents"

    // Returns the status code and the body parsed as a JSON object. The caller decides what counts
    // as success, so a 404 can be turned into a null rather than an error.
    private fun send(req: HttpRequest.Builder): Pair<Int, JsonObject> {
        val resp = try {
            http.send(req.timeout(timeout).build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            // Any failure to send, including timeouts and interrupts, becomes code 0. No HTTP
            // status exists for these, and callers can tell them apart from server answers.
            throw ControlPlaneException(0, "firebase unreachable: ${e.javaClass.simpleName}")
        }
        // A body that is empty, not JSON, or a JSON array parses to an empty object. Callers still
        // see the real status code and err falls back to "HTTP <code>".
        return resp.statusCode() to runCatching {
            Json.parseToJsonElement(resp.body()).jsonObject
        }.getOrDefault(JsonObject(emptyMap()))
    }

    // The message is taken from error.message when error is an object, else from error as a plain
    // string, else "HTTP <code>". The original status code is kept on the exception.
    private fun err(code: Int, o: JsonObject): ControlPlaneException =
        ControlPlaneException(code, o["error"]?.let {
            (it as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull
                ?: it.jsonPrimitive.contentOrNull
        } ?: "HTTP $code")

    /** Email/password login; returns the uid. Throws with Firebase's reason on failure. */
    fun signIn(email: String, password: String): String {
        // The email is trimmed but the password is sent exactly as typed. returnSecureToken asks
        // for the idToken and refreshToken that accept stores.
        val body = buildJsonObject {
            put("email", email.trim())
            put("password", password)
            put("returnSecureToken", true)
        }
        val req = HttpRequest.newBuilder(
            URI("${endpoints.identity.trimEnd('/')}/v1/accounts:signInWithPassword?key=$apiKey"))
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        // A non-2xx status throws with Firebase's reason. On success the camelCase fields of this
        // endpoint are handed to accept, which sets uid before it is returned.
        val (code, o) = send(req)
        if (code !in 200..299) throw err(code, o)
        accept(o["idToken"], o["refreshToken"], o["localId"], o["expiresIn"])
        return uid!!
    }

    // Shared by signIn and token(). The two endpoints name their fields differently (idToken vs
    // id_token), so callers pick the elements and this method stores them the same way.
    private fun accept(id: JsonElement?, refresh: JsonElement?, user: JsonElement?, exp: JsonElement?) {
        // A 2xx reply without an id token is still a failure. Code 200 records that the HTTP call
        // itself succeeded.
        idToken = id?.jsonPrimitive?.contentOrNull
            ?: throw ControlPlaneException(200, "missing idToken")
        // Keeps the previous uid when the reply carries none, so a refresh never clears it.
        uid = user?.jsonPrimitive?.contentOrNull ?: uid
        // Example: expiresIn "3600" gives now + 3,600,000 − 60,000 ms, about 59 minutes. A missing
        // or non-numeric value falls back to 3600 seconds. The minute of margin refreshes the
        // token before the server would reject it.
        idTokenExp = System.currentTimeMillis() +
            (exp?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600) * 1000 - 60_000
        val rt = refresh?.jsonPrimitive?.contentOrNull
        // The token is stored and onRefreshToken is called only when a new, different refresh
        // token arrives, so the callback does not fire on every refresh that returns the same one.
        if (rt != null && rt != refreshToken) {
            refreshToken = rt
            onRefreshToken(rt)
        }
    }

    /** A valid id token, refreshed first when it has expired. */
    fun idToken(): String = token()

    // Synchronized so concurrent callers whose token has expired do not each send a refresh. The
    // later ones find the new token already cached.
    @Synchronized
    private fun token(): String {
        // Returns the cached token while the current time is before idTokenExp. Otherwise it falls
        // through to a refresh.
        idToken?.let { if (System.currentTimeMillis() < idTokenExp) return it }
        // Without a refresh token, from signIn or passed in at construction, nothing can be
        // renewed. The 401 marks the host as unlinked.
        val rt = refreshToken ?: throw ControlPlaneException(401, "host not linked to Firebase")
        // The token endpoint takes a form-encoded body. URLEncoder escapes the refresh token so
        // characters such as '+' or '/' survive.
        val form = "grant_type=refresh_token&refresh_token=" +
            URLEncoder.encode(rt, Charsets.UTF_8)
        val req = HttpRequest.newBuilder(
            URI("${endpoints.token.trimEnd('/')}/v1/token?key=$apiKey"))
            .header("content-type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form))
        val (code, o) = send(req)
        if (code !in 200..299) throw err(code, o)
        // This endpoint answers in snake_case and includes user_id, so a refresh also restores uid
        // for a client built from a stored refresh token.
        accept(o["id_token"], o["refresh_token"], o["user_id"], o["expires_in"])
        return idToken!!
    }

    // ----------------------------------------------------------------- docs

    private fun getDoc(path: String, auth: Boolean): JsonObject? {
        // The path is relative to docs, e.g. "users/<uid>". With auth false no token is fetched,
        // which lets lookup work before any login.
        val b = HttpRequest.newBuilder(URI("$docs/$path")).GET()
        if (auth) b.header("authorization", "Bearer ${token()}")
        val (code, o) = send(b)
        // A 404 means the doc does not exist and returns null. A doc that exists with no fields
        // returns an empty object instead, so callers can tell the two apart.
        if (code == 404) return null
        if (code !in 200..299) throw err(code, o)
        // Only the typed fields map is returned. The doc name and server timestamps are dropped.
        return o["fields"]?.jsonObject ?: JsonObject(emptyMap())
    }

    /** Deletes a doc; a doc that is already gone is not an error. */
    fun deleteDoc(path: String) {
        val req = HttpRequest.newBuilder(URI("$docs/$path"))
            .header("authorization", "Bearer ${token()}").DELETE()
        val (code, o) = send(req)
        // A 404 counts as success, so deleting the same path twice does not throw.
        if (code !in 200..299 && code != 404) throw err(code, o)
    }

    /**
     * Resolve a passcode to its doc under `passcodes/`. Returns null when the
     * passcode is unknown. Read without authentication.
     */
    fun lookup(passcode: String): PasscodeLookup? {
        // The passcode is hashed into the doc id, so the plain code never appears in the URL.
        // Missing fields default: hostId becomes "" and enabled becomes false.
        val f = getDoc("passcodes/${passcodeDocId(passcode)}", auth = false) ?: return null
        return PasscodeLookup(
            readString(f, "hostId") ?: "",
            readBoolean(f, "enabled"),
            readString(f, "brandName"),
            readString(f, "logoUrl"),
            run {
                // Only stringValue entries of the languages array are kept; other types are
                // dropped. A missing array gives an empty list.
                val vals = f["languages"]?.jsonObject?.get("arrayValue")?.jsonObject?.get("values")?.jsonArray
                vals?.mapNotNull { v -> readStringValue(v.jsonObject) } ?: emptyList()
            },
            readString(f, "hostAddress"),
            readString(f, "hostHint"),
        )
    }

    /**
     * Heartbeat interval in seconds: the company's `heartbeatSec`, else
     * `config/global.heartbeatSec`, else 300. Unreadable docs count as unset.
     */
    fun heartbeatSec(companyId: String?): Long {
        // Called first and outside runCatching, so a host without a login fails with 401 instead
        // of quietly falling back to 300.
        token()
        // A null companyId skips the company doc. A read error or missing doc also counts as
        // unset.
        val fromCompany = companyId?.let {
            runCatching { getDoc("companies/$it", auth = true) }.getOrNull()?.let { f -> readLong(f, "heartbeatSec") }
        }
        // readLong accepts integerValue or a doubleValue truncated toward zero. Example: 90.5
        // becomes 90.
        val fromGlobal = runCatching { getDoc("config/global", auth = true) }.getOrNull()
            ?.let { f -> readLong(f, "heartbeatSec") }
        // Company wins over global, clamped to ≥60s so a bad 0 doesn't hot-loop. Examples: 0 → 60,
        // 30 → 60, neither set → 300.
        return (fromCompany ?: fromGlobal ?: DEFAULT_HEARTBEAT_SEC).coerceAtLeast(60L)
    }

    companion object {
        /** Default heartbeat interval in seconds. */
        const val DEFAULT_HEARTBEAT_SEC = 300L
    }

    // Updates hosts/<uid> with status, listener count, version, languages, address and discovery
    // hint, plus any optional lists that are given. lastSeen is stamped with server time. The doc
    // must already exist.
    fun heartbeat(
        status: String,
        listeners: Int,
        languages: List<String>,
        address: String?,
        discoveryHint: String?,
        version: String,
        hostAds: List<String>? = null,
        /** listeners currently on the stream */
        online: List<ListenerPresence.Online>? = null,
        /** (id, display name) pairs */
        roster: List<Pair<String, String>>? = null,
        /** last stream event (epoch ms, description) */
        lastSignal: Pair<Long, String>? = null,
    ) {
        // token() runs before the uid check because a refresh is what fills uid.
        val tok = token()
        val id = uid ?: throw ControlPlaneException(401, "no uid")
        // Typed-value builders for this write. Integers go as decimal strings, the JSON form
        // Firestore uses for int64.
        fun str(v: String) = buildJsonObject { put("stringValue", v) }
        fun int(v: Long) = buildJsonObject { put("integerValue", v.toString()) }
        fun arr(v: List<JsonObject>) = buildJsonObject {
            putJsonObject("arrayValue") { putJsonArray("values") { v.forEach { add(it) } } }
        }
        fun obj(vararg f: Pair<String, JsonObject>) = buildJsonObject {
            putJsonObject("mapValue") { putJsonObject("fields") { f.forEach { (k, v) -> put(k, v) } } }
        }
        // Each key put here is also listed in updateMask below, so exactly these fields are
        // replaced on every heartbeat.
        val fields = buildJsonObject {
            put("status", str(status))
            put("listeners", int(listeners.toLong()))
            put("version", str(version))
            put("languages", buildJsonObject {
                putJsonObject("arrayValue") { putJsonArray("values") { languages.forEach { add(str(it)) } } }
            })
            // A null address is written as nullValue rather than left out, so a stale address in
            // the doc is cleared.
            put("address", address?.let { str(it) } ?: buildJsonObject { put("nullValue", JsonNull) })
            put("discoveryHint", discoveryHint?.let { str(it) }
                ?: buildJsonObject { put("nullValue", JsonNull) })
            // only written when given; capped at 50 names
            if (hostAds != null) put("hostAds", buildJsonObject {
                putJsonObject("arrayValue") {
                    putJsonArray("values") { hostAds.take(50).forEach { add(str(it)) } }
                }
            })
            // who is live right now, capped at 100
            if (online != null) put("online", arr(online.take(100).map { m ->
                obj("id" to str(m.id), "label" to str(m.label.take(60)), "at" to int(m.at))
            }))
            // when the Host last heard a stream signal, and which
            if (lastSignal != null) {
                // The epoch milliseconds go as an integer, and the description is cut to 40
                // characters.
                put("lastSignalAt", int(lastSignal.first))
                put("lastSignal", str(lastSignal.second.take(40)))
            }
            // registered users, capped at 200
            if (roster != null) put("roster", arr(roster.take(200).map { (id, label) ->
                obj("id" to str(id), "label" to str(label.take(60)))
            }))
        }
        // A single write in a commit: the field update, its mask, the lastSeen server timestamp
        // and the existence precondition.
        val body = buildJsonObject {
            putJsonArray("writes") {
                addJsonObject {
                    putJsonObject("update") {
                        put("name", "projects/$projectId/databases/(default)/documents/hosts/$id")
                        put("fields", fields)
                    }
                    // Fields not in the mask keep their stored values. That includes issued
                    // (changed by adjustIssued) and any optional list not passed this time.
                    putJsonObject("updateMask") {
                        putJsonArray("fieldPaths") { fields.keys.forEach { add(it) } }
                    }
                    // Server time, so the host's own clock has no effect on lastSeen.
                    putJsonArray("updateTransforms") {
                        addJsonObject {
                            put("fieldPath", "lastSeen")
                            put("setToServerValue", "REQUEST_TIME")
                        }
                    }
                    // update only: a heartbeat never recreates a deleted host doc
                    putJsonObject("currentDocument") {
                        put("exists", true)
                    }
                }
            }
        }
        // "$docs:commit" appends ":commit" to the documents path, which is Firestore's batch write
        // call.
        val req = HttpRequest.newBuilder(URI("$docs:commit"))
            .header("authorization", "Bearer $tok")
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        val (code, o) = send(req)
        if (code !in 200..299) throw err(code, o)
    }

    /**
     * Writes this Host's live address book to `hostLive/<uid>`: up to 8
     * local addresses, the public address and the stream port.
     */
    fun publishLive(addresses: List<String>, publicAddress: String?, port: Int) {
        // publishLive needs both the token and the uid, because hostLive docs are keyed by uid.
        val tok = token()
        val id = uid ?: throw ControlPlaneException(401, "no uid")
        fun str(v: String) = buildJsonObject { put("stringValue", v) }
        // No updateMask and no precondition here, so the commit replaces the whole hostLive doc
        // and creates it if missing.
        val fields = buildJsonObject {
            put("addresses", buildJsonObject {
                putJsonObject("arrayValue") {
                    // Only the first 8 addresses are written, matching liveAddresses.
                    putJsonArray("values") { addresses.take(8).forEach { add(str(it)) } }
                }
            })
            put("publicAddress", publicAddress?.let { str(it) }
                ?: buildJsonObject { put("nullValue", JsonNull) })
            // The port is written as integerValue in decimal string form.
            put("port", buildJsonObject { put("integerValue", port.toString()) })
        }
        val body = buildJsonObject {
            putJsonArray("writes") {
                addJsonObject {
                    putJsonObject("update") {
                        put("name", "projects/$projectId/databases/(default)/documents/hostLive/$id")
                        put("fields", fields)
                    }
                    putJsonArray("updateTransforms") {
                        addJsonObject {
                            put("fieldPath", "updatedAt")
                            put("setToServerValue", "REQUEST_TIME")
                        }
                    }
                }
            }
        }
        val req = HttpRequest.newBuilder(URI("$docs:commit"))
            .header("authorization", "Bearer $tok")
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        val (code, o) = send(req)
        if (code !in 200..299) throw err(code, o)
    }

    /**
     * Marks `provisioning/<resellerId>` as claimed by this Host in one
     * commit; the doc must already exist.
     */
    fun markProvisioningClaimed(resellerId: String) {
        val tok = token()
        val id = uid ?: throw ControlPlaneException(401, "no uid")
        fun str(v: String) = buildJsonObject { put("stringValue", v) }
        // Sets claimedBy to this host's uid and status to "claimed". claimedAt is set from server
        // time below.
        val fields = buildJsonObject {
            put("claimedBy", str(id))
            put("status", str("claimed"))
        }
        val body = buildJsonObject {
            putJsonArray("writes") {
                addJsonObject {
                    putJsonObject("update") {
                        put("name", "projects/$projectId/databases/(default)/documents" +
                            "/provisioning/$resellerId")
                        put("fields", fields)
                    }
                    // Only claimedBy and status are replaced, so any other fields of the
                    // provisioning doc stay.
                    putJsonObject("updateMask") {
                        putJsonArray("fieldPaths") { fields.keys.forEach { add(it) } }
                    }
                    putJsonArray("updateTransforms") {
                        addJsonObject {
                            put("fieldPath", "claimedAt")
                            put("setToServerValue", "REQUEST_TIME")
                        }
                    }
                    // If the provisioning doc does not exist the commit fails, and err turns the
                    // status into an exception. The doc is never created here.
                    putJsonObject("currentDocument") { put("exists", true) }
                }
            }
        }
        val req = HttpRequest.newBuilder(URI("$docs:commit"))
            .header("authorization", "Bearer $tok")
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        val (code, o) = send(req)
        if (code !in 200..299) throw err(code, o)
    }

    /**
     * Moves the host doc's `issued` counter and its reseller's
     * `passcodeCount` by [delta] (+1 or -1) in one commit, recording this
     * host as `lastHost` on the reseller doc. A 403 means the write was
     * refused, e.g. because the passcode limit is reached.
     */
    fun adjustIssued(resellerId: String, delta: Int) {
        // Any other delta throws IllegalArgumentException before a token is fetched or a request
        // sent.
        require(delta == 1 || delta == -1)
        val tok = token()
        val id = uid ?: throw ControlPlaneException(401, "no uid")

        // With extra, the write is an update of those fields plus an increment of field. Without
        // extra, it is a pure transform that only increments. Both forms carry the exists
        // precondition.
        fun incrementWrite(path: String, field: String, extra: JsonObject?) = buildJsonObject {
            // counter bumps require the doc to exist, so they never recreate a deleted doc
            if (extra != null) {
                putJsonObject("update") {
                    put("name", "projects/$projectId/databases/(default)/documents/$path")
                    put("fields", extra)
                }
                putJsonObject("updateMask") {
                    putJsonArray("fieldPaths") { extra.keys.forEach { add(it) } }
                }
            } else {
                // A pure field transform: the document is changed only by adding delta to field.
                put("transform", buildJsonObject {
                    put("document", "projects/$projectId/databases/(default)/documents/$path")
                    putJsonArray("fieldTransforms") {
                        addJsonObject {
                            put("fieldPath", field)
                            putJsonObject("increment") { put("integerValue", delta.toString()) }
                        }
                    }
                })
            }
            if (extra != null) {
                putJsonArray("updateTransforms") {
                    addJsonObject {
                        put("fieldPath", field)
                        putJsonObject("increment") { put("integerValue", delta.toString()) }
                    }
                }
            }
            putJsonObject("currentDocument") { put("exists", true) }
        }

        fun str(v: String) = buildJsonObject { put("stringValue", v) }
        // Both writes go in one commit, which Firestore applies atomically. The host's issued and
        // the reseller's passcodeCount move together or not at all.
        val body = buildJsonObject {
            putJsonArray("writes") {
                // hosts/<uid>: increment issued only.
                add(incrementWrite("hosts/$id", "issued", null))
                // resellers/<resellerId>: set lastHost to this uid and increment passcodeCount.
                add(incrementWrite("resellers/$resellerId", "passcodeCount",
                    buildJsonObject { put("lastHost", str(id)) }))
            }
        }
        val req = HttpRequest.newBuilder(URI("$docs:commit"))
            .header("authorization", "Bearer $tok")
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        val (code, o) = send(req)
        // A 403 gets a message chosen by direction: +1 reports the passcode limit, −1 a refused
        // update. Firebase's own reason is not used here.
        if (code == 403) {
            throw ControlPlaneException(
                code,
                if (delta > 0) "passcode limit reached (ask your company to raise it)"
                else "counter update refused",
            )
        }
        if (code !in 200..299) throw err(code, o)
    }

    /**
     * Publishes the address book and branding of a public host to
     * `hostPublic/<shortId>`. A 403 means the short id belongs to another host.
     */
    fun publishPublic(
        shortId: String, addresses: List<String>, publicAddress: String?,
        port: Int, brand: Brand?, languages: List<String>,
    ) {
        // The doc is keyed by shortId, while hostId records the owning uid.
        val tok = token()
        val id = uid ?: throw ControlPlaneException(401, "no uid")
        fun str(v: String) = buildJsonObject { put("stringValue", v) }
        // brandName is never written empty
        val name = brand?.name?.trim()?.takeIf { it.isNotEmpty() } ?: Product.DEFAULT_STATION
        val logo = brand?.logoUrl?.takeIf { it.startsWith("https://") }
        // An empty language list becomes ["en"]. At most 3 languages are written.
        val langs = languages.ifEmpty { listOf("en") }
        val fields = buildJsonObject {
            put("hostId", str(id))
            put("addresses", buildJsonObject {
                putJsonObject("arrayValue") { putJsonArray("values") { addresses.take(8).forEach { add(str(it)) } } }
            })
            put("publicAddress", publicAddress?.let { str(it) } ?: buildJsonObject { put("nullValue", JsonNull) })
            put("port", buildJsonObject { put("integerValue", port.toString()) })
            put("brandName", str(name))
            put("logoUrl", logo?.let { str(it) } ?: buildJsonObject { put("nullValue", JsonNull) })
            // colors is always written as a map, which is empty when brand is null or has neither
            // color.
            put("colors", buildJsonObject {
                putJsonObject("mapValue") { putJsonObject("fields") {
                    brand?.primary?.let { put("primary", str(it)) }
                    brand?.secondary?.let { put("secondary", str(it)) }
                } }
            })
            put("languages", buildJsonObject {
                putJsonObject("arrayValue") { putJsonArray("values") { langs.take(3).forEach { add(str(it)) } } }
            })
        }
        // No mask and no precondition, so the hostPublic doc is replaced whole, or created.
        val body = buildJsonObject {
            putJsonArray("writes") {
                addJsonObject {
                    putJsonObject("update") {
                        put("name", "projects/$projectId/databases/(default)/documents/hostPublic/$shortId")
                        put("fields", fields)
                    }
                    putJsonArray("updateTransforms") {
                        addJsonObject {
                            put("fieldPath", "updatedAt")
                            put("setToServerValue", "REQUEST_TIME")
                        }
                    }
                }
            }
        }
        val req = HttpRequest.newBuilder(URI("$docs:commit"))
            .header("authorization", "Bearer $tok")
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        val (code, o) = send(req)
        if (code == 403) throw ControlPlaneException(code, "short id taken")
        if (code !in 200..299) throw err(code, o)
    }

    /**
     * The admin's branding: the brand name resolved over company, reseller
     * and super admin, plus the reseller's logo and colors. Null when
     * neither the reseller nor the company doc is found.
     */
    fun adminBrand(resellerId: String?, companyId: String?): Brand? {
        // Unlike linkInfo, read errors here propagate. Only a missing doc or a null id becomes
        // null.
        val reseller = resellerId?.let { getDoc("resellers/$it", auth = true) }
        val company = companyId?.let { getDoc("companies/$it", auth = true) }
        if (reseller == null && company == null) return null
        // logo and colors come from the reseller only when the company and
        // its reseller are both white-label
        val companyWl = company != null && readBoolean(company, "whiteLabel")
        // The reseller's brand map is used only when both docs are white-label. resellerBrand
        // reads the reseller doc again. A non-null reseller means resellerId was non-null.
        val wl = if (companyWl) {
            if (reseller != null && readBoolean(reseller, "whiteLabel")) resellerBrand(resellerId!!) else null
        } else {
            null
        }
        // The name goes through effectiveBrandName with the same docs, so it follows the same
        // white-label rule as the logo and colors. superBrandName costs one more read of
        // config/global.
        return Brand(
            name = effectiveBrandName(company, reseller, superBrandName()),
            logoUrl = wl?.logoUrl,
            primary = wl?.primary,
            secondary = wl?.secondary,
        )
    }

    /** The super admin's brandName from `config/global`, or null when unset, blank or unreadable. */
    fun superBrandName(): String? =
        runCatching { getDoc("config/global", auth = true)?.let { readString(it, "brandName") } }
            .getOrNull()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The brand map of `resellers/<resellerId>`; only the doc's `name` when it
     * has no brand map. Null when the doc can't be read.
     */
    fun resellerBrand(resellerId: String): Brand? {
        // Read errors and a missing doc both give null.
        val r = runCatching { getDoc("resellers/$resellerId", auth = true) }.getOrNull() ?: return null
        // Without a brand map, only the reseller's top-level name is returned, with no logo or
        // colors.
        val b = r["brand"]?.jsonObject?.get("mapValue")?.jsonObject
            ?.get("fields")?.jsonObject ?: return Brand(readString(r, "name"), null, null, null)
        // Colors are read from brand.colors as a map. secondary falls back to an accent field when
        // secondary is missing.
        val cols = b["colors"]?.jsonObject?.get("mapValue")?.jsonObject
            ?.get("fields")?.jsonObject
        return Brand(
            name = readString(b, "name"),
            logoUrl = readString(b, "logoUrl"),
            primary = cols?.let { readString(it, "primary") },
            secondary = cols?.let { readString(it, "secondary") ?: readString(it, "accent") },
        )
    }

    // The result of linkInfo. withPortal copies these fields onto a StationConfig.
    data class LinkInfo(
        val uid: String,
        val companyId: String?,
        val resellerId: String?,
        val companyName: String?,
        val resellerName: String?,
        val languages: List<String>,
        val brandName: String? = null,
        val resellerWhiteLabel: Boolean = false,
        val companyWhiteLabel: Boolean = false,
        val ads: List<AdSpot> = emptyList(),
        val adsSource: String = "none",
        val termsText: String = "",
        val termsEditable: Boolean = false,
    )

    /**
     * Reads this login's `users/<uid>` profile (it must be an enabled host)
     * and its company and reseller docs, and resolves languages, brand, ads
     * and terms from them.
     */
    fun linkInfo(): LinkInfo {
        /**
         * Run first so an unlinked host fails with 401 and uid is filled by a refresh before it is
         * read.
         */
        token()
        val id = uid ?: throw ControlPlaneException(401, "no uid")
        /**
         * A missing profile is reported as 403, not 404, since the login exists but has no Host
         * doc. A read error from getDoc propagates.
         */
        val me = getDoc("users/$id", auth = true)
            ?: throw ControlPlaneException(403, "no Host profile for this login (ask your reseller)")
        /**
         * Any role other than "host" is refused, including a missing role, which is reported as
         * "none".
         */
        if (readString(me, "role") != "host") {
            val role = readString(me, "role") ?: "none"
            throw ControlPlaneException(403, "this login is not a Host account (role $role)")
        }
        /**
         * Only an explicit disabled=true blocks the login; a missing field counts as enabled.
         */
        if (readBoolean(me, "disabled")) throw ControlPlaneException(403, "this Host login is disabled")
        val companyId = readString(me, "companyId")
        val resellerId = readString(me, "resellerId")
        /**
         * A read error on the company or reseller doc is treated like a missing doc.
         */
        val company = companyId?.let { runCatching { getDoc("companies/$it", auth = true) }.getOrNull() }
        val reseller = resellerId?.let { runCatching { getDoc("resellers/$it", auth = true) }.getOrNull() }
        /**
         * Only en, ur and hi from the reseller's list are kept. If none remain, all three are
         * returned below.
         */
        val langs = run {
            val vals = reseller?.get("languages")?.jsonObject?.get("arrayValue")?.jsonObject
                ?.get("values")?.jsonArray
            vals?.mapNotNull { v -> readStringValue(v.jsonObject) }
                ?.filter { it == "en" || it == "ur" || it == "hi" } ?: emptyList()
        }
        // resellerWl also requires companyWl, so the reseller's flag alone never counts.
        val companyWl = company != null && readBoolean(company, "whiteLabel")
        val resellerWl = companyWl && reseller != null && readBoolean(reseller, "whiteLabel")
        // ad lists of the super admin, the company and the reseller; unreadable ones count as empty
        val superList = Ads.parseFirestoreField(
            runCatching { getDoc("config/superAds", auth = true) }.getOrNull()
                ?.let { it["adsJson"] ?: it["items"] ?: it["ads"] })
        /**
         * The company's ads come from adsJson, else from ads. The reseller's are read the same way
         * on the next line.
         */
        val companyList = Ads.parseFirestoreField(company?.get("adsJson") ?: company?.get("ads"))
        val resellerAds = Ads.parseFirestoreField(reseller?.get("adsJson") ?: reseller?.get("ads"))
        /**
         * The result splits into a source label and the resolved list, stored as adsSource and
         * ads.
         */
        val (src, resolved) = Ads.resolve(
            resellerWl, resellerAds, companyWl, companyList,
            superList,
            targetId = resellerId, hostId = id,
        )
        /**
         * Terms come from the reseller when it is white-label, else from the company when it is,
         * else from config/superTerms. Any missing value becomes "". Only the superTerms read is
         * wrapped against errors.
         */
        val terms = when {
            resellerWl -> reseller?.let { readString(it, "terms") } ?: ""
            companyWl -> company?.let { readString(it, "terms") } ?: ""
            else -> runCatching {
                getDoc("config/superTerms", auth = true)?.let { readString(it, "text") }
            }.getOrNull() ?: ""
        }
        /**
         * termsEditable equals resellerWl, so withPortal keeps local terms only for a white-label
         * reseller.
         */
        return LinkInfo(
            uid = id, companyId = companyId, resellerId = resellerId,
            companyName = company?.let { readString(it, "name") },
            resellerName = reseller?.let { readString(it, "name") },
            languages = langs.ifEmpty { listOf("en", "ur", "hi") },
            brandName = effectiveBrandName(company, reseller, superBrandName()),
            resellerWhiteLabel = resellerWl,
            companyWhiteLabel = companyWl,
            ads = resolved, adsSource = src,
            termsText = terms, termsEditable = resellerWl,
        )
    }

    // ----- listener messages -------------------------------------------------

    /**
     * Messages to listeners of [resellerId] created after [sinceMs], oldest
     * first, at most 50.
     */
    fun listenerMessages(resellerId: String, sinceMs: Long): List<ListenerMessage> {
        // The token is fetched before building the query, so an unlinked host fails before any
        // request.
        val tok = token()
        val body = buildJsonObject {
            putJsonObject("structuredQuery") {
                putJsonArray("from") { addJsonObject { put("collectionId", "messages") } }
                // AND( toRole=listener, resellerId==mine, createdAt > since )
                putJsonObject("where") {
                    putJsonObject("compositeFilter") {
                        put("op", "AND")
                        putJsonArray("filters") {
                            add(fieldEquals("toRole", "listener"))
                            add(fieldEquals("resellerId", resellerId))
                            addJsonObject {
                                putJsonObject("fieldFilter") {
                                    putJsonObject("field") { put("fieldPath", "createdAt") }
                                    put("op", "GREATER_THAN")
                                    putJsonObject("value") {
                                        // Instant.toString gives ISO-8601 UTC. Example: sinceMs 0
                                        // becomes "1970-01-01T00:00:00Z". GREATER_THAN excludes a
                                        // message stamped exactly at sinceMs.
                                        put("timestampValue", Instant.ofEpochMilli(sinceMs).toString())
                                    }
                                }
                            }
                        }
                    }
                }
                putJsonArray("orderBy") {
                    addJsonObject {
                        putJsonObject("field") { put("fieldPath", "createdAt") }
                        put("direction", "ASCENDING")
                    }
                }
                // With ascending order and limit 50, the oldest 50 messages after sinceMs come
                // back. Later ones need a later sinceMs.
                put("limit", 50)
            }
        }
        // The request is sent here rather than through send because runQuery returns a JSON array,
        // which send would replace with an empty object.
        val resp = try {
            http.send(
                HttpRequest.newBuilder(URI("$docs:runQuery"))
                    .header("authorization", "Bearer $tok")
                    .header("content-type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .timeout(timeout).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        } catch (e: Exception) {
            throw ControlPlaneException(0, "firebase unreachable: ${e.javaClass.simpleName}")
        }
        // The error body is not parsed. Only the status code goes into the message.
        if (resp.statusCode() !in 200..299)
            throw ControlPlaneException(resp.statusCode(), "messages query HTTP ${resp.statusCode()}")
        return parseMessages(resp.body())
    }

    /** Decode a runQuery JSON response into ListenerMessages. */
    fun parseMessages(body: String): List<ListenerMessage> {
        // a JSON array of rows; rows without a document are skipped
        val arr = runCatching { Json.parseToJsonElement(body).jsonArray }.getOrNull() ?: return emptyList()
        // Rows without a document, fields, name or text are dropped. Other missing fields get
        // defaults.
        return arr.mapNotNull { row ->
            val doc = row.jsonObject["document"]?.jsonObject ?: return@mapNotNull null
            val f = doc["fields"]?.jsonObject ?: return@mapNotNull null
            // A missing or unparsable createdAt becomes 0, which keeps the message.
            val createdMs = f["createdAt"]?.jsonObject?.get("timestampValue")?.jsonPrimitive
                ?.contentOrNull?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
            // Only stringValue targets are kept; a missing array gives an empty list.
            val targets = f["targets"]?.jsonObject?.get("arrayValue")?.jsonObject?.get("values")?.jsonArray
                ?.mapNotNull { readStringValue(it.jsonObject) } ?: emptyList()
            // the doc name's last segment is the message id
            val id = (doc["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null)
                .substringAfterLast('/')
            // a missing fromName doesn't drop the message
            val adminName = readString(f, "fromName") ?: ""
            // optional title; a blank one counts as none
            val subject = readString(f, "title")?.takeIf { it.isNotBlank() }
            // text is the one required field — its absence drops the doc.
            val text = readString(f, "text") ?: return@mapNotNull null
            // Built from the last segment of the doc name, the optional sender and title, the
            // text, the creation time and the targets.
            ListenerMessage(id, adminName, subject, text, createdMs, targets)
        }
    }

    // ----- helpers ----------------------------------------------------------

    private fun readStringValue(o: JsonObject): String? =
        o["stringValue"]?.jsonPrimitive?.contentOrNull
    // The field must be a typed object holding stringValue. Other Firestore types give null.
    private fun readString(o: JsonObject, k: String): String? =
        o[k]?.jsonObject?.let { readStringValue(it) }
    // integerValue is parsed from its decimal string. When that fails, doubleValue is tried and
    // truncated toward zero. Anything else gives null.
    private fun readLong(o: JsonObject, k: String): Long? {
        val v = o[k]?.jsonObject ?: return null
        return v["integerValue"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: v["doubleValue"]?.jsonPrimitive?.doubleOrNull?.toLong()
    }
    // A missing field, or one without a boolean value, reads as false.
    private fun readBoolean(o: JsonObject, k: String): Boolean {
        val v = o[k]?.jsonObject ?: return false
        return v["booleanValue"]?.jsonPrimitive?.booleanOrNull == true
    }

    // Builds one EQUAL field filter on a string value, for the AND filter in listenerMessages.
    private fun fieldEquals(f: String, v: String): JsonObject = buildJsonObject {
        putJsonObject("fieldFilter") {
            putJsonObject("field") { put("fieldPath", f) }
            put("op", "EQUAL")
            putJsonObject("value") { put("stringValue", v) }
        }
    }

    /** Brand name, logo URL and colors. */
    data class Brand(
        val name: String?,
        val logoUrl: String?,
        val primary: String?,
        val secondary: String?,
    )
}
