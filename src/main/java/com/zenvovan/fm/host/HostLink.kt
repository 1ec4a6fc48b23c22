package com.zenvovan.fm.host

/**
 * Links / unlinks a Host install to a company by signing in to the portal's Firebase
 * project directly from the Host.
 */
internal object HostLink {

    /**
     * Sign the Host's user into the portal and read its link info.
     * Returns [cfg] with company + identity + refresh token set and its device mode
     * switched to `"firebase"`.
     *
     * `endpoints` is injectable so tests can drive it against a local stub.
     */
    fun link(
        cfg: StationConfig,
        email: String,
        password: String,
        initUrl: String = serviceUrl("https://portal.radiohost.example/__/firebase/init.json"),
        endpoints: FirebaseEndpoints = FirebaseEndpoints(),
    ): StationConfig {
        // Inputs are checked before any network fetch, so bad input costs no request.
        require(email.contains('@')) { "enter the Host login email" }
        require(password.isNotEmpty()) { "enter the password" }
        val web = FirebaseWebConfig.fetch(initUrl)
        // Set only through the callback below; if sign-in never supplies a token, link fails
        // instead of saving a null.
        var refresh: String? = null
        val cp = FirestoreControlPlane(web.projectId, web.apiKey, null, endpoints, { refresh = it })
        try {
            cp.signIn(email, password)
        } catch (e: ControlPlaneException) {
            // Keeps the status but swaps the raw Identity code for a status-line message.
            throw ControlPlaneException(e.status, friendly(e.message))
        }
        // Reached only after sign-in succeeded, since a failed one has already thrown.
        val info = cp.linkInfo()
        // withPortal runs first, so the explicit fields in copy override anything it set.
        return cfg.withPortal(info).copy(
            controlPlaneMode = "firebase",
            firebaseProjectId = web.projectId,
            firebaseApiKey = web.apiKey,
            firebaseHostUid = info.uid,
            firebaseRefreshToken = refresh ?: throw ControlPlaneException(0, "no refresh token"),
            firebaseCompanyId = info.companyId,
            firebaseEmail = email.trim(),
            firebaseResellerId = info.resellerId,
        )
    }

    /**
     * Return [cfg] with the hosted/link/auth state cleared and the device mode set back
     * to `"node"`. The Firebase project id and API key are kept.
     */
    fun unlink(cfg: StationConfig): StationConfig = cfg.copy(
        controlPlaneMode = "node",
        firebaseHostUid = null,
        firebaseRefreshToken = null,
        firebaseCompanyId = null,
        firebaseEmail = null,
        firebaseResellerId = null,
    )

    /** Map Identity/auth error codes to a friendly message for the status line. */
    fun friendly(msg: String?): String = when {
        // With no message the reason is unknown, so a generic text is shown.
        msg == null -> "sign-in failed"
        // Prefix match so codes followed by extra detail still map; unknown codes pass through
        // unchanged.
        msg.startsWith("INVALID_LOGIN_CREDENTIALS") ||
            msg.startsWith("INVALID_PASSWORD") ||
            msg.startsWith("EMAIL_NOT_FOUND") -> "wrong email or password"
        msg.startsWith("USER_DISABLED") -> "this Host login is disabled"
        msg.startsWith("TOO_MANY_ATTEMPTS") -> "too many attempts, try again later"
        msg.startsWith("INVALID_EMAIL") -> "invalid email"
        else -> msg
    }
}
