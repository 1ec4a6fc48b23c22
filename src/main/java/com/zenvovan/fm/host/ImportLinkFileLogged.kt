package com.zenvovan.fm.host

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Each import message is appended to the host screen log.
 */
private suspend fun importLinkFileLogged(logs: SnapshotStateList<String>): StationConfig? =
  PlugAndPlay.importLinkFile { m -> appendHostScreenLog(logs, m) }
