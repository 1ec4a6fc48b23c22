/*
 * Models the outcomes of checking an AI key as a closed set; each case fixes an ok flag and a
 * user-facing message, and only Ok reports true.
 */
package com.zenvovan.fm.host

// Result of checking an AI key.
sealed class AiKeyStatus(
    val ok: Boolean,
    val message: String,
) {
    object Missing : AiKeyStatus(false, "No key saved - the default free voice is used.")

    object Ok : AiKeyStatus(true, "Key works.")

    /**
     * A code of zero or below reads as an unreachable provider, while Failed(503) gives "Provider
     * error (503)"; the code itself is not kept as a property.
     */
    class Failed(
        code: Int,
    ) : AiKeyStatus(
            false,
            if (code <= 0) {
                "Could not reach the provider (Internet?). Try again."
            } else {
                "Provider error ($code). Try again later."
            },
        )

    // Wrong or revoked key.
    object Invalid : AiKeyStatus(
        false,
        "This key is wrong or was revoked. Copy it again from your provider account and paste it here.",
    )

    // Valid key without quota or credit.
    object QuotaOut : AiKeyStatus(
        false,
        "This key has no quota or credit left. Add billing/credit in your provider account, or use another key.",
    )
}
