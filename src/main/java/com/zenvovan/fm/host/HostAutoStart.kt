package com.zenvovan.fm.host

import java.io.File

/**
 * Starts the Host with Windows through the HKCU\...\Run key, which
 * points at a .bat generated beside the installation.
 * The decisions (arguments, .bat text) are pure; only [runProcess]
 * touches the real registry.
 */
object HostAutoStart {
    /** Command-line flag that the automatic start adds. */
    const val FLAG = "--autostart"
    /** Path of the Run key (under HKCU). */
    const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    /** A start with [FLAG] must begin minimized. */
    fun wantsMinimized(args: Array<String>): Boolean = FLAG in args

    fun isWindows(osName: String = System.getProperty("os.name").orEmpty()): Boolean =
        osName.lowercase().contains("win")

    /** Path of the autostart .bat, inside the install folder. */
    fun autostartBat(installDir: File): File = File(installDir, HostInstall.AUTOSTART_BAT)

    /** Self-contained bat: starts the bundled runtime with JavaFX from app\javafx. */
    fun batText(installDir: File): String = buildString {
        appendLine("@echo off")
        appendLine("setlocal")
        // %~dp0 is the .bat file's own folder with a trailing backslash, so the paths below append
        // names directly.
        appendLine("set \"DIR=%~dp0\"")
        // /d also switches drive when the install folder is on a different drive.
        appendLine("cd /d \"%DIR%\"")
        appendLine("if exist \"%DIR%app\\javafx\\*21*\" del /q \"%DIR%app\\javafx\\*21*\" >nul 2>&1")
        appendLine("set \"ARZ_ESPEAK=%DIR%espeak-ng\\espeak-ng.exe\"")
        appendLine("set \"ARZ_ESPEAK_DATA=%DIR%espeak-ng\\espeak-ng-data\"")
        // start treats its first quoted argument as the window title, hence the empty "" before
        // the javaw path. --autostart makes wantsMinimized true.
        appendLine("start \"\" \"%DIR%runtime\\bin\\javaw.exe\" --module-path \"%DIR%app\\javafx\" --add-modules javafx.media -jar \"%DIR%app\\FmRadioHost.jar\" --supervise --autostart")
    }

    fun writeAutostartBat(installDir: File): File {
        val f = autostartBat(installDir)
        f.parentFile?.mkdirs()
        // appendLine ends lines with LF only, so the batch file is written with CRLF.
        f.writeText(batText(installDir).replace("\n", "\r\n"))
        return f
    }

    /**
     * Trims the value, then wraps it in quotes unless it is already quoted: " C:\A B\x.bat "
     * becomes "C:\A B\x.bat".
     */
    fun quoteRegSz(value: String): String {
        val v = value.trim()
        return if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) v else "\"$v\""
    }

    /**
     * REG_SZ value for `reg add ... /d`: the path is quoted so that
     * a path with spaces is not cut at `C:\Program`.
     */
    fun regDataArg(value: String): String =
        quoteRegSz(value)
            // The quotes are escaped so they reach reg.exe literally.
            .replace("\"", "\\\"")

    /** A single REG_SZ value in HKCU; /f makes it idempotent. */
    fun regAddArgs(batPath: String): List<String> =
        listOf(
            "reg",
            "add",
            "HKCU\\$RUN_KEY",
            "/v",
            HostInstall.RUN_VALUE,
            "/t",
            "REG_SZ",
            "/d",
            regDataArg(batPath),
            "/f",
        )

    /**
     * /f skips the confirmation prompt, which would otherwise wait for input.
     */
    fun regDeleteArgs(): List<String> =
        listOf("reg", "delete", "HKCU\\$RUN_KEY", "/v", HostInstall.RUN_VALUE, "/f")

    /**
     * Turns the Run entry on or off. Turning it on regenerates the .bat first.
     * Returns true if [runner] ends with code 0, and always outside Windows.
     */
    fun apply(
        enabled: Boolean,
        installDir: File,
        windows: Boolean = isWindows(),
        runner: (List<String>) -> Int = ::runProcess,
    ): Boolean {
        // Outside Windows nothing is written and the call counts as success.
        if (!windows) return true
        // The .bat is regenerated before reg add, so the Run entry points at a current file.
        if (enabled) try {
            writeAutostartBat(installDir)
        } catch (_: Throwable) {
            // A failure writing the .bat does not stop the entry being registered.
        }
        val args = if (enabled) regAddArgs(HostInstall.windowsPath(autostartBat(installDir))) else regDeleteArgs()
        return runner(args) == 0
    }

    /** Applies [UiPrefs.startWithWindows] to the registry. */
    fun syncFromPrefs(
        prefs: UiPrefs = HostUiStore.load(),
        installDir: File = HostInstall.launchDir(),
        windows: Boolean = isWindows(),
        runner: (List<String>) -> Int = ::runProcess,
    ): Boolean = apply(prefs.startWithWindows, installDir, windows, runner)

    /** Saves the preference and applies it to the registry; returns the saved prefs. */
    fun setEnabled(
        on: Boolean,
        prefsFile: File = HostUiStore.file(),
        installDir: File = HostInstall.launchDir(),
        windows: Boolean = isWindows(),
        runner: (List<String>) -> Int = ::runProcess,
    ): UiPrefs {
        val next = HostUiStore.load(prefsFile).copy(startWithWindows = on)
        HostUiStore.save(next, prefsFile)
        // The preference is saved before the registry change and the result of apply is ignored,
        // so the returned prefs reflect the request even if reg fails.
        apply(on, installDir, windows, runner)
        return next
    }

    private fun runProcess(args: List<String>): Int =
        try {
            // waitFor returns reg's exit code. A process that cannot start maps to 1, so apply
            // reports failure.
            ProcessBuilder(args).redirectErrorStream(true).start().waitFor()
        } catch (_: Throwable) {
            1
        }
}
