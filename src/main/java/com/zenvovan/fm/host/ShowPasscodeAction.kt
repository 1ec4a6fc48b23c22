package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

/**
 * Shows a stored passcode again: decrypts its copy with [key] into [shown]. A passcode without
 * a readable copy (no copy, or another key) shows a note instead.
 */
internal class ShowPasscodeAction(
    private val p: HostPasscode,
    private val key: ByteArray,
    private val shown: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        shown.value = HostPasscodeStore.reveal(p, key)?.let(PasscodeFormat::pretty)
            ?: "This passcode cannot be shown again"
    }
}
