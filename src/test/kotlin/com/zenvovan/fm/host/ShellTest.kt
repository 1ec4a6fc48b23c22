/*
 * Tests the host shell with user.home pointed at a temp dir. It checks that UI prefs saved by one
 * HostApp come back in a fresh HostApp on the same station.json. It checks that a lock-file gate,
 * which also asks a health probe, lets only one host run. And it checks that the supervisor reruns
 * a command until it exits cleanly.
 */
package com.zenvovan.fm.host

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShellTest {
    private val dir: File = Files.createTempDirectory("shell").toFile()
    private val home = System.getProperty("user.home")

    /**
     * Redirecting user.home makes anything written under the home directory land in the temp dir,
     * and the after-hook restores it.
     */
    @BeforeTest fun homeAside() { System.setProperty("user.home", dir.path) }
    @AfterTest fun homeBack() { System.setProperty("user.home", home) }

    @Test
    fun themeAndLanguageSurviveARestart() {
        HostApp(File(dir, "station.json")).savePrefs(UiPrefs(dark = false, theme = "TEAL", uiLanguage = "ur"))
        val again = HostApp(File(dir, "station.json"))
        assertEquals(UiPrefs(dark = false, theme = "TEAL", uiLanguage = "ur"), again.prefs)
        assertTrue(HostStrings.isRtl(again.uiLang))
    }

    @Test
    fun aSecondHostIsRefusedWhileOneRuns() {
        val lock = File(dir, "host.lock")
        val first = HostSingleton(lock, health = { false })
        assertTrue(first.tryAcquire())
        assertFalse(HostSingleton(lock, health = { false }).tryAcquire())
        first.close()
        // The lock is free again after first.close(); also discards tryAcquire's result, so the
        // assertion reads acquired instead.
        assertTrue(HostSingleton(lock, health = { false }).also { it.tryAcquire() }.acquired)
        // A healthy host on the port refuses before any lock is tried.
        assertFalse(HostSingleton(File(dir, "other.lock"), health = { true }).tryAcquire())
    }

    @Test
    fun theSupervisorRestartsAChildThatFails() {
        val runs = File(dir, "runs")
        // Each run appends a line to runs and exits 0 only once the file holds three or more
        // lines, so runs one and two fail and run three succeeds; backoff = {} skips any wait
        // between restarts.
        val cmd = listOf("sh", "-c", "echo x >> '${runs.path}'; [ \$(wc -l < '${runs.path}') -ge 3 ]")
        val spawned = HostSupervisor.superviseCommand(cmd, File(dir, "alive"), HostSupervisor.Policy(), backoff = {})
        // Two failing runs, then a clean exit that is not restarted.
        assertEquals(3, spawned)
    }
}
