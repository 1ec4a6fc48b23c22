package com.zenvovan.fm.host

import java.io.File

/**
 * Arranque automático del Host con Windows mediante la clave
 * HKCU\...\Run, que apunta a un .bat generado junto a la instalación.
 * Las decisiones (argumentos, texto del .bat) son puras; solo [runProcess]
 * toca el registro real.
 */
object HostAutoStart {
    /** Flag de línea de comandos que añade el arranque automático. */
    const val FLAG = "--autostart"
    /** Ruta de la clave Run (bajo HKCU). */
    const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    /** Un arranque con [FLAG] debe empezar minimizado. */
    fun wantsMinimized(args: Array<String>): Boolean = FLAG in args

    fun isWindows(osName: String = System.getProperty("os.name").orEmpty()): Boolean =
        osName.lowercase().contains("win")

    /** Ruta del .bat de arranque automático, dentro de la carpeta de instalación. */
    fun autostartBat(installDir: File): File = File(installDir, "FmRadioHost-autostart.bat")

    /** Bat autocontenido: arranca el runtime incluido con JavaFX desde app\javafx. */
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
     * Valor REG_SZ para `reg add ... /d`: la ruta queda entre comillas para
     * que una ruta con espacios no se corte en `C:\Program`.
     */
    fun regDataArg(value: String): String =
        quoteRegSz(value)
            // Las comillas se escapan para que lleguen literales a reg.exe.
            .replace("\"", "\\\"")

    /** Un único valor REG_SZ en HKCU; /f lo hace idempotente. */
    fun regAddArgs(batPath: String): List<String> =
        listOf(
            "reg",
            "add",
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
            "/v",
            "FM Radio Host",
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
        listOf("reg", "delete", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "/v", "FM Radio Host", "/f")

    /**
     * Activa o desactiva la entrada Run. Al activar se regenera antes el .bat.
     * Devuelve true si [runner] termina con código 0, o siempre fuera de Windows.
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
            // Un fallo al escribir el .bat no impide registrar la entrada.
        }
        val args = if (enabled) regAddArgs(HostInstall.windowsPath(autostartBat(installDir))) else regDeleteArgs()
        return runner(args) == 0
    }

    /** Aplica [UiPrefs.startWithWindows] al registro. */
    fun syncFromPrefs(
        prefs: UiPrefs = HostUiStore.load(),
        installDir: File = HostInstall.launchDir(),
        windows: Boolean = isWindows(),
        runner: (List<String>) -> Int = ::runProcess,
    ): Boolean = apply(prefs.startWithWindows, installDir, windows, runner)

    /** Guarda la preferencia y la aplica al registro; devuelve las preferencias guardadas. */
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
