/*
 * Turns chat state and post or admin outcomes into JSON bodies, paired with HTTP status codes
 * where a reply can fail, and serves one self-contained admin page. Both poll builders read the
 * same CommunityChat values: the revision, the online count and a view filtered by `since`. Each
 * message passes through msg, so listener and admin payloads share field names. adminFeed also
 * adds recipient names and per-user rows built by user. adminAction parses a JSON body, picks a
 * branch by its "action" field and funnels each outcome through result, done or err, so every
 * reply it builds carries an "ok" flag.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * HTTP side of the Community Chatbox.
 *
 * Shapes the JSON for the listener and admin polls, dispatches admin actions and
 * builds the admin page's HTML/JS. Everything here is pure: it works only on the
 * values passed in.
 */
object ChatHttp {

    /** One message as JSON (private = addressed to someone); the admin also gets the recipient's name. */
    fun msg(m: ChatMessage, forAdmin: Boolean = false): JsonObject = buildJsonObject {
        put("id", m.id)
        put("rev", m.rev)
        put("at", m.at)
        put("fromId", m.fromId)
        put("from", m.fromName)
        put("role", m.role)
        put("text", m.text)
        put("deleted", m.deleted)
        // "private" is derived only from whether a recipient is set, so a message whose `to` is
        // null is public.
        put("private", m.to != null)
        // The "to" key is left out entirely for public messages rather than written as JSON null.
        m.to?.let { put("to", it) }
        // Only admin output carries the recipient's display name; listener output never includes
        // it, even when `toName` is set.
        if (forAdmin) m.toName?.let { put("toName", it) }
    }

    /** One user's status as the admin sees it; an indefinite mute is reported as -1. */
    fun user(u: ChatUser, now: Long): JsonObject = buildJsonObject {
        put("id", u.id)
        put("name", u.name)
        put("label", u.label)
        put("lastSeen", u.lastSeen)
        put("posts", u.posts)
        // Muted is judged against the caller's `now` with a strict comparison, so a mute ending
        // exactly at `now` already counts as over (mutedUntil 1000, now 1000 → false).
        put("muted", u.mutedUntil > now)
        // Long.MAX_VALUE marks an indefinite mute and becomes -1, because a browser's
        // double-precision numbers cannot hold that value exactly.
        put("mutedUntil", if (u.mutedUntil == Long.MAX_VALUE) -1L else u.mutedUntil)
        put("removed", u.removed)
    }

    /** Listener poll response: everything since `since` (what they may see) + update-check. */
    fun listenerFeed(
        chat: CommunityChat,
        room: String,
        me: ChatUser,
        since: Long,
        now: Long = System.currentTimeMillis(),
    ): JsonObject = buildJsonObject {
        put("ok", true)
        put("room", room)
        // The chat's current revision is returned so the client can send it back as `since` on its
        // next poll.
        put("rev", chat.rev)
        put("online", chat.online())
        // The caller's own mute status uses the same rules as user(), so a listener can see its
        // own mute, including the -1 indefinite case.
        putJsonObject("me") {
            put("id", me.id); put("name", me.name)
            put("muted", me.mutedUntil > now)
            put("mutedUntil", if (me.mutedUntil == Long.MAX_VALUE) -1L else me.mutedUntil)
        }
        // `full` is true for a first poll (`since` of zero or below), telling the client to
        // replace its message list rather than merge into it.
        put("full", since <= 0)
        putJsonArray("messages") {
            // listenerView gets the caller's id along with `since`, and each message is serialized
            // without the admin-only recipient name.
            chat.listenerView(me.id, since).forEach { add(msg(it)) }
        }
    }

    /** Admin poll response: the full (unfiltered) feed + every known user's status. */
    fun adminFeed(chat: CommunityChat, room: String, since: Long, now: Long = System.currentTimeMillis()): JsonObject =
        buildJsonObject {
            put("ok", true)
            put("room", room)
            put("rev", chat.rev)
            put("online", chat.online())
            // Same `full` rule as the listener feed; the admin page clears its message map when it
            // sees it.
            put("full", since <= 0)
            putJsonArray("messages") {
                // The `true` flag makes every message include `toName` when one is set.
                chat.adminView(since).forEach { add(msg(it, true)) }
            }
            putJsonArray("users") {
                // At most the first 500 users are sent, in whatever order users() returns them.
                chat.users().take(500).forEach { u -> add(user(u, now)) }
            }
        }

    /** Maps a post outcome to `(httpCode, json)`. */
    fun result(r: ChatResult): Pair<Int, JsonObject> = when (r) {
        is ChatResult.Ok -> 200 to buildJsonObject { put("ok", true); put("message", msg(r.message)) }
        is ChatResult.Rejected -> r.code to buildJsonObject {
            // The rejection's own code becomes the HTTP status, and both the short error and the
            // longer reason are passed through.
            put("ok", false); put("error", r.error); put("reason", r.reason)
        }
    }

    /** Admin action dispatcher → `(httpCode, json)`. */
    fun adminAction(chat: CommunityChat, body: String, defaultName: String): Pair<Int, JsonObject> {
        // Any parse failure returns 400 "bad json", including a body that is valid JSON but not an
        // object, because `jsonObject` throws for non-objects.
        val o = try {
            Json.parseToJsonElement(body).jsonObject
        } catch (_: Throwable) {
            return 400 to err("bad json")
        }
        // Reads a key as its primitive text, so a number such as 60 comes back as "60", and a
        // missing key or JSON null gives null.
        fun s(k: String) = o[k]?.jsonPrimitive?.contentOrNull
        // A missing user id becomes the empty string and is handed to the chat call unchanged.
        val user = s("user").orEmpty()
        // Actions match case-sensitively, and a missing action falls to the 400 branch. For
        // "send", a blank name falls back to `defaultName` and a blank `to` becomes null, which
        // makes the post public. For "mute", a missing or non-numeric "minutes" means 60; the
        // page's "Mute ∞" button sends 0.
        return when (s("action")) {
            "send" -> result(
                chat.hostPost(
                    fromName = s("name")?.takeIf { it.isNotBlank() } ?: defaultName,
                    text = s("text").orEmpty(),
                    to = s("to")?.takeIf { it.isNotBlank() },
                ),
            )
            "delete" -> done(chat.delete(s("id").orEmpty()))
            "mute" -> done(chat.mute(user, o["minutes"]?.jsonPrimitive?.longOrNull ?: 60L))
            "unmute" -> done(chat.unmute(user))
            "remove" -> done(chat.remove(user))
            "restore" -> done(chat.restore(user))
            "deleteUser" -> {
                // deleteAllFrom returns how many messages it removed; the reply is 200 even when
                // that count is zero or the user is unknown.
                val n = chat.deleteAllFrom(user)
                // The count is returned as "deleted" so the caller can report how many messages
                // went.
                200 to buildJsonObject { put("ok", true); put("deleted", n) }
            }
            else -> 400 to err("unknown action")
        }
    }

    /**
     * A false outcome from a chat call is always reported as 404 "not found". On success, `extra`
     * can append fields after "ok".
     */
    private fun done(ok: Boolean, extra: JsonObjectBuilder.() -> Unit = {}): Pair<Int, JsonObject> =
        if (ok) 200 to buildJsonObject { put("ok", true); extra() } else 404 to err("not found")

    /**
     * Error body shared by the 400 and 404 paths.
     */
    private fun err(m: String) = buildJsonObject { put("ok", false); put("error", m) }

    // ────────────────────────── Admin page (browser UI) ──────────────────────────

    fun adminPage(room: String): String =
        ADMIN_HTML.replace("{{ROOM}}", room.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))

    /**
     * The page keeps the typed key in localStorage and sends it in the X-ARZ-Admin header; a 401
     * or 429 reply signs out. A poll runs 3 s after the previous one finishes and passes
     * `since=rev`. Deleted messages are dropped from the map. draw sorts by rev, filters by the
     * selected user and stays pinned to the bottom if the view was within 40 px of it. "online"
     * means seen within 120000 ms. Enter sends and Shift+Enter adds a newline. Names and texts go
     * in through textContent, so they render as plain text.
     */
    private val ADMIN_HTML = """<!doctype html><html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<meta name="robots" content="noindex"><title>{{ROOM}} — Chatbox Admin</title>
<style>
:root{--bg:#0f1115;--panel:#181b22;--line:#2a2f3a;--txt:#e9ecf1;--mut:#9aa3b2;--acc:#d4a72c;--red:#e5534b;--priv:#2b2346;--me:#3a2f10}
*{box-sizing:border-box}body{margin:0;font:14px/1.4 system-ui,Segoe UI,Roboto,sans-serif;background:var(--bg);color:var(--txt)}
header{display:flex;align-items:center;gap:12px;padding:10px 16px;border-bottom:1px solid var(--line);background:var(--panel)}
header h1{font-size:16px;margin:0}header .s{color:var(--mut);font-size:12px}.grow{flex:1}
button{background:#262b36;color:var(--txt);border:1px solid var(--line);border-radius:8px;padding:6px 10px;cursor:pointer;font:inherit}
button:hover{border-color:var(--acc)}button.acc{background:var(--acc);color:#111;border-color:var(--acc);font-weight:600}button.red{color:var(--red)}
input,select,textarea{background:#11141a;color:var(--txt);border:1px solid var(--line);border-radius:8px;padding:8px;font:inherit}
main{display:grid;grid-template-columns:300px 1fr;height:calc(100vh - 53px)}@media(max-width:760px){main{grid-template-columns:1fr;height:auto}#users{max-height:40vh}}
#users{border-right:1px solid var(--line);overflow:auto;padding:8px}#chat{display:flex;flex-direction:column;min-height:0}
#msgs{flex:1;overflow:auto;padding:12px 16px;display:flex;flex-direction:column;gap:8px;min-height:300px}
.u{padding:8px;border:1px solid var(--line);border-radius:10px;margin-bottom:6px;background:var(--panel)}.u.sel{border-color:var(--acc)}
.u .n{font-weight:600}.u .l{color:var(--mut);font-size:12px}.u .b{display:flex;flex-wrap:wrap;gap:4px;margin-top:6px}.u .b button{padding:3px 7px;font-size:12px}
.tag{font-size:11px;padding:1px 6px;border-radius:6px;margin-left:4px}.tag.m{background:#4a3b12;color:#f3d27a}.tag.r{background:#4a1616;color:#ff9a94}.tag.on{background:#123a22;color:#7ee2a8}
.m{max-width:760px;padding:8px 10px;border-radius:12px;background:var(--panel);border:1px solid var(--line)}.m.host{background:var(--me);align-self:flex-end}.m.priv{background:var(--priv)}
.m .h{display:flex;gap:8px;align-items:baseline;font-size:12px;color:var(--mut)}.m .h b{color:var(--acc);font-size:13px}.m .t{white-space:pre-wrap;word-wrap:break-word;margin-top:2px}
.m .x{margin-left:auto;padding:1px 6px;font-size:11px}
#compose{display:flex;gap:8px;padding:10px 16px;border-top:1px solid var(--line);background:var(--panel);align-items:flex-end}#compose textarea{flex:1;resize:vertical;min-height:42px;max-height:160px}
#login{max-width:420px;margin:12vh auto;padding:24px;background:var(--panel);border:1px solid var(--line);border-radius:14px}#login input{width:100%;margin:10px 0}
.err{color:var(--red);font-size:12px;min-height:16px}
</style></head><body>
<div id="login"><h2>{{ROOM}} — Chatbox Admin</h2><p class="s">Type the Admin key shown in the Host app (Chatbox tab). It is kept in this browser only.</p>
<input id="key" placeholder="XXXX-XXXX-XXXX-XXXX" autocomplete="off"><input id="nm" placeholder="Your name in the chat (e.g. Admin)" value="Admin">
<button class="acc" onclick="login()">Open</button><div class="err" id="lerr"></div></div>
<div id="app" style="display:none"><header><h1>{{ROOM}} — Community Chatbox</h1><span class="s" id="stat"></span><span class="grow"></span>
<button onclick="logout()">Sign out</button></header>
<main><div id="users"></div><div id="chat"><div id="msgs"></div>
<div id="compose"><select id="to"><option value="">To: Everyone (group)</option></select><textarea id="txt" placeholder="Write a reply…" maxlength="500"></textarea>
<button class="acc" onclick="send()">Send</button></div><div class="err" id="err" style="padding:0 16px 8px"></div></div></main></div>
<script>
let K=localStorage.getItem('arzChatKey')||'',NM=localStorage.getItem('arzChatName')||'Admin',rev=0,msgs=new Map(),users=[],sel='';
const $=id=>document.getElementById(id);
function el(t,c,x){const e=document.createElement(t);if(c)e.className=c;if(x!=null)e.textContent=x;return e}
function fmt(t){const d=new Date(t);return d.toLocaleString([], {month:'short',day:'numeric',hour:'2-digit',minute:'2-digit'})}
async function api(m,b){const r=await fetch('/v1/chat/admin'+(m==='GET'?'?since='+rev:''),{method:m,headers:{'X-ARZ-Admin':K,'content-type':'application/json'},body:b?JSON.stringify(b):undefined,cache:'no-store'});
 const j=await r.json().catch(()=>({ok:false,error:'Host error'}));if(r.status===401||r.status===429){logout(j.error||'Wrong key');throw 0}return j}
function login(){K=$('key').value.trim();NM=$('nm').value.trim()||'Admin';localStorage.setItem('arzChatKey',K);localStorage.setItem('arzChatName',NM);start()}
function logout(e){localStorage.removeItem('arzChatKey');K='';$('app').style.display='none';$('login').style.display='';$('lerr').textContent=e||''}
function start(){if(!K)return;$('login').style.display='none';$('app').style.display='';rev=0;msgs.clear();poll()}
async function poll(){if(!K)return;try{const j=await api('GET');if(j.full)msgs.clear();for(const m of j.messages){if(m.deleted)msgs.delete(m.id);else msgs.set(m.id,m)}rev=j.rev;users=j.users;
 $('stat').textContent=users.length+' members · '+j.online+' online now';draw()}catch(e){}setTimeout(poll,3000)}
function uname(id){const u=users.find(x=>x.id===id);return u?u.name:id}
function setTo(id,t){const s=$('to');s.value=id;if(s.value!==id){s.append(new Option(t,id));s.value=id}}
function draw(){const box=$('msgs'),stick=box.scrollTop+box.clientHeight>=box.scrollHeight-40;box.innerHTML='';
 const list=[...msgs.values()].filter(m=>!sel||m.fromId===sel||m.to===sel).sort((a,b)=>a.rev-b.rev);
 for(const m of list){const d=el('div','m'+(m.role==='host'?' host':'')+(m.private?' priv':''));const h=el('div','h');h.append(el('b',null,m.from));
  if(m.private)h.append(el('span',null,m.to==='host'?'🔒 private to station':'🔒 private to '+(m.toName||uname(m.to))));h.append(el('span',null,fmt(m.at)));
  if(m.role!=='host'){const r=el('button','x',m.private?'Reply privately':'Reply');r.onclick=()=>{setTo(m.private?m.fromId:'','Private: '+m.from);$('txt').focus()};h.append(r)}
  const x=el('button','x red','Delete');x.onclick=()=>act({action:'delete',id:m.id});h.append(x);d.append(h,el('div','t',m.text));box.append(d)}
 if(stick)box.scrollTop=box.scrollHeight;
 const to=$('to'),cur=to.value,curText=to.selectedOptions[0]?.text;to.innerHTML='';to.append(new Option('To: Everyone (group)',''));for(const u of users)if(!u.removed)to.append(new Option('Private: '+u.name+(u.label&&u.label!==u.name?' ('+u.label+')':''),u.id));setTo(cur,curText);
 const ub=$('users');ub.innerHTML='';const all=el('div','u'+(sel?'':' sel'));all.append(el('div','n','All messages'));all.onclick=()=>{sel='';draw()};ub.append(all);
 for(const u of users){const c=el('div','u'+(sel===u.id?' sel':''));const n=el('div','n',u.name);if(Date.now()-u.lastSeen<120000)n.append(el('span','tag on','online'));
  if(u.muted)n.append(el('span','tag m','muted'));if(u.removed)n.append(el('span','tag r','removed'));c.append(n,el('div','l',(u.label?'Passcode: '+u.label+' · ':'')+u.posts+' msgs · seen '+fmt(u.lastSeen)));
  const b=el('div','b');const B=(t,f,cl)=>{const x=el('button',cl||'',t);x.onclick=e=>{e.stopPropagation();f()};b.append(x)};
  B('Reply privately',()=>{setTo(u.id,'Private: '+u.name);$('txt').focus()});
  if(u.muted)B('Unmute',()=>act({action:'unmute',user:u.id}));else{B('Mute 1h',()=>act({action:'mute',user:u.id,minutes:60}));B('Mute 24h',()=>act({action:'mute',user:u.id,minutes:1440}));B('Mute ∞',()=>act({action:'mute',user:u.id,minutes:0}))}
  B('Delete all msgs',()=>{if(confirm('Delete every message from '+u.name+'?'))act({action:'deleteUser',user:u.id})},'red');
  if(u.removed)B('Allow back',()=>act({action:'restore',user:u.id}));else B('Remove',()=>{if(confirm('Remove '+u.name+' from the chat?'))act({action:'remove',user:u.id})},'red');
  c.append(b);c.onclick=()=>{sel=sel===u.id?'':u.id;draw()};ub.append(c)}}
async function act(b){try{const j=await api('POST',b);$('err').textContent=j.ok?'':(j.error||'Failed');rev=Math.max(0,rev-0);}catch(e){}}
async function send(){const t=$('txt').value.trim();if(!t)return;try{const j=await api('POST',{action:'send',text:t,to:$('to').value,name:NM});if(j.ok){$('txt').value='';$('err').textContent=''}else $('err').textContent=j.error||'Failed'}catch(e){}}
$('txt').addEventListener('keydown',e=>{if(e.key==='Enter'&&!e.shiftKey){e.preventDefault();send()}});$('key').value=K;$('nm').value=NM;if(K)start();
</script></body></html>"""
}
