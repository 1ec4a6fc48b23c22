package com.zenvovan.fm.host

import java.security.MessageDigest

/** Lowercase hex SHA-256 of [s]. */
fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }
