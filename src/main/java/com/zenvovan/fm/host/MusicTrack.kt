package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * One queued track. [id] is stable across moves and restarts; [url] is the
 * validated URL (display labels are derived from it, see MusicUrls.label).
 */
@Serializable
data class MusicTrack(val id: String, val url: String)
