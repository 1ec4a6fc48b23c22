package com.zenvovan.fm.host

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration

/**
 * Cloudflare Tunnels, locator + account plumbing for [CloudflareTunnel]. Two modes:
 *
 *  - **Quick** (no account): runs `cloudflared tunnel --url` against the local port. Needs only
 *    the `cloudflared` binary on the box, which can be downloaded here.
 *  - **Named** (your Cloudflare account): `cloudflared tunnel run <name>`. [hasNamedCredentials]
 *    reports whether `~/.cloudflared` holds a `cert.pem` or a `*.json` credentials file.
 *
 * The GitHub release download fetches the raw binary for Windows and linux-amd64/arm64;
 * the macOS assets ship as a `.tgz`, which is not handled.
 */
object Cloudflared {

    val windows: Boolean get() = (System.getProperty("os.name") ?: "").startsWith("Windows")
    val exeName: String get() = if (windows) "cloudflared.exe" else "cloudflared"

    /** Where the auto-download lands: a `cloudflared` directory beside the config file. */
    fun dataDir(configFile: File? = StationConfig.defaultFile()): File =
        File(configFile?.absoluteFile?.parentFile ?: File(System.getProperty("user.home"), ".zenvovan-fm"),
            "cloudflared")

    /** A usable `cloudflared`, or null. `ARZ_CLOUDFLARED` wins, then beside the jar, its
     * `./cloudflared/` and `../cloudflared/`, a prior auto-download, then PATH. */
    fun locate(
        env: Map<String, String> = System.getenv(),
        jarDir: File? = jarDirectory(),
        dataDir: File = dataDir(),
    ): File? {
        // The override is honoured only when it names an existing file; an unset or bad path falls
        // through to the other spots without any warning.
        env["ARZ_CLOUDFLARED"]?.let { File(it) }?.takeIf { it.isFile }?.let { return it }
        val beside = if (jarDir != null) listOf(
            File(jarDir, "cloudflared/$exeName"),
            File(jarDir, "../cloudflared/$exeName"),
            File(jarDir, exeName),
        ) else emptyList()
        val candidates = beside + File(dataDir, exeName)
        // Files of 1,000,000 bytes or less are passed over, so an empty or truncated leftover is
        // skipped. The PATH lookup below has no size check.
        candidates.firstOrNull { it.isFile && it.length() > 1_000_000 }?.let { return it }
        return CommandTts.which("cloudflared")
    }

    fun downloadUrl(): String {
        val os = System.getProperty("os.name") ?: ""
        val arch = (System.getProperty("os.arch") ?: "").lowercase()
        val asset = when {
            windows -> "cloudflared-windows-amd64.exe"
            // On a Mac any arch containing "arm" picks arm64. On Linux only aarch64 or arm64 does,
            // and every other arch gets the amd64 binary.
            os.startsWith("Mac") -> if (arch.contains("aarch64") || arch.contains("arm"))
                "cloudflared-darwin-arm64.tgz" else "cloudflared-darwin-amd64.tgz"
            else -> if (arch.contains("aarch64") || arch.contains("arm64"))
                "cloudflared-linux-arm64" else "cloudflared-linux-amd64"
        }
        return "https://github.com/cloudflare/cloudflared/releases/latest/download/$asset"
    }

    /** Download a raw single-binary release into [dataDir]; null on any failure (and always
     * for `.tgz` builds). Best-effort. */
    fun download(dataDir: File = dataDir(), url: String = downloadUrl()): File? = runCatching {
        // This return leaves download itself with null, before any directory is created or any
        // request is sent.
        if (url.endsWith(".tgz")) return null
        dataDir.mkdirs()
        // The body streams into a .part file, so an interrupted transfer never sits under the
        // executable's name that locate looks for.
        val tmp = File(dataDir, "$exeName.part")
        // Redirects are followed because the latest/download address answers with a redirect to
        // the actual asset.
        val client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20)).build()
        val r = client.send(
            HttpRequest.newBuilder(URI(url))
                .timeout(Duration.ofMinutes(5)).GET().build(),
            HttpResponse.BodyHandlers.ofFile(tmp.toPath()))
        // A non-200 status or a body under 1,000,000 bytes counts as failure, matching the size
        // rule in locate.
        if (r.statusCode() != 200 || tmp.length() < 1_000_000) { tmp.delete(); return null }
        val out = File(dataDir, exeName)
        Files.move(tmp.toPath(), out.toPath(),
            StandardCopyOption.REPLACE_EXISTING)
        out.setExecutable(true)
        out
    }.getOrNull()

    /** Whether a logged-in account (`~/.cloudflared/cert.pem`) or a `*.json` tunnel
     * credentials file exists for a named tunnel. */
    fun hasNamedCredentials(home: File = File(System.getProperty("user.home"))): Boolean =
        File(home, ".cloudflared").let { d ->
            File(d, "cert.pem").isFile ||
                (d.listFiles()?.any { it.isFile && it.name.endsWith(".json") } ?: false)
        }

    /** Quick tunnel argv. */
    fun quickArgs(exe: String, port: Int): List<String> =
        listOf(exe, "tunnel", "--no-autoupdate", "--url", "http://127.0.0.1:$port")

    /** Named tunnel argv. */
    fun namedArgs(exe: String, port: Int, name: String): List<String> =
        listOf(exe, "tunnel", "--no-autoupdate", "run", "--url", "http://127.0.0.1:$port", name)

    private fun jarDirectory(): File? = runCatching {
        val loc = Cloudflared::class.java.protectionDomain?.codeSource?.location ?: return null
        val f = File(loc.toURI())
        // A jar code source resolves to its parent directory; a classes directory is used as is.
        if (f.isFile) f.parentFile else f
    }.getOrNull()
}
