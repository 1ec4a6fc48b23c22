/*
 * Renders one row of the call-in queue list by index and hands CallInRow three callbacks: play,
 * done and delete. Play launches in the given scope and runs LocalSpeaker.playFile on the IO
 * dispatcher. It then writes a status line to lineState and logs the outcome. Done and delete ask
 * the queue to change the item. Only when the queue reports a change do they log and reload
 * itemsState through refreshCallInQueue.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Row content for one entry of the call-in queue list, with play, done and delete actions.
class CallInItemContent(
    private val items: List<CallInItem>,
    private val format: SimpleDateFormat,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit,
    private val queue: CallInQueue,
    private val lineState: MutableState<String>,
    private val itemsState: MutableState<List<CallInItem>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be valid for items, which is fixed at construction, so items must be the
        // same list the lazy layout counts.
        val item = items[index]
        val onPlay: () -> Unit = remember(scope, item, log) {
            {
                scope.launch {
                    // runCatching turns a thrown playback error into a failed Result, so the
                    // failure message is set instead of the coroutine failing.
                    val result = withContext(Dispatchers.IO) { runCatching { LocalSpeaker.playFile(item.file) } }
                    lineState.value =
                        if (result.isSuccess) {
                            "Playing ${item.listenerName} on this PC's speakers."
                        } else {
                            "Could not play this file on the PC speakers."
                        }
                    // For item id 7 this logs "call-in play 7" on success and "call-in play 7
                    // (reason)" on failure; with no exception, orEmpty appends nothing.
                    log("call-in play ${item.id}" + result.exceptionOrNull()?.let { " (${it.message})" }.orEmpty())
                }
            }
        }
        val onDone: () -> Unit = remember(queue, item, log) {
            {
                // A false return leaves the log and itemsState untouched.
                if (queue.markDone(item.id)) {
                    log("call-in done ${item.id}")
                    refreshCallInQueue(queue, itemsState)
                }
            }
        }
        val onDelete: () -> Unit = remember(queue, item, log) {
            {
                if (queue.delete(item.id)) {
                    log("call-in deleted ${item.id}")
                    refreshCallInQueue(queue, itemsState)
                }
            }
        }
        CallInRow(item, format, onPlay, onDone, onDelete)
    }
}
