package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * No clamping here. The volume state can hold values outside 0..100 until it is persisted.
 */
private fun LocalRadioPanelLambda15(volumeDelegate: MutableState<Int>, value: Int) = run { volumeDelegate.value = value }

private fun LocalRadioPanelLambda17(adVolumeDelegate: MutableState<Int>) = adVolumeDelegate.value

private fun LocalRadioPanelLambda18(adVolumeDelegate: MutableState<Int>, value: Int) = run { adVolumeDelegate.value = value }

private fun LocalRadioPanelLambda20(tickDelegate: MutableState<Int>) = tickDelegate.value

private fun LocalRadioPanelLambda21(tickDelegate: MutableState<Int>, value: Int) = run { tickDelegate.value = value }

fun LocalRadioPanelLambda24(latestDelegate: MutableState<RadioSignal>): RadioSignal = latestDelegate.value

fun LocalRadioPanelLambda25(latestDelegate: MutableState<RadioSignal>, value: RadioSignal) = run { latestDelegate.value = value }

private fun LocalRadioPanelLambda27(flashDelegate: MutableState<RadioSignal>): RadioSignal = flashDelegate.value

fun LocalRadioPanelLambda28(flashDelegate: MutableState<RadioSignal>, value: RadioSignal) = run { flashDelegate.value = value }

fun LocalRadioPanelLambda30(historyDelegate: MutableState<List<RadioSignal>>): List<RadioSignal> = historyDelegate.value

fun LocalRadioPanelLambda31(historyDelegate: MutableState<List<RadioSignal>>, value: List<RadioSignal>) = run { historyDelegate.value = value }

private fun LocalRadioPanelLambda33(signalErrDelegate: MutableState<String>): String = signalErrDelegate.value

fun LocalRadioPanelLambda34(signalErrDelegate: MutableState<String>, value: String) = run { signalErrDelegate.value = value }

private fun LocalRadioPanelLambda36(autoJoinAttemptedDelegate: MutableState<Boolean>): Boolean = autoJoinAttemptedDelegate.value

private fun LocalRadioPanelLambda37(autoJoinAttemptedDelegate: MutableState<Boolean>, value: Boolean) = run { autoJoinAttemptedDelegate.value = value }

/** Persist `code` (defaults to the current passcode) plus the current
 *  auto-join + volume settings. Volumes are clamped to 0..100 and the
 *  passcode is trimmed before saving. */
private fun LocalRadioPanelPersist(
    prefsFile: File,
    passcodeDelegate: MutableState<String>,
    autoJoinDelegate: MutableState<Boolean>,
    volumeDelegate: MutableState<Int>,
    adVolumeDelegate: MutableState<Int>,
    code: String = LocalRadioPanelLambda2(passcodeDelegate),
    join: Boolean = LocalRadioPanelLambda5(autoJoinDelegate),
    vol: Int = LocalRadioPanelLambda14(volumeDelegate),
    adVol: Int = LocalRadioPanelLambda17(adVolumeDelegate),
) = run {
    // The trailing positional 2 fills the fifth Prefs parameter. Kotlin accepts it after named
    // arguments only because those named arguments sit in their declared order.
    RadioListenerStore.save(RadioListenerStore.Prefs(
        passcode = code.trim(),
        autoJoin = join,
        volume = vol.coerceIn(0, 100),
        adVolume = adVol.coerceIn(0, 100),
        2,
    ), prefsFile)
}

/**
 * The UI flags and the saved prefs are updated on the caller's thread before playback is launched.
 * Only runPlayback moves onto Dispatchers.IO.
 */
private fun LocalRadioPanelStartPlay(
    scope: kotlinx.coroutines.CoroutineScope,
    joinedDelegate: MutableState<Boolean>,
    editingPasscodeDelegate: MutableState<Boolean>,
    prefsFile: File,
    passcodeDelegate: MutableState<String>,
    autoJoinDelegate: MutableState<Boolean>,
    volumeDelegate: MutableState<Int>,
    adVolumeDelegate: MutableState<Int>,
    player: LocalRadioPlayer,
    port: Int,
    bump: () -> Int,
    code: String,
) = run {
    LocalRadioPanelLambda9(joinedDelegate, true)
    LocalRadioPanelLambda12(editingPasscodeDelegate, false)
    // code is passed explicitly so the saved passcode is the one being played. It is trimmed on
    // save, but runPlayback receives it as given.
    LocalRadioPanelPersist(
        prefsFile, passcodeDelegate, autoJoinDelegate, volumeDelegate, adVolumeDelegate,
        code = code,
    )
    scope.launch {
        withContext(Dispatchers.IO) {
            runPlayback(player, port, code, volumeDelegate, bump)
        }
    }
}

private fun RadioAdArtworkLambda5(idxDelegate: MutableState<Int>) = idxDelegate.value

private fun RadioAdArtworkLambda6(idxDelegate: MutableState<Int>, value: Int) = run { idxDelegate.value = value }

private fun RadioAdArtworkLambda9(statusDelegate: MutableState<String>) = statusDelegate.value

private fun RadioAdArtworkLambda10(statusDelegate: MutableState<String>, value: String) = run { statusDelegate.value = value }

/**
 * The player is stopped and the panel marked not joined before onClose runs, so the close callback
 * sees a stopped player.
 */
private fun LocalRadioPanelLambda42_0_0_0(player: LocalRadioPlayer, onClose: () -> Unit, joinedDelegate: MutableState<Boolean>) = run {
    player.stop()
    LocalRadioPanelLambda9(joinedDelegate, false)
    onClose()
}

private fun LocalRadioPanelLambda42_3_0(live: Boolean, player: LocalRadioPlayer, bump: () -> Int, passcodeDelegate: MutableState<String>, scope: kotlinx.coroutines.CoroutineScope, joinedDelegate: MutableState<Boolean>, editingPasscodeDelegate: MutableState<Boolean>, prefsFile: File, autoJoinDelegate: MutableState<Boolean>, volumeDelegate: MutableState<Int>, adVolumeDelegate: MutableState<Int>, port: Int) = run {
    // When not live, only an error is shown. joined stays unchanged and nothing is persisted.
    if (!live) {
                    player.setUiError("Go live on the Station tab first")
                    bump()
                } else LocalRadioPanelStartPlay(scope, joinedDelegate, editingPasscodeDelegate, prefsFile, passcodeDelegate, autoJoinDelegate, volumeDelegate, adVolumeDelegate, player, port, bump, code = LocalRadioPanelLambda2(passcodeDelegate))
}

/**
 * Forgetting drops the saved prefs and clears the passcode, then reopens the passcode editor and
 * leaves the station. bump() comes after every state change.
 */
private fun LocalRadioPanelLambda42_5_0(prefsFile: File, player: LocalRadioPlayer, bump: () -> Int, passcodeDelegate: MutableState<String>, editingPasscodeDelegate: MutableState<Boolean>, joinedDelegate: MutableState<Boolean>) = run {
    RadioListenerStore.forget(prefsFile)
                LocalRadioPanelLambda3(passcodeDelegate, "")
                LocalRadioPanelLambda12(editingPasscodeDelegate, true)
                LocalRadioPanelLambda9(joinedDelegate, false)
                player.stop()
                bump()
}

private fun LocalRadioPanelLambda42_6_0(bump: () -> Int, editingPasscodeDelegate: MutableState<Boolean>) = run {
    LocalRadioPanelLambda12(editingPasscodeDelegate, false)
                bump()
}

/**
 * The state keeps the raw value, while the saved copy is clamped, so 130 is stored as 100.
 */
private fun LocalRadioPanelLambda42_8_0(bump: () -> Int, adVolumeDelegate: MutableState<Int>, prefsFile: File, passcodeDelegate: MutableState<String>, autoJoinDelegate: MutableState<Boolean>, volumeDelegate: MutableState<Int>, it: Int) = run {
    LocalRadioPanelLambda18(adVolumeDelegate, it)
                        LocalRadioPanelPersist(
                            prefsFile, passcodeDelegate, autoJoinDelegate, volumeDelegate, adVolumeDelegate,
                            adVol = it,
                        )
                        bump()
}

/**
 * A PLAYING or CONNECTING player is stopped, and an IDLE one starts playback in a new coroutine.
 * bump() runs at once, before that coroutine has made any progress.
 */
private fun LocalRadioPanelLambda42_11_0_0(player: LocalRadioPlayer, scope: kotlinx.coroutines.CoroutineScope, bump: () -> Int, port: Int, volumeDelegate: MutableState<Int>, passcodeDelegate: MutableState<String>) = run {
    when (player.state) {
                            LocalRadioState.PLAYING, LocalRadioState.CONNECTING -> player.stop()
                            LocalRadioState.IDLE -> {
                                scope.launch {
                                    startIdlePlayback(player, port, volumeDelegate, passcodeDelegate, bump)
                                }
                            }
                        }
                        bump()
}

/**
 * toInt() truncates toward zero, so a slider value of 72.8 becomes 72. The in-memory volume and
 * setVolumePercent get that raw value, and only the saved copy is clamped to 0..100.
 */
private fun LocalRadioPanelLambda42_13_0_0(player: LocalRadioPlayer, bump: () -> Int, volumeDelegate: MutableState<Int>, prefsFile: File, passcodeDelegate: MutableState<String>, autoJoinDelegate: MutableState<Boolean>, adVolumeDelegate: MutableState<Int>, it: Float) = run {
    LocalRadioPanelLambda15(volumeDelegate, it.toInt())
                            player.setVolumePercent(LocalRadioPanelLambda14(volumeDelegate))
                            LocalRadioPanelPersist(prefsFile, passcodeDelegate, autoJoinDelegate, volumeDelegate, adVolumeDelegate, vol = LocalRadioPanelLambda14(volumeDelegate))
                            bump()
}

/**
 * Same flow as the main volume slider: truncate, apply to the player, persist, then bump. The
 * player receives the unclamped value.
 */
private fun LocalRadioPanelLambda42_14_0_0(player: LocalRadioPlayer, bump: () -> Int, adVolumeDelegate: MutableState<Int>, prefsFile: File, passcodeDelegate: MutableState<String>, autoJoinDelegate: MutableState<Boolean>, volumeDelegate: MutableState<Int>, it: Float) = run {
    LocalRadioPanelLambda18(adVolumeDelegate, it.toInt())
                            player.setAdVolumePercent(LocalRadioPanelLambda17(adVolumeDelegate))
                            LocalRadioPanelPersist(prefsFile, passcodeDelegate, autoJoinDelegate, volumeDelegate, adVolumeDelegate, adVol = LocalRadioPanelLambda17(adVolumeDelegate))
                            bump()
}

/**
 * Leaves the station and reopens the passcode editor so a new code can be entered.
 */
private fun LocalRadioPanelLambda42_19_0_0(player: LocalRadioPlayer, bump: () -> Int, joinedDelegate: MutableState<Boolean>, editingPasscodeDelegate: MutableState<Boolean>) = run {
    player.stop()
                LocalRadioPanelLambda9(joinedDelegate, false)
                LocalRadioPanelLambda12(editingPasscodeDelegate, true)
                bump()
}

/**
 * Leaves the station but keeps the passcode editor closed.
 */
private fun LocalRadioPanelLambda42_19_1_0(player: LocalRadioPlayer, bump: () -> Int, joinedDelegate: MutableState<Boolean>) = run {
    player.stop()
                LocalRadioPanelLambda9(joinedDelegate, false)
                bump()
}

private fun LocalRadioPanelLambda42_20_0(prefsFile: File, player: LocalRadioPlayer, bump: () -> Int, passcodeDelegate: MutableState<String>, editingPasscodeDelegate: MutableState<Boolean>, joinedDelegate: MutableState<Boolean>) = run {
    RadioListenerStore.forget(prefsFile)
                LocalRadioPanelLambda3(passcodeDelegate, "")
                LocalRadioPanelLambda12(editingPasscodeDelegate, true)
                LocalRadioPanelLambda9(joinedDelegate, false)
                player.stop()
                bump()
}
