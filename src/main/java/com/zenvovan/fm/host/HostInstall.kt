package com.zenvovan.fm.host

import java.io.File

/**
 * Where a Host "lives": the per-user install folder, the folder the running copy
 * came from, and which of the two to launch from.
 */
internal object HostInstall {

    /** Folder under %LOCALAPPDATA% that holds the installed copy. */
    const val FOLDER_NAME = "FM Radio Host"

    /** Value name for the per-user Run autostart entry. */
    const val RUN_VALUE = "FM Radio Host"

    /** Start Menu launcher shim name. */
    const val LAUNCHER_BAT = "FmRadioHost.bat"

    /** Autostart shim name. */
    const val AUTOSTART_BAT = "FmRadioHost-autostart.bat"

    /** Relative paths inside an installed copy. */
    const val JAVAW_REL = "runtime/bin/javaw.exe"
    const val JAVAFX_REL = "app/javafx"
    /**
     * Must match the jar name and "app" folder that currentAppDir checks for.
     */
    const val JAR_REL = "app/FmRadioHost.jar"

    /**
     * Per-user app-data root (`%LOCALAPPDATA%`). Falls back to `<user.home>/AppData/Local`
     * when the variable is absent or blank.
     */
    fun localAppData(
        env: Map<String, String?> = System.getenv(),
        home: File = File(System.getProperty("user.home")),
    ): File =
        env["LOCALAPPDATA"]?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(home, "AppData/Local")

    /** The per-user install directory: `%LOCALAPPDATA%\FM Radio Host`. */
    fun stableDir(localAppData: File = localAppData()): File =
        File(localAppData, FOLDER_NAME)

    /** True when [dir] holds both the runtime's `javaw.exe` and the app jar. */
    fun looksInstalled(dir: File): Boolean =
        File(dir, JAVAW_REL).isFile && File(dir, JAR_REL).isFile

    /**
     * The app folder containing this very jar/classes: for an installed `app/FmRadioHost.jar`
     * the folder above `app`, for any other jar its folder. Falls back to the working directory.
     */
    fun currentAppDir(): File =
        runCatching {
            // protectionDomain and codeSource may be null, and any failure turning the location
            // into a File falls back to user.dir.
            val loc = HostInstall::class.java.protectionDomain?.codeSource?.location
            loc?.let { File(it.toURI()) }?.let { f ->
                when {
                    // A location that is not a file, such as a classes folder, is used as the app
                    // dir itself.
                    !f.isFile -> f
                    // Only the installed layout climbs two levels: X/app/FmRadioHost.jar gives X.
                    // Keep this name in step with JAR_REL.
                    f.name == "FmRadioHost.jar" && f.parentFile?.name == "app" -> f.parentFile.parentFile
                    else -> f.parentFile
                }
            }
        }.getOrNull()
            ?.takeIf { it.exists() }
            ?: File(System.getProperty("user.dir"))

    /**
     * The directory the Host should run from: the installed per-user copy when it looks like a
     * real install (has the runtime + jar), otherwise [current].
     */
    fun launchDir(stable: File = stableDir(), current: File = currentAppDir()): File =
        if (looksInstalled(stable)) stable else current

    /** Windows path string (forward → back slashes). */
    fun windowsPath(f: File): String = f.invariantSeparatorsPath.replace('/', '\\')
}
