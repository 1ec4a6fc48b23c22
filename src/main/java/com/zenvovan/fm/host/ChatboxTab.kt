/*
 * Gives the operator the running station's community chat: the admin key and web admin addresses,
 * a user list with moderation, a message list that can be narrowed to one user, and a reply box.
 * The lists are snapshots in Compose state. refresh reloads them from the chat on a three-second
 * poll and after each send, so changes made through the row items appear by the next reload at the
 * latest. The chat object comes from the live server, so while the station is stopped the tab
 * shows only a hint.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay

/** Reloads the tab's message and user lists from [chat]. */
internal fun refresh(chat: CommunityChat, msgs: MutableState<List<ChatMessage>>, users: MutableState<List<ChatUser>>) {
    // Both lists are replaced whole, each from a single call on chat, so old and new entries are
    // never merged.
    msgs.value = chat.adminView(0)
    users.value = chat.users()
}

/**
 * The Chatbox tab: the live station's chat (the instance its server writes to), with the admin key
 * and page address, the users and their moderation buttons, the messages, and the station's reply box.
 */
@Composable
fun ChatboxTab(app: HostApp) {
    val rt = app.runtime
    Text(L("Community Chatbox"), style = MaterialTheme.typography.titleLarge)
    // Stopped station: only the title and the hint are shown, and everything below is skipped.
    if (rt == null) {
        Text(L("The chat runs while the station is live. Go live in the Station tab to open it."))
        return
    }
    val chat = rt.server.chat
    // The lists, recipient, filter, line, draft and key are all keyed on chat. A new server's chat
    // therefore starts with fresh lists, no recipient or filter, and an empty draft.
    val msgs = remember(chat) { mutableStateOf(chat.adminView(0)) }
    val users = remember(chat) { mutableStateOf(chat.users()) }
    // null = to everyone.
    val to = remember(chat) { mutableStateOf<String?>(null) }
    // filter holds a user id; null shows every message.
    val filter = remember(chat) { mutableStateOf<String?>(null) }
    val line = remember(chat) { mutableStateOf("") }
    val draft = remember(chat) { mutableStateOf("") }
    val key = remember(chat) { mutableStateOf(chat.getAdminKey()) }
    val pickTo = remember { mutableStateOf(false) }
    val fmt = remember { SimpleDateFormat("MMM d, HH:mm") }
    // Listeners post through the server; poll like the web admin page does.
    LaunchedEffect(chat) {
        while (true) {
            refresh(chat, msgs, users)
            delay(3000)
        }
    }
    // Falls back to the raw id when no user has it, and to an empty string for null. For example,
    // nameOf("u7") with no such user gives "u7".
    fun nameOf(id: String?): String = users.value.find { it.id == id }?.name ?: id.orEmpty()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SelectionContainer {
            Column {
                Text(L("Admin key") + ": " + key.value, style = MaterialTheme.typography.bodyMedium)
                Text(
                    L("Web admin page") + ": " + (listOf("http://127.0.0.1:${rt.server.port}") + rt.lanUrls)
                        .joinToString("  ·  ") { "$it/chat-admin" },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The shown key is replaced by whatever newAdminKey returns, and the change is logged.
            TextButton(onClick = { key.value = chat.newAdminKey(); app.log("chat: new admin key") }) { Text(L("New key")) }
            Text(
                "${users.value.size} ${L("members")} · ${chat.online()} ${L("online now")}" +
                    (if (line.value.isNotEmpty()) "  —  ${line.value}" else ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shown only while a user filter is set; clearing the filter brings back the whole
            // list.
            if (filter.value != null) TextButton(onClick = { filter.value = null }) { Text(L("All messages")) }
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val us = users.value
            // The item classes are called from a lambda: the Compose compiler gives a class that
            // implements a composable function type no bridge for the list to call it through.
            val userItem = UserListItem(us, System.currentTimeMillis(), filter, fmt, chat, app::log, to, msgs, users, line)
            LazyColumn(Modifier.width(330.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(us.size, ItemKeyAt({ (it as ChatUser).id }, us), IndexedUserContentType(NullContentType, us)) {
                    userItem(this, it)
                }
            }
            // As on the web admin page, a chosen user shows what they wrote and what was sent to them.
            val shown = msgs.value.filter { m -> filter.value.let { it == null || m.fromId == it || m.to == it } }
            val listState = rememberLazyListState()
            // Keyed on the count, so the list jumps to the newest message when messages arrive or
            // when the filter changes the count, not on every poll.
            LaunchedEffect(shown.size) { if (shown.isNotEmpty()) listState.scrollToItem(shown.size - 1) }
            val messageItem = MessageListItem(shown, ::nameOf, fmt, chat, app::log, to, msgs, users)
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(shown.size, IndexedMessageKey({ it!!.id }, shown), IndexedMessageContentType(ItemsNullContentType, shown)) {
                    messageItem(this, it)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                OutlinedButton(onClick = { pickTo.value = true }) {
                    Text(to.value?.let { L("Private") + ": " + nameOf(it) } ?: L("To: Everyone (group)"))
                }
                DropdownMenu(expanded = pickTo.value, onDismissRequest = { pickTo.value = false }) {
                    DropdownMenuItem(text = { Text(L("To: Everyone (group)")) }, onClick = { to.value = null; pickTo.value = false })
                    // Removed users are left out of the recipient menu but stay in the user list.
                    users.value.filterNot { it.removed }.forEach { u ->
                        DropdownMenuItem(
                            text = { Text(L("Private") + ": " + u.name + if (u.label.isNotBlank() && u.label != u.name) " (${u.label})" else "") },
                            onClick = { to.value = u.id; pickTo.value = false },
                        )
                    }
                }
            }
            // Text typed past ChatRules.MAX_LEN is cut off, so the draft never exceeds it.
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it.take(ChatRules.MAX_LEN) },
                modifier = Modifier.weight(1f),
                placeholder = { Text(L("Write a reply…")) },
            )
            // hostPost posts under the station's label. Ok clears the draft and the error line;
            // Rejected keeps the draft and shows the translated error. In both cases the lists are
            // reloaded straight after.
            Button(onClick = {
                when (val r = chat.hostPost(rt.server.stationLabel(), draft.value, to.value)) {
                    is ChatResult.Ok -> {
                        draft.value = ""; line.value = ""
                        app.log("chat: sent " + (to.value?.let { "privately to ${nameOf(it)}" } ?: "to everyone"))
                    }
                    is ChatResult.Rejected -> line.value = L(r.error)
                }
                refresh(chat, msgs, users)
            }) { Text(L("Send")) }
        }
    }
}
