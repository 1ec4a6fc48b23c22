package com.zenvovan.fm.host

import java.io.File
import java.util.UUID

/**
 * Where the webhook bearer token lives on disk — in a small plain file
 * beside the config file (`webhook-token.txt`).
 *
 * The file is a plain-text mirror of the config's token; when the config
 * carries no token, the one found in this file is taken over.
 */
object WebhookTokenStore {
    const val FILE_NAME = "webhook-token.txt"

    fun fileBeside(cfgFile: File): File =
        File(cfgFile.absoluteFile.parentFile ?: File("."), FILE_NAME)

    /** The mirrored token, or null when the file is absent/blank/unreadable. */
    fun read(cfgFile: File): String? = try {
        fileBeside(cfgFile).takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Throwable) {
        null
    }

    /** (Re)write the mirror — plain text, best-effort, failures invisible. */
    fun mirror(cfgFile: File, token: String) {
        if (token.isBlank()) return
        // Skips the write when the file already holds this exact token, so repeated ensure calls
        // leave the file untouched.
        if (read(cfgFile) == token) return
        try {
            val f = fileBeside(cfgFile)
            f.parentFile?.mkdirs()
            f.writeText(token)
        } catch (_: Throwable) {
        }
    }

    /**
     * A non-blank token in the config is kept and mirrored. Otherwise the token
     * from webhook-token.txt is taken; if there is none, a new one is generated
     * and mirrored.
     */
    fun ensure(cfg: StationConfig, cfgFile: File): StationConfig {
        val kept = read(cfgFile)
        return when {
            cfg.webhookToken.isNotBlank() -> {
                mirror(cfgFile, cfg.webhookToken)
                cfg
            }
            // The file already holds this token, so nothing is mirrored; only the returned config
            // copy carries it.
            kept != null -> cfg.copy(webhookToken = kept)
            else -> cfg.copy(
                webhookToken = UUID.randomUUID().toString().replace("-", ""),
            ).also { mirror(cfgFile, it.webhookToken) }
        }
    }
}
