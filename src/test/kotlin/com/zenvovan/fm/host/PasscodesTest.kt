package com.zenvovan.fm.host

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PasscodesTest {
    private val dir: File = Files.createTempDirectory("passcodes").toFile()
    private val home = System.getProperty("user.home")
    private val http = HttpClient.newHttpClient()
    private val f = File(dir, "station.json")
    private val lines = mutableListOf<String>()
    private val log: (String) -> Unit = { synchronized(lines) { lines.add(it) } }

    @BeforeTest fun homeAside() {
        System.setProperty("user.home", dir.path)
        StationConfig.save(StationConfig(port = 0, encodedOutputs = false, addressRelay = ""), f)
    }
    @AfterTest fun homeBack() { System.setProperty("user.home", home) }

    private fun station() = HostRuntime(StationConfig.load(f), tts = MockTts(), configFile = f, mdnsEnabled = false)

    /** The status of `/live` for [code]; the stream is closed at once. */
    private fun live(rt: HostRuntime, code: String): Int {
        val r = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:${rt.server.port}/live?lang=en"))
            .header("X-ARZ-Passcode", code).build(), HttpResponse.BodyHandlers.ofInputStream())
        r.body().close()
        return r.statusCode()
    }

    /** The gate re-reads the file at most every 500 ms. */
    private fun afterPoll(rt: HostRuntime, code: String): Int { Thread.sleep(700); return live(rt, code) }

    private fun row(label: String) = StationConfig.load(f).passcodes.first { it.label == label }

    /** Runs a row action the way the tab does: on a coroutine scope, with busy and cfg states. */
    private fun act(make: (kotlinx.coroutines.CoroutineScope, androidx.compose.runtime.MutableState<Boolean>,
                           androidx.compose.runtime.MutableState<StationConfig>) -> () -> Unit): StationConfig {
        val busy = mutableStateOf(false)
        val cfg = mutableStateOf(StationConfig())
        runBlocking { make(this, busy, cfg)() }
        assertFalse(busy.value)
        return cfg.value
    }

    @Test
    fun issuedCodesOpenLiveAndDisableEnableRevokeHoldWithoutRestart() {
        val svc = HostPasscodeService(f, { null }, { null })
        val ann = svc.issue("Ann")
        val blank = svc.issue("")
        // Readable form: the short id, a hyphen, the secret; typed loosely it still matches.
        assertTrue(Regex("[0-9A-Z]{6}-[0-9A-Z]{8}").matches(PasscodeFormat.pretty(ann)))
        station().use { rt ->
            assertEquals(200, live(rt, ann))
            assertEquals(200, live(rt, blank.lowercase().replace("-", " ")))
            assertEquals(401, live(rt, "AAAAAA-BBBBBBBB"))

            val off = act { s, b, c -> TogglePasscodeAction(f, row("Ann"), s, b, log, c) }
            assertFalse(off.passcodes.first { it.label == "Ann" }.enabled)
            assertEquals(401, afterPoll(rt, ann))
            assertEquals(200, live(rt, blank))
            act { s, b, c -> TogglePasscodeAction(f, row("Ann"), s, b, log, c) }
            assertEquals(200, afterPoll(rt, ann))

            val left = act { s, b, c -> RevokePasscodeAction(svc, row(""), log, s, b, f, c) }
            assertEquals(listOf("Ann"), left.passcodes.map { it.label })
            assertEquals(401, afterPoll(rt, blank))
            assertEquals(listOf("Passcode disabled", "Passcode enabled", "Passcode revoked"), lines)
        }
        // The list and the code survive a restart.
        station().use { rt -> assertEquals(200, live(rt, ann)) }
        assertEquals(listOf("Ann"), StationConfig.load(f).passcodes.map { it.label })
    }

    @Test
    fun showRevealsTheStoredCodeOnlyWithItsKey() {
        val svc = HostPasscodeService(f, { null }, { null })
        val code = svc.issue("Ann")
        val shown = mutableStateOf<String?>(null)
        ShowPasscodeAction(row("Ann"), PasscodeCrypto.loadKey(svc.keyFile), shown)()
        assertEquals(PasscodeFormat.pretty(code), shown.value)
        // The file holds only the hash and the encrypted copy, never the code.
        assertFalse(f.readText().contains(code))
        // A lost key file leaves the code unreadable: the row says so instead.
        ShowPasscodeAction(row("Ann"), ByteArray(32), shown)()
        assertEquals("This passcode cannot be shown again", shown.value)
    }

    @Test
    fun labelsAreKeptAsTypedUpToSixtyCharacters() {
        val svc = HostPasscodeService(f, { null }, { null })
        svc.issue("")
        svc.issue("x".repeat(80))
        // An empty label is stored empty (the row shows "-"); a long one is cut, not refused.
        assertEquals(listOf("", "x".repeat(60)), StationConfig.load(f).passcodes.map { it.label })
    }

    @Test
    fun aLinkedStationWithoutItsPortalIssuesNothingAndKeepsRevokesPending() {
        val svc = HostPasscodeService(f, { null }, { null })
        val id = svc.issue("Ann").let { row("Ann").id }
        StationConfig.save(StationConfig.load(f).copy(controlPlaneMode = "firebase", firebaseApiKey = "k",
            firebaseRefreshToken = "t", firebaseHostUid = "u"), f)
        // Issue fails before saving, through the tab's IO wrapper: logged, nothing stored.
        val after = act { s, b, c -> { passcodesIo(s, b, f, log, c) { svc.issue("Bob") } } }
        assertEquals(listOf("Ann"), after.passcodes.map { it.label })
        assertEquals(listOf("Passcodes: not linked"), lines)
        // A revoke drops the record at once and keeps the portal's -1 for a later flush.
        svc.revoke(id)
        svc.revoke(id)
        StationConfig.load(f).let { assertTrue(it.passcodes.isEmpty()); assertEquals(1, it.pendingDecrements) }
        assertFailsWith<ControlPlaneException> { svc.issue("Bob") }
    }

    @Test
    fun theGateKeepsTheLastGoodListWhenTheFileBreaks() {
        val code = HostPasscodeService(f, { null }, { null }).issue("Ann")
        val gate = ReloadingPasscodes(f, pollMs = 0)
        assertTrue(gate.check(code))
        f.writeText("{ not json")
        assertTrue(gate.check(code))
        assertFalse(gate.check("AAAAAA-BBBBBBBB"))
    }
}
