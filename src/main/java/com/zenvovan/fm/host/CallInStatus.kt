package com.zenvovan.fm.host

/** Where a call-in stands; saved as `name.lowercase()` in `call-in/queue.json`. */
enum class CallInStatus { PENDING, DONE }
