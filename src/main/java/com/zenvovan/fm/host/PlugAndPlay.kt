package com.zenvovan.fm.host

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Plug-and-play linking: a portal-generated link file carries the Firebase
 * project, API key, authorized Host uid and refresh token under the
 * `zenvovan-link` kind. The Host finds it, links itself and deletes the file.
 *
 * A pairing code shown in the portal can be redeemed instead: `pair()` derives
 * an AES key from that code with PBKDF2 and decrypts the payload stored in the
 * `pairing` collection.
 */
object PlugAndPlay {
    const val FILE_PREFIX = "zenvovan-link"

    data class Payload(
        val projectId: String,
        val apiKey: String,
        val hostUid: String,
        val refreshToken: String,
        val resellerName: String?,
        val endpoints: FirebaseEndpoints?,
    )

    fun parsePayload(text: String): Payload {
        // A leading UTF-8 byte order mark is stripped, and any parse failure or non-object JSON
        // becomes one "not valid" error.
        val o = runCatching { Json.parseToJsonElement(text.removePrefix("\uFEFF")).jsonObject }
            .getOrNull()
            ?: throw ControlPlaneException(0, "link file is not valid")
        if (o.str("kind") != FILE_PREFIX) {
            throw ControlPlaneException(0, "not a Kestrel link file")
        }
        // Endpoint overrides carried in the payload are used only when every one
        // of them points to a loopback address.
        val endpoints = o["endpoints"]?.jsonObject?.let { e ->
            val ident = e.str("identity"); val token = e.str("token"); val fs = e.str("firestore")
            // All three URLs must be present and loopback. Otherwise the whole override is dropped
            // and the default endpoints are used.
            if (listOf(ident, token, fs).all { it?.startsWith("http://127.0.0.1:") == true || it?.startsWith("http://localhost:") == true }) {
                FirebaseEndpoints(ident!!, token!!, fs!!)
            } else null
        }
        return Payload(
            projectId = o.str("projectId") ?: "your-firebase-project-id",
            apiKey = o.str("apiKey") ?: throw ControlPlaneException(0, "link file has no apiKey"),
            hostUid = o.str("hostUid") ?: throw ControlPlaneException(0, "link file has no hostUid"),
            refreshToken = o.str("refreshToken") ?: throw ControlPlaneException(0, "link file has no token"),
            resellerName = o.str("resellerName"),
            endpoints = endpoints,
        )
    }

    /**
     * Blank values count as missing.
     */
    private fun JsonObject.str(k: String) =
        this[k]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    /** Apply a payload onto a config and prove it works against the control plane. */
    fun apply(
        cfg: StationConfig,
        p: Payload,
        endpoints: FirebaseEndpoints = p.endpoints ?: FirebaseEndpoints(),
    ): Pair<StationConfig, FirestoreControlPlane> {
        var rt = p.refreshToken
        // The callback keeps rt in step with any token the control plane refreshes, so the config
        // saved below holds the newest refresh token rather than the one from the file.
        val fs = FirestoreControlPlane(p.projectId, p.apiKey, rt, endpoints, { rt = it })
        val info = try {
            fs.linkInfo()
        } catch (e: ControlPlaneException) {
            val reason = when {
                e.message?.contains("TOKEN_EXPIRED") == true ->
                    "this link was replaced by a newer one; download it again in the portal"
                e.message?.contains("INVALID_REFRESH_TOKEN") == true ->
                    "this link was replaced by a newer one; download it again in the portal"
                else -> HostLink.friendly(e.message)
            }
            throw ControlPlaneException(e.status, reason)
        }
        // This rejects a token that works but belongs to a different Host from the one the file
        // names.
        if (info.uid != p.hostUid) {
            throw ControlPlaneException(403, "link file does not match its Host")
        }
        val linked = cfg.withPortal(info).copy(
            controlPlaneMode = "firebase", firebaseProjectId = p.projectId, firebaseApiKey = p.apiKey,
            firebaseHostUid = info.uid, firebaseRefreshToken = rt,
            firebaseCompanyId = info.companyId, firebaseCompanyName = null,
            firebaseResellerId = info.resellerId, firebaseResellerName = info.resellerName ?: p.resellerName,
        )
        return linked to fs
    }

    /** Likely download locations to auto-scan. */
    fun searchDirs(): List<File> {
        val home = File(System.getProperty("user.home"))
        // Directory holding the running app's code source.
        val appDir = runCatching { File(PlugAndPlay::class.java.protectionDomain.codeSource.location.toURI()).parentFile }.getOrNull()
        // distinct removes duplicates when these directories coincide.
        return listOfNotNull(appDir, File(System.getProperty("user.dir")), File(home, "Downloads"), File(home, "Desktop"), StationConfig.defaultFile().parentFile).distinct()
    }

    /**
     * Files of 64,000 bytes or more are ignored. Newest files come first so they are tried first.
     */
    fun findFiles(dirs: List<File> = searchDirs()): List<File> =
        dirs.flatMap { d ->
            d.listFiles { f -> f.isFile && f.name.startsWith(FILE_PREFIX) && f.name.endsWith(".json") && f.length() < 64_000 }?.toList().orEmpty()
        }.sortedByDescending { it.lastModified() }

    /**
     * Find a portal link file, link to the control plane, and on success
     * persist the config and DELETE the found files. Returns the linked config, or
     * null when nothing valid was found.
     */
    fun importLinkFile(
        cfgFile: File = StationConfig.defaultFile(),
        dirs: List<File> = searchDirs(),
        log: (String) -> Unit = {},
    ): StationConfig? {
        val files = findFiles(dirs)
        if (files.isEmpty()) return null
        for (f in files) {
            val result = runCatching {
                // The config is reloaded for each attempt, so a failed file leaves nothing behind.
                apply(StationConfig.load(cfgFile), parsePayload(f.readText())).first
            }
            if (result.isSuccess) {
                val c = result.getOrThrow()
                StationConfig.save(c, cfgFile)
                // Every found link file is deleted, not only the one that linked, so stale files
                // are not retried on the next scan.
                files.forEach { runCatching { it.delete() } }
                log("Linked to the portal automatically (${c.firebaseResellerName ?: "reseller"}); ${f.name} deleted")
                return c
            }
            result.exceptionOrNull()?.let { log("${f.name}: ${it.message}") }
        }
        return null
    }

    // ----- pairing-code redemption -----

    const val PAIR_ITER = 200_000

    fun normCode(code: String) =
        code.trim().uppercase().replace(Regex("[^A-Z0-9]"), "").chunked(4).joinToString("-")

    fun decrypt(code: String, ctB64: String, ivB64: String, saltB64: String): String {
        val d = Base64.getDecoder()
        // normCode is idempotent, so an already-normalized code gives the same key as the raw
        // typed one. For example, both "abcd efgh ijkl" and "ABCD-EFGH-IJKL" produce the same key.
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(normCode(code).toCharArray(), d.decode(saltB64), PAIR_ITER, 256))
            .encoded
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // GCM with a 128-bit tag authenticates the ciphertext, so a wrong code fails at doFinal as
        // a bad tag rather than producing garbage.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, d.decode(ivB64)))
        return try {
            String(c.doFinal(d.decode(ctB64)), Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            throw ControlPlaneException(0, "wrong pairing code")
        }
    }

    /**
     * Redeem a portal pairing code: fetch the encrypted pairing doc over
     * Firestore REST, decrypt it with the code-derived key, apply the
     * embedded payload, then best-effort delete the pairing doc.
     * Throws [ControlPlaneException] with a readable reason on failure.
     */
    fun pair(cfg: StationConfig, code: String, initUrl: String = serviceUrl("https://portal.kestrel.example/__/firebase/init.json"), endpoints: FirebaseEndpoints = FirebaseEndpoints()): StationConfig {
        val n = normCode(code)
        // The length includes the dashes, so 10 code characters ("ABCD-EFGH-IJ") is the shortest
        // accepted code.
        require(n.length >= 12) { "enter the pairing code from the portal" }
        val wc = FirebaseWebConfig.fetch(initUrl)
        val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()
        // The document is addressed by sha256 of the normalized code, so the code itself never
        // appears in the URL.
        val url = "${endpoints.firestore.trimEnd('/')}/v1/projects/${wc.projectId}/databases/(default)/documents/pairing/${sha256(n)}"
        val resp = try {
            http.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            throw ControlPlaneException(0, "cannot reach the portal (${e.javaClass.simpleName})")
        }
        if (resp.statusCode() == 404) throw ControlPlaneException(404, "pairing code not found or already used")
        if (resp.statusCode() != 200) throw ControlPlaneException(resp.statusCode(), "pairing lookup HTTP ${resp.statusCode()}")
        val f = Json.parseToJsonElement(resp.body()).jsonObject["fields"]?.jsonObject ?: throw ControlPlaneException(0, "bad pairing doc")
        fun s(k: String) = f[k]?.jsonObject?.get("stringValue")?.jsonPrimitive?.contentOrNull ?: throw ControlPlaneException(0, "bad pairing doc")
        val exp = f["expiresAt"]?.jsonObject?.get("timestampValue")?.jsonPrimitive?.contentOrNull
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // A missing or unparsable expiresAt is treated the same as an expired one.
        if (exp == null || exp.isBefore(Instant.now())) throw ControlPlaneException(410, "pairing code expired; make a new one in the portal")
        val payload = parsePayload(decrypt(n, s("ct"), s("iv"), s("salt")))
        // Endpoints from the payload take precedence only when parsePayload kept them, which means
        // they are loopback.
        val (c, fs) = apply(cfg, payload, endpoints = payload.endpoints ?: endpoints)
        // Best-effort delete of the used pairing doc.
        runCatching { fs.deleteDoc("pairing/${sha256(n)}") }
        return c
    }
}
