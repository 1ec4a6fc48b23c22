package com.zenvovan.fm.host

import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import javax.swing.Timer

/**
 * Runs the app as a child process and restarts it after a crash, or when its
 * UI liveness heartbeat goes stale while the machine is awake.
 */
object HostSupervisor {

    const val FLAG = "--supervise"

    /** Appended to the child command by the supervisor itself. */
    const val CHILD_FLAG = "--supervised-child"

    const val MAX_RESTARTS = 5
    const val WINDOW_MS = 10 * 60 * 1000L

    /** Missing UI heartbeat for 6 minutes means the process group is frozen. */
    const val STALE_MS = 6 * 60 * 1000L

    /** How often the supervisor inspects child liveness. */
    const val POLL_MS = 5_000L

    /** Liveness heartbeat path shared between the app UI and outside watchdog. */
    fun aliveFile(
        home: File = File(
            System.getProperty("user.home")
        )
    ) = File(
        home, ".zenvovan-fm/host.alive"
    )

    /** Supervisor decision log. */
    fun logFile(
        home: File = File(
            System.getProperty("user.home")
        )
    ) = File(
        home, ".zenvovan-fm/host-supervisor.log"
    )

    /** Pure: turns the supervising process's own command line into the child command, or null if it is not one of ours. */
    fun childCommand(command: String?, arguments: List<String>?): List<String>? {
        // Returns null when FLAG is missing, so run() falls back to rebuiltCommand.
        if (command.isNullOrBlank() || arguments == null || FLAG !in arguments) return null
        return listOf(command) +
            arguments.filter { it != FLAG && it != CHILD_FLAG } +
            CHILD_FLAG
    }

    /** Windows command-line rules for the child's argument vector. Program name is removed by the caller. */
    fun splitWindowsCommandLine(line: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var inQ = false
        var has = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (c == '\\') {
                var n = 0
                // Counts the whole run of backslashes. Only a run that ends at a quote is treated
                // specially; anywhere else backslashes are literal.
                while (i < line.length && line[i] == '\\') { n++; i++ }
                if (i < line.length && line[i] == '"') {
                    repeat(n / 2) { cur.append('\\') }
                    // With 2n backslashes before a quote, n are kept and the quote is left for the
                    // `when` below, which toggles quote mode. With 2n+1 backslashes, n are kept
                    // and the quote becomes literal. For example, three backslashes and a quote
                    // give one backslash and a quote.
                    if (n % 2 == 1) { cur.append('"'); i++ }
                } else {
                    repeat(n) { cur.append('\\') }
                }
                has = true
                continue
            }
            when (c) {
                '"' -> {
                    // Inside quotes a doubled quote is a literal quote;
                    // any other unescaped quote toggles quote mode.
                    if (inQ && i + 1 < line.length && line[i + 1] == '"') {
                        cur.append('"'); i++
                    } else inQ = !inQ
                    // Sets `has` so that an empty quoted pair ("") still produces an empty
                    // argument.
                    has = true
                }
                ' ', '\t' -> if (inQ) { cur.append(c); has = true } else if (has) { out += cur.toString(); cur.clear(); has = false }
                else -> { cur.append(c); has = true }
            }
            i++
        }
        if (has) out += cur.toString()
        return out
    }

    fun ownArguments(info: ProcessHandle.Info): List<String>? {
        info.arguments().map { it.toList() }.orElse(null)
            ?.takeIf { it.isNotEmpty() }?.let { return it }
        val commandLine = info.commandLine().orElse(null) ?: return null
        // Drops the program name, which is the first token of the command line.
        return splitWindowsCommandLine(commandLine).drop(1).takeIf { it.isNotEmpty() }
    }

    /** Pure freeze detector: the beat is stale AND the machine did not just wake from sleep. */
    fun isFrozen(
        aliveAgeMs: Long,
        sinceStartMs: Long,
        wokeFromSleep: Boolean,
        staleMs: Long = STALE_MS,
    ): Boolean = !wokeFromSleep && sinceStartMs > staleMs && aliveAgeMs > staleMs

    private fun log(msg: String) = runCatching {
        val f = logFile()
        f.parentFile?.mkdirs()
        f.appendText("${LocalDateTime.now().withNano(0)} $msg\n")
        // Once the log passes about 500 KB, it is cut to its last 200,000 characters.
        if (f.length() > 500_000) f.writeText(f.readText().takeLast(200_000))
    }

    fun run(args: Array<String>, inProcess: () -> Unit): Int {
        val info = ProcessHandle.current().info()
        val ownCommand = info.command().orElse(null)
        // First try the exact argv of the parent `java -jar app.jar` process.
        // If that path is unavailable, rebuild the known JVM/module/jar launch.
        val command = childCommand(ownCommand, ownArguments(info))
            ?: rebuiltCommand(
                ownCommand,
                System.getProperty("java.home"),
                System.getProperty("jdk.module.path"),
                addModsFromProps(),
                runningJar(),
                args.toList(),
            )
        if (command == null) {
            log("cannot build child command; running without guard")
            inProcess()
            return 0
        }
        log("supervisor started (pid ${ProcessHandle.current().pid()})")
        superviseCommand(command, aliveFile(), Policy(), inProcess = inProcess)
        return 0
    }

    fun superviseCommand(
        cmd: List<String>,
        alive: File,
        policy: Policy,
        backoff: (Long) -> Unit = { Thread.sleep(it) },
        onStart: (Int) -> Unit = {},
        inProcess: () -> Unit = {},
    ): Int {
        var spawned = 0
        while (true) {
            val started = System.currentTimeMillis()
            runCatching {
                alive.parentFile?.mkdirs()
                // Stamping the alive file at spawn keeps a stale beat from a previous child from
                // counting against the new one.
                alive.writeText(started.toString())
            }
            val process = runCatching {
                ProcessBuilder(cmd).inheritIO().start()
            }.getOrElse { error ->
                log("start failed: ${error.message}; running without guard")
                // Falls back to running in-process only if no child was ever started; after a
                // restart fails, this just returns.
                if (spawned == 0) inProcess()
                return spawned
            }
            spawned++
            onStart(spawned)
            log("host started (pid ${process.pid()})")

            var frozen = false
            // A gap between polls much longer than POLL_MS means the machine
            // slept; the UI then gets a grace period to resume its heartbeat.
            val tickJumpMs = 15_000L
            val resumeGraceMs = STALE_MS
            var lastLoopAt = System.currentTimeMillis()
            var wakeGraceUntil = 0L
            var leftovers = emptyList<ProcessHandle>()
            // Capture the child's descendants while it is still running so
            // they can be stopped after it exits.
            while (!process.waitFor(POLL_MS, TimeUnit.MILLISECONDS)) {
                // Keeps the last successful snapshot if the descendant listing fails.
                leftovers = runCatching { process.descendants().toList() }.getOrDefault(leftovers)
                val now = System.currentTimeMillis()
                // A poll gap over 15s is taken as sleep; freeze checks are then suppressed for
                // STALE_MS.
                if (now - lastLoopAt > tickJumpMs) wakeGraceUntil = now + resumeGraceMs
                lastLoopAt = now
                // A missing alive file counts as beating since spawn.
                val aliveAt = alive.takeIf { it.isFile }?.lastModified() ?: started
                // sinceStartMs must also exceed STALE_MS, so a fresh child gets at least 6 minutes
                // to start beating.
                if (isFrozen(now - aliveAt, now - started, now < wakeGraceUntil)) {
                    frozen = true
                    log("host UI not responding for ${(now - aliveAt) / 1000}s; restarting")
                    runCatching { process.descendants().forEach { it.destroy() } }
                    process.destroy()
                    // Gives the child 10s to exit gracefully before forcing it, then waits up to
                    // another 10s.
                    if (!process.waitFor(10, TimeUnit.SECONDS)) {
                        process.destroyForcibly()
                    }
                    process.waitFor(10, TimeUnit.SECONDS)
                    break
                }
            }
            // A killed frozen child reports 99, which is nonzero, so the Policy counts it as a
            // crash.
            val exitCode = if (frozen) 99
                else runCatching { process.exitValue() }.getOrDefault(1)
            log("host exited with code $exitCode")
            // Stop helper processes the host left behind.
            val stray = leftovers.filter { it.isAlive }
            stray.forEach { runCatching { it.destroy() } }
            if (stray.isNotEmpty()) log("stopped ${stray.size} leftover helper process(es)")
            if (!policy.shouldRestart(exitCode, System.currentTimeMillis())) {
                if (exitCode != 0) log("too many restarts in ${WINDOW_MS / 60000} min; giving up until next start")
                return spawned
            }
            backoff(policy.backoffMs())
        }
    }

    // Restart budget: MAX_RESTARTS crashes within WINDOW_MS stops retrying.
    // Exit 0 never retries.
    class Policy(
        private val maxRestarts: Int = MAX_RESTARTS,
        private val windowMs: Long = WINDOW_MS,
    ) {
        private val recent = ArrayDeque<Long>()

        /** Pure: testable without spawning processes. */
        fun shouldRestart(exitCode: Int, now: Long): Boolean {
            if (exitCode == 0) return false
            // Drops crash times older than windowMs. With defaults, a sixth crash within 10
            // minutes is refused.
            while (recent.isNotEmpty() && now - recent.first() > windowMs) recent.removeFirst()
            if (recent.size >= maxRestarts) return false
            recent.addLast(now)
            return true
        }

        /** Exponential crash backoff: 2s, 4s, 8s, 16s, then capped at 30s. */
        fun backoffMs(): Long = (2_000L shl (recent.size - 1).coerceIn(0, 4)).coerceAtMost(30_000L)
    }

    /** Touches the alive file every 30s from a Swing timer. The age of this file is the freeze detector. */
    fun startAliveTicks(file: File = aliveFile()) {
        runCatching { file.parentFile?.mkdirs() }
        // The first touch is 1s after start, then one every 30s, well inside STALE_MS.
        Timer(30_000) {
            runCatching {
                if (!file.exists()) file.createNewFile()
                file.setLastModified(System.currentTimeMillis())
            }
        }.apply { isRepeats = true; initialDelay = 1_000 }.start()
    }

    /** Path of the code source this class was loaded from; null on failure. */
    private fun runningJar(): String? = runCatching {
        File(HostSupervisor::class.java.protectionDomain.codeSource.location.toURI()).path
    }.getOrNull()

    /** JVM --add-modules values of this run, for the rebuilt launch command. */
    private fun addModsFromProps(): List<String> {
        val props = System.getProperties().stringPropertyNames()
            .filter { it.startsWith("jdk.module.addmods") }
            .sorted()
            .flatMap { (System.getProperty(it) ?: "").split(",") }
        val boot = runCatching {
            ModuleLayer.boot().modules()
                .map { it.name }
                .filter { it.startsWith("javafx.") }
                .sorted()
        }.getOrDefault(emptyList())
        return bootAddMods(props, boot)
    }

    fun bootAddMods(props: List<String>, bootJavafx: List<String>): List<String> =
        (props + bootJavafx.sortedBy { if (it == "javafx.media") 0 else 1 })
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * Pure: rebuilds the `java -jar` command. Returns null when there is no
     * jar to re-execute or no java executable can be determined.
     * Module flags are only added when given.
     */
    fun rebuiltCommand(
        exe: String?,
        javaHome: String?,
        modulePath: String?,
        addMods: List<String>,
        jar: String?,
        args: List<String>,
        windows: Boolean = System.getProperty("os.name")?.startsWith("Windows") ?: false,
    ): List<String>? {
        // Only a path ending in .jar (any case) can be re-executed with -jar.
        if (jar.isNullOrBlank() || !jar.endsWith(".jar", true)) return null
        val java = when {
            // The process's own executable wins over java.home. On Windows the fallback is
            // javaw.exe.
            !exe.isNullOrBlank() -> exe
            !javaHome.isNullOrBlank() ->
                File(File(javaHome, "bin"), if (windows) "javaw.exe" else "java").path
            else -> null
        } ?: return null
        val cmd = mutableListOf(java)
        if (!modulePath.isNullOrBlank()) {
            cmd += "--module-path"
            cmd += modulePath
        }
        if (addMods.isNotEmpty()) {
            cmd += "--add-modules"
            cmd += addMods.joinToString(",")
        }
        cmd += "-jar"
        cmd += jar
        // Both flags are stripped and CHILD_FLAG is appended exactly once, so the child's
        // arguments never contain FLAG.
        cmd += args.filter { it != FLAG && it != CHILD_FLAG }
        cmd += CHILD_FLAG
        return cmd
    }
}
