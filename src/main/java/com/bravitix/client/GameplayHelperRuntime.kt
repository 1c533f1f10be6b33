/*
 * Runs gameplay helper and casino logic for game sessions inside one shared off-screen WebView
 * that executes bundled JavaScript assets. Each attached session gets a Slot under a random id.
 * Session events, UI requests and a one-second tick are sent into the page as JSON tagged with
 * that id through CKSessionHelpers.receive. The page answers through the HelperHost bridge, which
 * caches state on the slot and hands each message to the slot's listener. Messages sent before the
 * page finishes loading wait in a queue and are flushed in order on load, and once the engine has
 * failed nothing here clears the failure.
 */
package com.bravitix.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object GameplayHelperRuntime {
    /**
     * Per-session record. state and casinoState hold the latest snapshots the page posted, so a
     * reattached listener can be replayed without asking the page. importNeeded is true when no
     * saved preferences exist under key(session).
     */
    data class Slot(
        val id: String,
        val session: GameSession,
        var listener: ((JSONObject) -> Unit)? = null,
        var state: JSONObject? = null,
        var casinoState: JSONObject? = null,
        var lastCasinoQueryAt: Long = Long.MIN_VALUE,
        var lastHelperQueryAt: Long = Long.MIN_VALUE,
        var importNeeded: Boolean = true,
        // Request ids of "configure" calls forwarded to the worker.
        val configuring: MutableSet<String> = mutableSetOf()
    )

    private val main = Handler(Looper.getMainLooper())
    private val slots = ConcurrentHashMap<String, Slot>()
    /**
     * Holds messages emitted before the page is ready; when 256 are already queued, the next emit
     * fails the whole engine instead of growing the queue.
     */
    private val pending = ArrayDeque<JSONObject>()
    private var web: WebView? = null
    private var ready = false
    @Volatile
    private var failed = false
    /**
     * Sends every slot a "tick" carrying the current epoch millis, then reschedules itself one
     * second later. It stops rescheduling once failed or not ready. Callers remove pending
     * callbacks before calling run(), so only one tick chain is ever scheduled.
     */
    private val clock = object : Runnable {
        override fun run() {
            if (failed || !ready) return
            val now = System.currentTimeMillis()
            slots.values.forEach {
                emit(JSONObject().put("id", it.id).put("action", "tick").put("data", now))
            }
            main.postDelayed(this, 1000L)
        }
    }

    /**
     * Preference key for one character on one host and port; a null value for it marks the session
     * as needing a first-time import.
     */
    fun key(session: GameSession) = "ck_helper_runtime_${session.charName}_${session.host}_${session.port}"
    private fun profile(session: GameSession) = "${session.charName}_${session.host}_${session.port}"

    private fun casinoMessage(slot: Slot, type: String) = JSONObject()
        .put("type", type)
        .put("supported", true)
        .put("owner", slot.id)
        .put("profile", profile(slot.session))

    /**
     * Announces casino support to the listener first, then replays the cached casino state if the
     * page has posted one.
     */
    private fun casinoAttached(slot: Slot) {
        slot.listener?.invoke(casinoMessage(slot, "casino-runtime-capability"))
        slot.casinoState?.let {
            slot.listener?.invoke(casinoMessage(slot, "casino-runtime-state").put("state", it))
        }
    }

    private fun casinoFailed(slot: Slot) {
        slot.listener?.invoke(
            casinoMessage(slot, "casino-runtime-failed")
                .put(
                    "message",
                    "Casino Auto stopped because its background engine failed. Restart the app to restore it."
                )
        )
    }

    // The connection's ready epoch, only while this slot is still registered
    // and its session is connected and logged in with a character name.
    fun casinoReadyEpoch(slot: Slot): Long? =
        if (
            !failed &&
            slots[slot.id] === slot &&
            !slot.session.connection.isDisconnected &&
            slot.session.login.loggedIn &&
            !slot.session.msdp["CHARACTER_NAME"].isNullOrBlank()
        ) slot.session.connection.readyEpoch else null

    /**
     * receivedAt is stamped only when absent, so a queued message keeps its original time when it
     * is flushed later. For example, a message queued at 1000 and flushed at 1500 still carries
     * 1000. The JSON text is inlined directly as a JavaScript object literal.
     */
    private fun emit(value: JSONObject) {
        if (failed) return
        if (!value.has("receivedAt")) value.put("receivedAt", System.currentTimeMillis())
        if (!ready) {
            if (pending.size >= 256) fail() else pending.add(value)
            return
        }
        web?.evaluateJavascript("CKSessionHelpers.receive($value)", null)
    }

    /**
     * failed is set first so any emit during the notifications below is dropped. Each slot is then
     * told about both the helper and the casino failure.
     */
    private fun fail() {
        failed = true
        ready = false
        pending.clear()
        main.removeCallbacks(clock)
        slots.values.forEach {
            it.listener?.invoke(
                JSONObject().put("type", "helper-runtime-failed")
                    .put("message", "Background helper engine stopped. Restart the app before starting helpers again.")
            )
            casinoFailed(it)
        }
    }

    /**
     * Creates the WebView at most once, and never again after a failure. The application context
     * keeps the view from holding on to an activity.
     */
    private fun ensure(context: Context) {
        if (web != null || failed) return
        web = WebView(context.applicationContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkLoads = true
            // Passing false keeps the renderer at important priority even while the view is not
            // visible, so background helpers keep running.
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            // Bridge methods run on a WebView background thread, so each one hops to the main
            // looper before touching slots or engine state.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun post(message: String) {
                    main.post {
                        // Malformed JSON and ids of slots that no longer exist are silently
                        // dropped.
                        val value = runCatching { JSONObject(message) }.getOrNull() ?: return@post
                        val slot = slots[value.optString("id")] ?: return@post
                        // The snapshot is cached before forwarding so that a later attach can
                        // replay it.
                        when (value.optString("type")) {
                            "helper-runtime-state" -> slot.state = value.optJSONObject("state")
                            "casino-runtime-state" -> slot.casinoState = value.optJSONObject("state")
                        }
                        slot.listener?.invoke(value)
                    }
                }

                @JavascriptInterface
                fun failed() {
                    main.post { fail() }
                }
            }, "HelperHost")
            webViewClient = object : WebViewClient() {
                // Once ready, emit sends straight to the page, so the queue is flushed in its
                // original order. The loop stops early if a failure happens meanwhile.
                override fun onPageFinished(view: WebView?, url: String?) {
                    ready = true
                    while (!failed) {
                        val next = pending.removeFirstOrNull() ?: break
                        emit(next)
                    }
                    // Slots attached while the page loaded start ticking now.
                    main.removeCallbacks(clock)
                    clock.run()
                }
            }
            // The files are joined in this order into a single inline script, so they run in that
            // sequence in one global scope.
            val pure = listOf(
                "helper-engine.js",
                "helper-panel-model.js",
                "helper-prompt.js",
                "casino-gmcp-v8.js",
                "casino-card-strategy-v4.js",
                "casino-craps-strategy-v2.js",
                "casino-session-v3.js",
                "casino-auto-session-v3.js",
                "casino-holdem-analysis-v3.js",
                "casino-risk-v2.js",
                "casino-video-strategy-v1.js",
                "casino-auto-v8.js",
                "casino-runtime.js",
                "helper-runtime.js"
            ).joinToString("\n") { name ->
                context.assets.open(name).bufferedReader().use { it.readText() }
            }
            // This bundle is not executed directly. It is stored as a quoted string global, and
            // the page's policy allows blob workers, so the page can start a worker from it.
            val native = listOf(
                "casino-card-strategy-v4.js",
                "casino-holdem-worker-v3.js"
            ).joinToString("\n") { name ->
                context.assets.open(name).bufferedReader().use { it.readText() }
            }
            val js = "globalThis.CKCasinoNativeWorkerSource=${JSONObject.quote(native)};\n$pure"
            // The inline policy blocks every source except inline script and blob workers.
            loadDataWithBaseURL(
                "https://helpers.bravitix.invalid/",
                "<!doctype html><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; script-src 'unsafe-inline'; worker-src blob:\"><script>$js</script>",
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    /**
     * Must run on the main thread. A session already holding a slot (matched by identity) only
     * swaps its listener and replays state. After a failure a throwaway slot reports the error.
     * Otherwise a new slot is registered and seeded.
     */
    fun attach(context: Context, session: GameSession, listener: (JSONObject) -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        slots.values.firstOrNull { it.session === session }?.let {
            // Reattach the new listener to the session's existing slot.
            it.listener = listener
            casinoAttached(it)
            if (failed) {
                listener(JSONObject().put("type", "helper-runtime-failed").put("message", "Restart the app to restore its background helper engine."))
                casinoFailed(it)
                return
            }
            // Cached helper state is replayed with importNeeded, and then the page is asked for
            // fresh casino state.
            it.state?.let { state ->
                listener(JSONObject().put("type", "helper-runtime-state").put("state", state).put("importNeeded", it.importNeeded))
            }
            emit(
                JSONObject()
                    .put("id", it.id)
                    .put("action", "casino-state")
                    .put("args", JSONArray())
            )
            return
        }
        if (failed) {
            listener(JSONObject().put("type", "helper-runtime-failed").put("message", "Restart the app to restore its background helper engine."))
            // The slot id "failed" is never stored in slots, which matches the fallback id that
            // getCasinoOwner returns.
            val slot = Slot("failed", session, listener)
            casinoAttached(slot)
            casinoFailed(slot)
            return
        }
        val slot = Slot(UUID.randomUUID().toString(), session, listener)
        slot.importNeeded = Prefs.get().getString(key(session), null) == null
        slots[slot.id] = slot
        casinoAttached(slot)
        val inherited = session.claimGameplayHelpers()
        // Observer callbacks are posted to the main looper. "connection" resets lastHelperQueryAt
        // and still falls through to the generic emit. "destroy" removes the slot, and when it was
        // the last one it tears down the WebView, so the next attach reloads the scripts.
        session.helperObserver = { action, data ->
            main.post {
                when (action) {
                    "connection" -> slot.lastHelperQueryAt = Long.MIN_VALUE
                    "destroy" -> {
                        emit(JSONObject().put("id", slot.id).put("action", "destroy"))
                        slots.remove(slot.id)
                        if (slots.isEmpty()) {
                            main.removeCallbacks(clock)
                            pending.clear()
                            web?.destroy()
                            web = null
                            ready = false
                        }
                        return@post
                    }
                }
                // These actions arrive wrapped as {packet, receivedAt}; passing receivedAt
                // explicitly stops emit from overwriting it with the current time.
                if (action == "casino-gmcp" || action == "helpers") {
                    val value = JSONObject(data)
                    emit(
                        JSONObject()
                            .put("id", slot.id)
                            .put("action", action)
                            .put("data", value.getJSONObject("packet"))
                            .put("receivedAt", value.getLong("receivedAt"))
                    )
                } else {
                    // Data is shaped per action: "connection" with "true" becomes the boolean
                    // true, "movement" and "msdp" are parsed as objects, and anything else stays a
                    // raw string.
                    emit(
                        JSONObject().put("id", slot.id).put("action", action)
                            .put("data", when (action) { "connection" -> data == "true"; "movement", "msdp" -> JSONObject(data); else -> data })
                    )
                }
            }
        }
        // The WebView is started only after the slot and observer exist. If the page is still
        // loading, the messages below wait in the queue.
        ensure(context)
        // Absent or corrupt saved preferences fall back to an empty object.
        val restored = runCatching {
            JSONObject(Prefs.get().getString(key(session), "{}") ?: "{}")
        }.getOrElse { JSONObject() }
        // First-time import from the session's inherited helper settings. Only buff names in the
        // allowed set are kept, after lowercasing; for example ["Barrier", "Fireball"] becomes
        // ["barrier"]. A missing or unlisted wish defaults to "pl".
        if (slot.importNeeded) {
            val freeBuffs = setOf("energy shield", "barrier", "hasshuken", "herculean force", "resonance", "zanzoken", "kino tsurugi", "regenerate", "infravision", "invigorate", "gigantification")
            val buffs = JSONArray()
            inherited.optJSONArray("buffSkills")?.let { array ->
                for (i in 0 until array.length()) array.optString(i).lowercase().takeIf { it in freeBuffs }?.let(buffs::put)
            }
            val wish = inherited.optString("wish").takeIf { it in setOf("pl", "power", "agility", "token", "str", "speed", "intel", "wisdom") } ?: "pl"
            restored.put("config", JSONObject().put("buffSkills", buffs).put("wish", wish))
        }
        // The slot is created first, then the casino side, followed by the connection flag, the
        // MSDP snapshot without UPDATE_EPOCH, the last room info, and the last casino packet
        // marked as restored.
        emit(JSONObject().put("id", slot.id).put("action", "create").put("data", restored))
        emit(
            JSONObject()
                .put("id", slot.id)
                .put("action", "casino-create")
                .put("data", JSONObject()
                    .put("profile", profile(session))
                    .put("player", session.charName))
        )
        emit(JSONObject().put("id", slot.id).put("action", "connection").put("data", !session.connection.isDisconnected))
        emit(JSONObject().put("id", slot.id).put("action", "msdp").put("data", JSONObject(session.msdp.toMap()).apply { remove("UPDATE_EPOCH") }))
        session.visualMessages["Room.Info"]?.let {
            emit(JSONObject().put("id", slot.id).put("action", "movement").put("data", JSONObject(it)))
        }
        session.visualMessages["Room.Casino"]?.let {
            emit(JSONObject().put("id", slot.id).put("action", "casino-gmcp")
                .put("data", JSONObject(it)).put("restored", true))
        }
        // If the page was already loaded, the tick is restarted here so it includes the new slot;
        // otherwise onPageFinished starts it.
        if (ready) {
            main.removeCallbacks(clock)
            clock.run()
        }
    }

    /**
     * Does nothing when the session has no slot. The request id of a "configure" call is recorded
     * before the method is forwarded as the action.
     */
    fun request(session: GameSession, request: JSONObject) {
        slots.values.firstOrNull { it.session === session }?.let {
            if (failed) {
                it.listener?.invoke(JSONObject().put("type", "helper-runtime-failed").put("message", "Background helpers stopped. Restart the app."))
                return
            }
            if (request.optString("method") == "configure")
                it.configuring += request.optString("request")
            emit(
                JSONObject().put("id", it.id).put("action", request.optString("method"))
                    .put("request", request.optString("request")).put("args", request.optJSONArray("args"))
            )
        }
    }

    // The id of the slot serving this session, or "failed" once the engine
    // has failed and the session has no slot.
    fun getCasinoOwner(session: GameSession): String? =
        slots.values.firstOrNull { it.session === session }?.id
            ?: "failed".takeIf { failed }

    /**
     * Main thread only. A request that fails CasinoRuntimePolicy validation for this profile and
     * slot id is dropped before the failure check. The method becomes a "casino-" prefixed action,
     * and missing args become an empty array.
     */
    fun requestCasino(session: GameSession, request: JSONObject) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val slot = slots.values.firstOrNull { it.session === session } ?: return
        if (!CasinoRuntimePolicy.validUiRequest(request, profile(session), slot.id)) return
        if (failed) {
            casinoFailed(slot)
            return
        }
        emit(
            JSONObject()
                .put("id", slot.id)
                .put("action", "casino-${request.getString("method")}")
                .put("request", request.getString("request"))
                .put("args", request.optJSONArray("args") ?: JSONArray())
        )
    }

    /**
     * Clears only the listener. The slot, observer and page keep running and caching state, which
     * a later attach replays.
     */
    fun detach(session: GameSession?) {
        slots.values.firstOrNull { it.session === session }?.listener = null
    }

    /**
     * Forwards a manual command to the page; it is dropped when the session has no slot and queued
     * while the page loads.
     */
    fun manual(session: GameSession?, command: String) {
        slots.values.firstOrNull { it.session === session }?.let { emit(JSONObject().put("id", it.id).put("action", "manual").put("data", command)) }
    }
}
