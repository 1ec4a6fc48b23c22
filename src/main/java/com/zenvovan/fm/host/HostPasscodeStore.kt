package com.zenvovan.fm.host

/** Issue/revoke rules for the short-id + passcode scheme. */
object HostPasscodeStore {

    fun ensureShortId(c: StationConfig): StationConfig =
        if (c.hostShortId != null) c else c.copy(hostShortId = PasscodeFormat.newShortId())

    /**
     * Issue a new raw passcode: ensures the shortId, generates a code for it, and stores
     * only a salted hash + the code encrypted under [key]. Returns the new config and the raw code.
     */
    fun issue(c0: StationConfig, label: String, key: ByteArray): Pair<StationConfig, String> {
        val c = ensureShortId(c0)
        // ensureShortId always sets hostShortId, so this non-null assertion cannot fail.
        val code = PasscodeFormat.newCode(c.hostShortId!!)
        val salt = PasscodeCrypto.salt()
        // The hash covers the normalized code, as HostSidePasscodes.check computes it. The raw
        // code is kept only in encrypted form.
        val entry = HostPasscode(
            id = PasscodeFormat.random(10),
            label = label.take(60),
            createdAt = System.currentTimeMillis(),
            salt = salt,
            hash = PasscodeCrypto.hash(PasscodeFormat.normalize(code), salt),
            enc = PasscodeCrypto.encrypt(key, code),
        )
        return c.copy(passcodes = c.passcodes + entry) to code
    }

    /**
     * An unknown id returns an equal config.
     */
    fun revoke(c: StationConfig, id: String): StationConfig =
        c.copy(passcodes = c.passcodes.filterNot { it.id == id })

    fun setEnabled(c: StationConfig, id: String, on: Boolean): StationConfig =
        c.copy(passcodes = c.passcodes.map { if (it.id == id) it.copy(enabled = on) else it })

    fun reveal(p: HostPasscode, key: ByteArray): String? = p.enc?.let { PasscodeCrypto.decrypt(key, it) }
}
