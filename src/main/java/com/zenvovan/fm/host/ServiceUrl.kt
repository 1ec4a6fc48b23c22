package com.zenvovan.fm.host

/**
 * A fixed outside-service address, or the same path on `ARZ_SERVICES` when that env setting is
 * set (e.g. `http://127.0.0.1:8787`, where the stand-ins of `stubs/` listen): its scheme and host
 * replace [url]'s, the path and query are kept. Unset or blank, [url] is returned unchanged.
 */
fun serviceUrl(url: String, env: Map<String, String> = System.getenv()): String {
    val base = env["ARZ_SERVICES"]?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return url
    // Everything from the first '/' after "scheme://host" on; "" for a bare host.
    val rest = url.substringAfter("://")
    return base + rest.substring(rest.indexOf('/').let { if (it < 0) rest.length else it })
}
