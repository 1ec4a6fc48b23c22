/*
 * Exercises the station's community chat at two levels: over HTTP against a live HostRuntime, and
 * directly on CommunityChat with a clock the test controls. Over HTTP, listeners authenticate with
 * the X-ARZ-Passcode header and the moderator with X-ARZ-Admin. The live tests build a station
 * with station() and drive it through call(), read() and say(), which each return the status code
 * paired with the body text. The direct tests read time through a lambda over the shared now field
 * and add to it to cross mute, rate and duplicate windows, so no test sleeps. Every test runs with
 * user.home pointed at a fresh temp directory, which homeBack restores afterwards.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ChatTest {
    /**
     * Holds the station file, the passcode key file and the chat folder that the tests create.
     */
    private val dir: File = Files.createTempDirectory("chat").toFile()
    /**
     * Captured when the instance is built, before homeAside replaces it, so homeBack can put the
     * real value back.
     */
    private val home = System.getProperty("user.home")
    private val http = HttpClient.newHttpClient()
    /**
     * Milliseconds read by CommunityChat and ChatRateLimiter through a lambda; tests move time by
     * adding to it.
     */
    private var now = 1_000_000_000L

    /**
     * Sends anything the code resolves under user.home into the temp dir for the length of the
     * test.
     */
    @BeforeTest fun homeAside() { System.setProperty("user.home", dir.path) }
    @AfterTest fun homeBack() { System.setProperty("user.home", home) }

    /** A live station on a free port with two passcodes, "Ann" and "Bob"; gives the runtime and both codes. */
    private fun station(): Triple<HostRuntime, String, String> {
        val f = File(dir, "station.json")
        // Both codes are issued with this one key.
        val key = PasscodeCrypto.loadKey(File(dir, "passcodes.key"))
        // issue returns the updated config together with the plain code; the second issue starts
        // from c1, so c2 holds both entries. Port 0 lets the server take any free port.
        val (c1, ann) = HostPasscodeStore.issue(StationConfig(port = 0), "Ann", key)
        val (c2, bob) = HostPasscodeStore.issue(c1, "Bob", key)
        // Saved before the runtime starts, so configFile matches the config in memory; the chat
        // keeps its admin key in a chat folder beside this file.
        StationConfig.save(c2, f)
        return Triple(HostRuntime(c2, configFile = f, mdnsEnabled = false), ann, bob)
    }

    /**
     * Sends one request to the runtime on the loopback address and returns the status code paired
     * with the body text.
     */
    private fun call(rt: HostRuntime, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val b = HttpRequest.newBuilder(URI("http://127.0.0.1:${rt.server.port}$path"))
        headers.forEach { (k, v) -> b.header(k, v) }
        // A body turns the request into a JSON POST; with no body the builder's default GET is
        // sent.
        if (body != null) b.POST(HttpRequest.BodyPublishers.ofString(body)).header("content-type", "application/json")
        val r = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        return r.statusCode() to r.body()
    }

    private fun obj(s: String): JsonObject = Json.parseToJsonElement(s).jsonObject
    /**
     * Lists the text of each entry in the feed's messages array, in feed order; a missing key
     * throws a NullPointerException.
     */
    private fun texts(feed: String): List<String> =
        obj(feed)["messages"]!!.jsonArray.map { it.jsonObject["text"]!!.jsonPrimitive.content }

    /** Chat as a listener through the passcode gate. */
    private fun read(rt: HostRuntime, code: String) = call(rt, "/v1/chat?since=0", headers = mapOf("X-ARZ-Passcode" to code))
    /**
     * Posts to the same endpoint that read queries; the passcode header decides who the poster is.
     */
    private fun say(rt: HostRuntime, code: String, body: String) = call(rt, "/v1/chat", body, mapOf("X-ARZ-Passcode" to code))

    @Test
    fun twoListenersChatThroughTheStation() {
        val (rt, ann, bob) = station()
        rt.use {
            // The feed also describes the caller, and Ann's passcode label becomes her chat name.
            val me = obj(read(rt, ann).second)["me"]!!.jsonObject
            assertEquals("Ann", me["name"]!!.jsonPrimitive.content)
            assertEquals(200, say(rt, ann, """{"text":"hello all"}""").first)
            // With private set to true, Bob's text goes to the station only.
            assertEquals(200, say(rt, bob, """{"text":"just for the station","private":true}""").first)
            // The private post reaches its writer and the station, not the other listener.
            assertEquals(listOf("hello all"), texts(read(rt, ann).second))
            assertEquals(listOf("hello all", "just for the station"), texts(read(rt, bob).second))
            // The admin view from 0 sees both posts, the private one included.
            assertEquals(2, rt.server.chat.adminView(0).size)
            // Both passcode labels are the users' labels in the station's chat.
            assertEquals(setOf("Ann", "Bob"), rt.server.chat.users().map { it.label }.toSet())
            // A code that was never issued is refused at the gate with 401.
            assertEquals(401, read(rt, "WRONG-CODE").first)
        }
    }

    @Test
    fun theWebAdminPageModeratesWithItsKey() {
        val (rt, ann, bob) = station()
        rt.use {
            val chat = rt.server.chat
            // The key shown in the tab is the one kept in chat/admin.key beside the config.
            assertEquals(chat.getAdminKey(), File(dir, "chat/admin.key").readText())
            // The moderator page itself loads without the admin header.
            assertTrue(call(rt, "/chat-admin").second.contains("Chatbox Admin"))
            // With a body it posts an action, and without one it lists everything from since=0.
            // The key defaults to the real one, so the last check can pass a wrong key.
            fun admin(body: String? = null, key: String = chat.getAdminKey()) =
                call(rt, "/v1/chat/admin" + (if (body == null) "?since=0" else ""), body, mapOf("X-ARZ-Admin" to key))

            // Each read registers its listener with the chat, so both appear in the admin user
            // list.
            read(rt, ann); read(rt, bob)
            val ids = obj(admin().second)["users"]!!.jsonArray.associate {
                it.jsonObject["label"]!!.jsonPrimitive.content to it.jsonObject["id"]!!.jsonPrimitive.content
            }
            val a = ids.getValue("Ann"); val b = ids.getValue("Bob")

            // A 60-minute mute makes Ann's next post fail with 403 instead of being stored.
            assertEquals(200, admin("""{"action":"mute","user":"$a","minutes":60}""").first)
            assertEquals(403, say(rt, ann, """{"text":"can I talk?"}""").first)
            assertEquals(200, admin("""{"action":"unmute","user":"$a"}""").first)
            // Keeps the id of Ann's accepted post for the delete action further down.
            val posted = obj(say(rt, ann, """{"text":"thanks"}""").second)["message"]!!.jsonObject["id"]!!.jsonPrimitive.content

            // An admin message with a to field reaches only that user: Ann sees it after her own
            // post, and Bob sees only her post.
            assertEquals(200, admin("""{"action":"send","text":"only for Ann","to":"$a"}""").first)
            assertEquals(listOf("thanks", "only for Ann"), texts(read(rt, ann).second))
            assertEquals(listOf("thanks"), texts(read(rt, bob).second))

            // Deleting by message id takes it out of Ann's feed, leaving the direct message.
            assertEquals(200, admin("""{"action":"delete","id":"$posted"}""").first)
            assertEquals(listOf("only for Ann"), texts(read(rt, ann).second))

            // Bob has no other posts in this test, so these two are all that deleteUser can find.
            say(rt, bob, """{"text":"one"}"""); say(rt, bob, """{"text":"two"}""")
            // deleteUser answers with the number of messages removed, here 2 for "one" and "two".
            assertEquals("2", obj(admin("""{"action":"deleteUser","user":"$b"}""").second)["deleted"]!!.jsonPrimitive.content)
            // A removed listener whose passcode is still valid gets 403, not 401. restore lets the
            // same code read again.
            assertEquals(200, admin("""{"action":"remove","user":"$b"}""").first)
            assertEquals(403, read(rt, bob).first)
            assertEquals(200, admin("""{"action":"restore","user":"$b"}""").first)
            assertEquals(200, read(rt, bob).first)

            // Errors are mapped as follows: an unknown user gives 404, an unknown action or a body
            // that is not JSON gives 400, and a wrong admin key gives 401.
            assertEquals(404, admin("""{"action":"mute","user":"nobody"}""").first)
            assertEquals(400, admin("""{"action":"shout"}""").first)
            assertEquals(400, admin("not json").first)
            assertEquals(401, admin(key = "AAAA-BBBB-CCCC-DDDD").first)
        }
    }

    @Test
    fun theTabsButtonsModerateTheChat() {
        // This chat persists under dir/chat and reads its time from now.
        val chat = CommunityChat(File(dir, "chat"), { now })
        val ann = chat.touch("a", "Ann", null)
        val bob = chat.touch("b", "Bob", null)
        // Plain state holders take the place of the tab's UI state; each action writes its
        // refreshed lists and line text into them.
        val msgs = mutableStateOf(emptyList<ChatMessage>())
        val users = mutableStateOf(emptyList<ChatUser>())
        val to = mutableStateOf<String?>(null)
        val line = mutableStateOf("")
        val log = mutableListOf<String>()

        // Each action factory returns a click handler, and the trailing () runs it at once. The
        // log lambda collects one line per action, and the list is checked at the end.
        mute1hAction(chat, ann, { log += it }, msgs, users)()
        assertEquals("muted", (chat.post("a", "hi") as ChatResult.Rejected).reason)
        // The action also refreshes users, so Ann's mutedUntil already lies ahead of now.
        assertTrue(users.value.first { it.id == "a" }.mutedUntil > now)
        unmuteAction(chat, ann, { log += it }, msgs, users)()
        assertTrue(chat.post("a", "hi") is ChatResult.Ok)

        // Sets the reply target to Ann's id; hostPost with that target sends only to her.
        privateReplyAction(ann, to)()
        assertTrue(chat.hostPost("Station", "just you", to.value) is ChatResult.Ok)
        assertEquals(listOf("hi", "just you"), chat.listenerView("a", 0).map { it.text })
        assertEquals(listOf("hi"), chat.listenerView("b", 0).map { it.text })

        // Ann's only stored message is "hi", so the count is 1. The host's private message to her
        // is not hers and stays.
        deleteAllMsgsAction(chat, ann, { log += it }, line, msgs, users)()
        assertEquals("Deleted 1 message(s) from Ann.", line.value)
        assertEquals(listOf("just you"), msgs.value.map { it.text })

        // Removing Ann also clears the pending reply target.
        removeAction(chat, ann, { log += it }, to, msgs, users)()
        assertEquals(null, to.value)
        assertEquals("removed", (chat.post("a", "back?") as ChatResult.Rejected).reason)
        allowBackAction(chat, ann, { log += it }, msgs, users)()
        muteForeverAction(chat, bob, { log += it }, msgs, users)()
        // A year passes: 365 × 24 × 3 600 000 = 31 536 000 000 ms. Ann, allowed back, can post,
        // while Bob's mute has no end.
        now += 365L * 24 * 3_600_000
        assertTrue(chat.post("a", "back!") is ChatResult.Ok)
        assertEquals("muted", (chat.post("b", "still?") as ChatResult.Rejected).reason)
        // ChatHttp.user reports a mute without an end as mutedUntil -1.
        assertEquals(-1L, ChatHttp.user(chat.user("b")!!, now)["mutedUntil"]!!.jsonPrimitive.content.toLong())
        // One log line per action, in the order the actions ran.
        assertEquals(listOf("chat: muted Ann 1h", "chat: unmuted Ann", "chat: deleted 1 from Ann",
            "chat: removed Ann", "chat: restored Ann", "chat: muted Bob"), log)
    }

    @Test
    fun linksAndBadWordsAreKeptOut() {
        // With a null folder nothing is written to disk.
        val chat = CommunityChat(null, { now })
        chat.touch("a", "Ann", null)
        // The posts are a minute apart so that the rate limiter never answers first; all four ways
        // of writing a link are refused with the reason link.
        for (t in listOf("see www.example.com", "http://x.y", "go to ab.com/page", "visit radio.io now")) {
            now += 60_000
            assertEquals("link", (chat.post("a", t) as ChatResult.Rejected).reason, t)
        }
        now += 60_000
        // A one-letter label is no domain.
        assertTrue(chat.post("a", "a.com is fine") is ChatResult.Ok)
        now += 60_000
        // A filtered word keeps its first letter and its length, and the rest becomes asterisks,
        // so seven letters give one letter and six stars. The post is still accepted.
        assertEquals("what the f****** s***", ((chat.post("a", "what the fucking shit") as ChatResult.Ok).message.text))
        now += 60_000
        // Spaces, a zero-width space and a newline together count as empty.
        assertEquals("empty", (chat.post("a", " \u200B\n ") as ChatResult.Rejected).reason)
        // A user id that was never touched is rejected as unknown.
        assertEquals("unknown", (chat.post("nobody", "hi") as ChatResult.Rejected).reason)
        // Reserved and too-short names fall back; a blank name keeps the last one.
        assertEquals("Listener", chat.touch("c", "", "Station Admin").name)
        // A one-character name is too short and falls back to the default.
        assertEquals("Listener", chat.touch("d", "", "x").name)
        assertEquals("Zed", chat.touch("d", "", "Zed").name)
        // A name that is blank once trimmed keeps the earlier Zed.
        assertEquals("Zed", chat.touch("d", "", " ").name)
    }

    @Test
    fun floodsAndRepeatsAreSlowedDown() {
        val chat = CommunityChat(null, { now })
        chat.touch("a", "Ann", null)
        // Five posts at the same instant pass; the sixth is throttled with 429.
        repeat(5) { assertTrue(chat.post("a", "msg $it") is ChatResult.Ok) }
        assertEquals(429, (chat.post("a", "msg 5") as ChatResult.Rejected).code)
        // Just over 10 s later, the same text passes.
        now += 10_001
        assertTrue(chat.post("a", "msg 5") is ChatResult.Ok)
        now += 10_001
        // Another 10 s on, the same text in different case is refused as a duplicate.
        assertEquals("duplicate", (chat.post("a", "MSG 5") as ChatResult.Rejected).reason)
        now += 30_000
        // Accepted at T, refused at T + 10 001 and accepted at T + 40 001, so a repeat is refused
        // only for a limited time.
        assertTrue(chat.post("a", "msg 5") is ChatResult.Ok)
        // Thirty posts in five minutes is the cap, however slowly they come.
        val lim = ChatRateLimiter({ now })
        // The posts are 9 s apart, so the 31st lands at 279 s, still inside 300 s, and is slow.
        // The count is kept per key, which lets v pass.
        repeat(30) { now += 9_000; assertEquals(null, lim.check("u", "n$it")) }
        now += 9_000
        assertEquals("slow", lim.check("u", "n30"))
        assertEquals(null, lim.check("v", "n30"))
    }

    @Test
    fun mutesRunOutAndRemovalHolds() {
        val chat = CommunityChat(File(dir, "chat"), { now })
        chat.touch("a", "Ann", null)
        // mute takes minutes, 60 here.
        chat.mute("a", 60)
        now += 59 * 60_000L
        // At 59 minutes the mute still holds, and the post is refused with 403.
        assertEquals(403, (chat.post("a", "yet?") as ChatResult.Rejected).code)
        now += 60_000L
        // At exactly 60 minutes the mute has run out.
        assertTrue(chat.post("a", "now") is ChatResult.Ok)
        chat.mute("a", 0)
        chat.remove("a")
        assertEquals("removed", (chat.post("a", "hi") as ChatResult.Rejected).reason)
        // A removed user is not counted as online.
        assertEquals(0, chat.online())
        // Moderation, messages and the admin key survive a restart; allowing back clears the mute.
        val key = chat.getAdminKey()
        // A second instance over the same folder reloads the state the first one saved.
        val again = CommunityChat(File(dir, "chat"), { now })
        assertEquals(key, again.getAdminKey())
        // The admin key check ignores case and hyphens.
        assertTrue(again.checkAdmin(key.lowercase().replace("-", "")))
        // Only the accepted "now" was stored; the rejected "yet?" and "hi" left nothing.
        assertEquals(listOf("now"), again.adminView(0).map { it.text })
        assertTrue(again.user("a")!!.removed)
        again.restore("a")
        now += 60_000L
        assertTrue(again.post("a", "back") is ChatResult.Ok)
    }
}
