package com.zenvovan.fm.host

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShellTest {
    private val dir: File = Files.createTempDirectory("shell").toFile()

    @Test
    fun themeAndLanguageSurviveARestart() {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", dir.path)
        try {
            HostApp(File(dir, "station.json")).savePrefs(UiPrefs(dark = false, theme = "TEAL", uiLanguage = "ur"))
            val again = HostApp(File(dir, "station.json"))
            assertEquals(UiPrefs(dark = false, theme = "TEAL", uiLanguage = "ur"), again.prefs)
            assertTrue(HostStrings.isRtl(again.uiLang))
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun aSecondHostIsRefusedWhileOneRuns() {
        val lock = File(dir, "host.lock")
        val first = HostSingleton(lock, health = { false })
        assertTrue(first.tryAcquire())
        assertFalse(HostSingleton(lock, health = { false }).tryAcquire())
        first.close()
        assertTrue(HostSingleton(lock, health = { false }).also { it.tryAcquire() }.acquired)
        // A healthy host on the port refuses before any lock is tried.
        assertFalse(HostSingleton(File(dir, "other.lock"), health = { true }).tryAcquire())
    }

    @Test
    fun theSupervisorRestartsAChildThatFails() {
        val runs = File(dir, "runs")
        val cmd = listOf("sh", "-c", "echo x >> '${runs.path}'; [ \$(wc -l < '${runs.path}') -ge 3 ]")
        val spawned = HostSupervisor.superviseCommand(cmd, File(dir, "alive"), HostSupervisor.Policy(), backoff = {})
        // Two failing runs, then a clean exit that is not restarted.
        assertEquals(3, spawned)
    }
}
