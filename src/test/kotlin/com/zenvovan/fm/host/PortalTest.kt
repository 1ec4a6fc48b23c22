/*
 * Tests how the station links to its portal, using a StubServices instance started for each test
 * from a JSON file. The file holds users, Firestore documents, passcodes, pairing codes,
 * provisioning slots and node-mode stations. Each test calls stand() first, then points HostLink,
 * PlugAndPlay, FirestoreControlPlane, FirestoreHeartbeat and the passcode services at the stub's
 * one base URL, through FirebaseEndpoints and the init URL. Results are checked on the returned
 * StationConfig, on documents read back from the stub with doc(), or through a HostRuntime's /live
 * and /v1/messages endpoints with a passcode header. Teardown closes the stub, restores user.home
 * and deletes the temp dir.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.mutableStateOf
import com.zenvovan.fm.stubs.StubServices
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** The portal jobs against the stand-in services of `stubs/`, with their addresses handed in. */
class PortalTest {
    private val dir: File = Files.createTempDirectory("portal").toFile()
    private val home = System.getProperty("user.home")
    private val http = HttpClient.newHttpClient()
    /** StationConfig.defaultFile() under the temp home. */
    private val f = File(dir, ".radiohost/station.json")
    /**
     * Appends under a lock, so calls from several threads cannot corrupt the list.
     */
    private val lines = mutableListOf<String>()
    private val log: (String) -> Unit = { synchronized(lines) { lines.add(it) } }
    /**
     * Set by stand(); it stays null until then and is closed in homeBack.
     */
    private var stub: StubServices? = null
    /**
     * A getter, so it reads the stub of the current test; it throws if stand() was not called.
     */
    private val base get() = stub!!.base
    /**
     * The identity, token and Firestore endpoints all go to the stub.
     */
    private val ends get() = FirebaseEndpoints(base, base, base)
    private val init get() = "$base/__/firebase/init.json"
    /**
     * A plain local config: a free port, no encoded outputs and no address relay.
     */
    private val local = StationConfig(port = 0, encodedOutputs = false, addressRelay = "")

    @BeforeTest fun homeAside() { System.setProperty("user.home", dir.path) }
    @AfterTest fun homeBack() {
        stub?.close()
        System.setProperty("user.home", home)
        // Deleting the dir also removes the stub's data file and everything the tests wrote under
        // home.
        dir.deleteRecursively()
    }

    /** The stand-in: host u1 under a white-label company and reseller (passcode limit 1), host u2
     *  under plain ones, two messages for u1's reseller (the second for passcode [target]). */
    private fun stand(target: String = "nobody", pairings: String = ""): StubServices {
        // Dates m1 two minutes back and m2 one minute back, which makes m2 the newer message.
        val now = Instant.now()
        val data = File(dir, "services.json")
        // u1 is the host linked in most tests; u3 is disabled and u4 is a reseller, both used by
        // the refusal test, and rt-old is listed as an expired refresh token. Reseller r1 has a
        // count of 0 against a limit of 1, so one issue succeeds and the next is refused.
        data.writeText("""{
          "firebase": {"apiKey": "k1", "projectId": "p1"},
          "users": [
            {"email": "host@example.com", "password": "pw-1", "uid": "u1", "refreshTokens": ["rt-u1"]},
            {"email": "plain@example.com", "password": "pw-2", "uid": "u2"},
            {"email": "off@example.com", "password": "pw-3", "uid": "u3", "disabled": true},
            {"email": "res@example.com", "password": "pw-4", "uid": "u4"}
          ],
          "expiredRefreshTokens": ["rt-old"],
          "documents": {
            "users/u1": {"role": "host", "companyId": "c1", "resellerId": "r1"},
            "users/u2": {"role": "host", "companyId": "c2", "resellerId": "r2"},
            "users/u4": {"role": "reseller", "resellerId": "r1"},
            "companies/c1": {"name": "Co One", "whiteLabel": true},
            "companies/c2": {"name": "Co Two"},
            "resellers/r1": {"name": "Res One", "whiteLabel": true, "brand": {"name": "Wave FM"},
              "terms": "Reseller terms.", "passcodeCount": 0, "passcodeLimit": 1},
            "resellers/r2": {"name": "Res Two"},
            "config/superTerms": {"text": "Super terms."},
            "hosts/u1": {"status": "offline", "issued": 0},
            "provisioning/r1": {"status": "open"},
            "messages/m1": {"toRole": "listener", "resellerId": "r1", "createdAt": "${now.minusSeconds(120)}",
              "fromName": "Admin", "text": "Hello all", "targets": []},
            "messages/m2": {"toRole": "listener", "resellerId": "r1", "createdAt": "${now.minusSeconds(60)}",
              "fromName": "Admin", "text": "Just for you", "targets": ["$target"]}
          },
          "passcodes": [{"code": "PORTAL-OPEN1", "hostId": "u1", "enabled": true},
                        {"code": "PORTAL-OTHER", "hostId": "u9", "enabled": true}],
          "pairings": [$pairings],
          "provisionSlots": [{"hostname": "station-1.radiohost.example", "tunnelName": "t1", "tunnelUuid": "uuid-1",
            "credentialsJson": {"TunnelID": "uuid-1"}}],
          "stations": [{"stationId": "st-1", "stationSecret": "sec-1", "maxListeners": 5, "passcodes": {"pc-1": "NODE2345"}}]
        }""")
        // Remembers the stub so that homeBack can close it.
        return StubServices.start(data).also { stub = it }
    }

    /**
     * The default refresh token rt-u1 belongs to u1.
     */
    private fun plane(refresh: String = "rt-u1") = FirestoreControlPlane("p1", "k1", refresh, ends)

    /** A Firestore doc's fields as the stand-in holds them. */
    private fun doc(fs: FirestoreControlPlane, path: String): JsonObject {
        // Reads the document over Firestore's REST path, using the plane's ID token.
        val r = http.send(HttpRequest.newBuilder(URI("$base/v1/projects/p1/databases/(default)/documents/$path"))
            .header("authorization", "Bearer ${fs.idToken()}").build(), HttpResponse.BodyHandlers.ofString())
        return Json.parseToJsonElement(r.body()).jsonObject["fields"]!!.jsonObject
    }

    /**
     * Firestore wraps each field in a typed value object. This takes the first one's content, so
     * numbers come back as strings such as "1".
     */
    private fun JsonObject.value(k: String): String =
        this[k]!!.jsonObject.values.first().jsonPrimitive.content

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms; check throws IllegalStateException once 10 s have passed.
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    private fun station(cfg: StationConfig, verifier: PasscodeVerifier? = null, file: File? = null) =
        HostRuntime(cfg, tts = MockTts(), verifier = verifier, configFile = file, mdnsEnabled = false)

    /** The status of `/live` for [code]; the stream is closed at once. */
    private fun live(rt: HostRuntime, code: String): Int {
        val r = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:${rt.server.port}/live?lang=en"))
            .header("X-ARZ-Passcode", code).build(), HttpResponse.BodyHandlers.ofInputStream())
        r.body().close()
        return r.statusCode()
    }

    /**
     * Links the local config as u1 by email and password.
     */
    private fun linked() = HostLink.link(local, "host@example.com", "pw-1", init, ends)

    @Test
    fun linksByEmailAndAWrongPasswordGetsTheCallersMessage() {
        stand()
        val c = linked()
        // Linking copies the host uid, the email and the reseller id, plus the company, reseller
        // and brand names, from u1's documents.
        assertTrue(c.firebaseLinked)
        assertEquals(listOf("u1", "host@example.com", "r1"), listOf(c.firebaseHostUid, c.firebaseEmail, c.firebaseResellerId))
        assertEquals(listOf("Co One", "Res One", "Wave FM"), listOf(c.firebaseCompanyName, c.firebaseResellerName, c.portalBrandName))
        // A wrong password yields the message shown to the user.
        val e = assertFailsWith<ControlPlaneException> { HostLink.link(local, "host@example.com", "nope", init, ends) }
        assertEquals("wrong email or password", e.message)
    }

    @Test
    fun linksByPairingCodeOnceAndRefusesAnExpiredCode() {
        stand(pairings = """{"code": "ABCD-EFGH-JKMN", "uid": "u1", "resellerName": "Res One"},
            {"code": "WXYZ-WXYZ-WXYZ", "uid": "u1", "expiresAt": "2020-01-01T00:00:00Z"}""")
        // Typed in lower case with spaces, the code still matches.
        val c = PlugAndPlay.pair(local, "abcd efgh jkmn", init, ends)
        assertTrue(c.firebaseLinked)
        assertEquals(listOf("u1", "Res One"), listOf(c.firebaseHostUid, c.firebaseResellerName))
        // The used pairing doc is deleted at the portal.
        assertEquals(404, assertFailsWith<ControlPlaneException> { PlugAndPlay.pair(local, "ABCD-EFGH-JKMN", init, ends) }.status)
        // This code's expiresAt already lies in the past.
        val e = assertFailsWith<ControlPlaneException> { PlugAndPlay.pair(local, "WXYZ-WXYZ-WXYZ", init, ends) }
        assertEquals("pairing code expired; make a new one in the portal", e.message)
    }

    @Test
    fun aLinkFileFoundAtStartIsAppliedAndDeleted() {
        stand()
        // The link file sits in Downloads under the redirected home.
        val file = File(dir, "Downloads/zenvovan-link-host.json").apply { parentFile.mkdirs() }
        file.writeText("""{"kind": "zenvovan-link", "projectId": "p1", "apiKey": "k1", "hostUid": "u1",
            "refreshToken": "rt-u1", "endpoints": {"identity": "$base", "token": "$base", "firestore": "$base"}}""")
        // Named tunnel credentials on disk: the start's address claim has nothing to do.
        File(dir, ".cloudflared/cert.pem").apply { parentFile.mkdirs() }.writeText("x")
        val app = HostApp(f)
        // The start tasks apply the file to app.cfg and remove it.
        hostStartTasks(app)
        assertTrue(app.cfg.firebaseLinked)
        assertEquals("Res One", app.cfg.firebaseResellerName)
        assertFalse(file.exists())
    }

    @Test
    fun aLinkedStationClaimsItsFixedAddressOnce() {
        stand()
        val c = linked().also { StationConfig.save(it, f) }
        val fs = plane(c.firebaseRefreshToken!!)
        // Passes the plane's token and mark-claimed calls as function references; log collects
        // progress lines.
        fun claim(cfg: StationConfig) = ProvisionClaim.tryClaim(cfg, f, HttpProvisionWorkerClient(base), dir,
            fs::idToken, fs::markProvisioningClaimed, log)
        // The claim takes r1's open slot and writes the slot's hostname into the config.
        val got = claim(c)!!
        assertEquals("station-1.radiohost.example", got.tunnelHostname)
        // The returned config is the one saved to f.
        assertEquals(got, StationConfig.load(f))
        // The tunnel credentials are written under dir, named after the slot's tunnel uuid.
        assertTrue(File(dir, ".cloudflared/uuid-1.json").isFile)
        assertEquals("u1", doc(fs, "provisioning/r1").value("claimedBy"))
        // A second claim with the updated config returns null.
        assertNull(claim(got))
    }

    @Test
    fun theHeartbeatReachesThePortalAndAdoptsTheBrand() {
        stand()
        val fs = plane()
        var brand: String? = null
        // State reported by the beat: live, two listeners, port 8787 and one online listener
        // labelled Ann.
        val state = FirestoreHeartbeat.HostLiveState("live", 2, listOf("en"), "http://10.0.0.5:8787", null,
            port = 8787, online = listOf(ListenerPresence.Online("pc-a", "Ann", 1L)))
        // With a period of 3600 s only the first beat falls inside the test; use closes the
        // heartbeat once lastPublic is set.
        FirestoreHeartbeat(fs, "c1", { state }, fixedPeriodSec = 3600, publicInfo = { "SHORT1" to "r1" },
            onBrand = { brand = it }).use { hb -> waitFor { hb.lastPublic != null } }
        // The host document receives the status, the listener count and the online list.
        val host = doc(fs, "hosts/u1")
        assertEquals(listOf("live", "2"), listOf(host.value("status"), host.value("listeners")))
        assertTrue("Ann" in host["online"].toString())
        assertEquals("8787", doc(fs, "hostLive/u1").value("port"))
        // hostPublic/SHORT1 takes the brand of reseller r1, as given by publicInfo, and onBrand
        // receives the same name.
        assertEquals("Wave FM", doc(fs, "hostPublic/SHORT1").value("brandName"))
        assertEquals("Wave FM", brand)
    }

    @Test
    fun portalMessagesReachTheInboxOfTheirTargetOnly() {
        StationConfig.save(local, f)
        // The passcodes are issued locally before the stub starts, so Ann's passcode id can be
        // made the target of m2.
        val svc = HostPasscodeService(f, { null }, { null })
        val ann = svc.issue("Ann")
        val bob = svc.issue("Bob")
        stand(target = StationConfig.load(f).passcodes.first { it.label == "Ann" }.id)
        station(StationConfig.load(f), file = f).use { rt ->
            FirestoreHeartbeat(plane(), "c1", { FirestoreHeartbeat.HostLiveState("live", 0, listOf("en"), null, null) },
                fixedPeriodSec = 3600, onMessages = rt.server.messages::add).use { waitFor { rt.server.messages.all().size == 2 } }
            fun inbox(code: String): List<String> {
                val r = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:${rt.server.port}/v1/messages"))
                    .header("X-ARZ-Passcode", code).build(), HttpResponse.BodyHandlers.ofString())
                return Json.parseToJsonElement(r.body()).jsonObject["messages"]!!.jsonArray
                    .map { it.jsonObject["id"]!!.jsonPrimitive.content }
            }
            // Ann's inbox lists the newer m2 before m1; Bob gets only m1, whose targets list is
            // empty.
            assertEquals(listOf("m2", "m1"), inbox(ann))
            assertEquals(listOf("m1"), inbox(bob))
        }
    }

    @Test
    fun aPortalPasscodeOpensLiveOnlyForItsHost() {
        stand()
        // FirestorePasscodes checks codes at the portal for host u1.
        station(local, FirestorePasscodes(plane(), { "u1" })).use { rt ->
            assertEquals(200, live(rt, "portal-open1"))
            assertEquals(401, live(rt, "PORTAL-OTHER"))
        }
    }

    @Test
    fun termsComeFromTheWhiteLabelTierAndEditableOnesKeepTheStationsText() {
        stand()
        // With the station's default text, u1's white-label reseller supplies the terms.
        assertEquals("Reseller terms.", linked().termsText)
        val own = HostLink.link(local.copy(termsText = "Our terms."), "host@example.com", "pw-1", init, ends)
        // When the terms are editable, the station's own text is kept.
        assertEquals(true to "Our terms.", own.termsEditable to own.termsText)
        val plain = HostLink.link(local.copy(termsText = "Our terms."), "plain@example.com", "pw-2", init, ends)
        // u2's plain company and reseller make the terms fixed, and the super terms are used.
        assertEquals(false to "Super terms.", plain.termsEditable to plain.termsText)
    }

    @Test
    fun unlinkReturnsTheStationToLocalMode() {
        stand()
        // unlink switches to node mode, keeps the API key and drops the refresh token and the uid.
        val c = HostLink.unlink(linked())
        assertFalse(c.firebaseLinked)
        assertEquals(listOf("node", "k1", null, null), listOf(c.controlPlaneMode, c.firebaseApiKey, c.firebaseRefreshToken, c.firebaseHostUid))
        // No Firestore heartbeat is started for an unlinked station.
        station(c).use { assertNull(it.firestoreHeartbeat) }
    }

    @Test
    fun aNodeModeStationBeatsAndChecksItsPasscodesAtTheControlPlane() {
        stand()
        // In node mode the stub acts as the control plane, and the config carries station st-1's
        // id and secret.
        val cfg = local.copy(controlPlaneUrl = base, stationId = "st-1", stationSecret = "sec-1")
        station(cfg).use { rt ->
            waitFor { rt.heartbeat!!.lastOk > 0 }
            // The station's code is accepted in lower case, and an unknown code gets 401.
            assertEquals(200, live(rt, "node2345"))
            assertEquals(401, live(rt, "NODE9999"))
        }
    }

    // ----- rules

    @Test
    fun linkRefusalsKeepTheirReasons() {
        stand()
        // Returns the message of the refusal; if linking succeeds, the !! throws.
        fun reason(email: String, pw: String) = runCatching { HostLink.link(local, email, pw, init, ends) }.exceptionOrNull()!!.message
        // A login that is not an email address is refused with this message.
        assertEquals("enter the Host login email", reason("host", "pw-1"))
        assertEquals("this Host login is disabled", reason("off@example.com", "pw-3"))
        assertEquals("this login is not a Host account (role reseller)", reason("res@example.com", "pw-4"))
        // A link-file template with the refresh token left as %s and an identity endpoint that is
        // not loopback.
        val file = """{"kind": "zenvovan-link", "projectId": "p1", "apiKey": "k1", "hostUid": "u1", "refreshToken": "%s",
            "endpoints": {"identity": "https://a.example", "token": "$base", "firestore": "$base"}}"""
        // Endpoints that are not all loopback are dropped.
        assertNull(PlugAndPlay.parsePayload(file.format("rt-u1")).endpoints)
        // Applies the parsed file with its uid replaced and returns the refusal message.
        fun applied(rt: String, uid: String = "u1") = runCatching {
            PlugAndPlay.apply(local, PlugAndPlay.parsePayload(file.format(rt)).copy(hostUid = uid), ends)
        }.exceptionOrNull()!!.message
        // rt-old is listed as expired in the stub.
        assertEquals("this link was replaced by a newer one; download it again in the portal", applied("rt-old"))
        // u1's token presented for u2.
        assertEquals("link file does not match its Host", applied("rt-u1", "u2"))
        // Any other kind is refused when parsing.
        assertEquals("not a Kestrel link file", runCatching { PlugAndPlay.parsePayload("{\"kind\": \"x\"}") }.exceptionOrNull()!!.message)
    }

    @Test
    fun issuingAPasscodeMovesThePortalCountersUntilTheQuotaRefuses() {
        stand()
        // A station already linked in firebase mode as u1.
        StationConfig.save(local.copy(controlPlaneMode = "firebase", firebaseApiKey = "k1", firebaseRefreshToken = "rt-u1",
            firebaseHostUid = "u1"), f)
        val fs = plane()
        // Given the plane and the reseller id r1, each issue moves the portal counters.
        val svc = HostPasscodeService(f, { fs }, { "r1" })
        svc.issue("Ann")
        assertEquals("1", doc(fs, "resellers/r1").value("passcodeCount"))
        assertEquals("1", doc(fs, "hosts/u1").value("issued"))
        // r1's limit of 1 is used up, so the second issue is refused with 403 and Bob is not saved
        // locally.
        val e = assertFailsWith<ControlPlaneException> { svc.issue("Bob") }
        assertEquals(403 to "passcode limit reached (ask your company to raise it)", e.status to e.message)
        assertEquals(listOf("Ann"), StationConfig.load(f).passcodes.map { it.label })
    }

    @Test
    fun licenceImportsThatTheRulesRefuseAreShownAndChangeNothing() {
        StationConfig.save(local, f)
        val err = mutableStateOf<String?>(null)
        // busy starts as true, to show that a refused submit clears it.
        val busy = mutableStateOf(true)
        val login = mutableStateOf("1234-secret")
        runBlocking {
            // The accept callback fails the test if it is reached. The prefix 1234 does not match
            // 2719, the last four digits of the licence number.
            submitTypedHostLicense("1234-secret", "AH-202611-482719", { fail("accepted") }, log, login, err, busy)
        }
        assertEquals("Prefix must be the last four digits of the license (2719)", err.value)
        assertFalse(busy.value)
        // A login without the ####- prefix is refused while parsing.
        assertEquals("Host login must be ####-passcode",
            runCatching { runBlocking { parseTypedHostLicense("secret", "AH-202611-482719") } }.exceptionOrNull()!!.message)
        val downloads = File(dir, "Downloads").apply { mkdirs() }
        File(downloads, "host.license").writeText("""{"kind": "zenvovan-host-license", "licenseNumber": "AH-202611-482719",
            "prefix": "1234", "hostPasscode": "secret"}""")
        // A licence file in Downloads with the same mismatch returns null, logs the reason and
        // saves nothing.
        assertNull(HostLicense.importFromDisk(f, listOf(downloads), log = log))
        assertEquals("License import failed: prefix does not match the last four digits of the license", lines.last())
        assertNull(StationConfig.load(f).licenseNumber)
    }

    @Test
    fun closedMessagesStayClosedAcrossStartsAndTheStoreKeepsTheLast200() {
        val file = File(dir, "closed.txt")
        // With no file yet, the closed set is empty.
        assertEquals(emptySet(), HostMessages.ClosedStore(file).load())
        HostMessages.ClosedStore(file).save(setOf("m1"))
        val all = (1..5).map { ListenerMessage("m$it", "Admin", null, "text $it", it.toLong()) }
        // m1 is closed and hidden.
        assertEquals(listOf("m2", "m3", "m4"), HostMessages.visible(all, HostMessages.ClosedStore(file).load()).map { it.id })
        // 250 ids are saved and the store keeps 200 of them: x250 stays and x50 goes.
        HostMessages.ClosedStore(file).save((1..250).map { "x$it" }.toSet())
        val kept = HostMessages.ClosedStore(file).load()
        assertEquals(200, kept.size)
        assertTrue("x250" in kept && "x50" !in kept)
    }
}
