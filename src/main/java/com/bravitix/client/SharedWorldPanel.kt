/*
 * A FrameLayout that stacks a WebView, a loading animation and a status line, loads a per-session
 * page from one HTTPS origin, and trades JSON messages with it. Page-to-native messages arrive
 * through the "CKNative" web message listener, are checked for main frame, host and path, and are
 * dispatched on their "action" field to callbacks, session objects and stores. Native-to-page
 * messages all go through event(), which only delivers while the page has reported ready and the
 * panel is in the foreground. attach() loads a session; the page's "ready" message triggers
 * restore(), which replays theme, script, login, output, MSDP and GMCP state. Once the renderer is
 * lost, the WebView is destroyed and later calls fall back or return early.
 */
package com.bravitix.client

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.collections.ArrayDeque
import org.json.JSONObject

/**
 * Hosts the same-origin visual interface in the Android drawer.
 * The socket, credentials and terminal state stay native; the page reaches them only
 * through validated bridge messages.
 */
@android.annotation.SuppressLint("SetJavaScriptEnabled")
class SharedWorldPanel(
    private val activity: Activity,
    private val command: (String) -> Unit,
    private val taskView: (Boolean) -> Unit = {},
    private val chatView: (Boolean) -> Unit = {},
    private val displayMode: (Boolean) -> Unit = {},
    private val destination: (String) -> Unit = {},
    private val popupPolicy: (Boolean, Boolean) -> Unit = { _, _ -> },
) : FrameLayout(activity) {
    // The artwork store answers two things: subresource GET interception in the WebViewClient, and
    // "asset-pack" bridge messages.
    private val artwork = ArtworkPackStore.get(activity)
    // Volatile because shouldInterceptRequest runs on a WebView background thread. It is cleared
    // on every page start and set only by an "asset-pack" "check" whose revision passes
    // validRevision; otherwise it stays empty.
    @Volatile private var artworkRevision = ""
    private val web = WebView(activity)
    private val status = TextView(activity)
    private val loading = LoadingBattleView(activity)
    /** The session shown; null until the user first opens the panel. */
    var session: GameSession? = null
        private set
    // Set only by the page's "ready" message and cleared by reload, attach, renderer loss and
    // destroy. Most evaluateJavascript calls and every event() delivery are gated on it.
    private var ready = false
    private var keyboardOpen = false
    private var foreground = true
    // True when "ready" arrived while the panel was in the background, so the next
    // foreground(true) runs the full restore() instead of the lighter resume replay.
    private var restorePending = false
    // Once set, nothing in this class clears it. From then on, web refers to a WebView that was
    // already destroyed.
    private var rendererLost = false
    // Holds the last display mode, either reported by the page or applied through setTextMode.
    // restore() captures it first and reapplies it last.
    private var textMode = false
    // Together with structuredCount, this forms a fixed one-second window for valid gmcp-send
    // messages, and at most 20 per window are forwarded. Example: 25 valid messages between 0 and
    // 900 ms send the first 20; a message at 1000 ms resets the count, so it becomes number 1.
    private var structuredWindow = 0L
    private var structuredCount = 0
    // Time of the last forwarded Room.Casino request, used to keep those requests at least 500 ms
    // apart.
    private var casinoRequestAt = 0L
    // A fresh UUID is created per page load. It is stamped into casino-runtime-* events and
    // required back in casino-runtime messages, so messages carrying an earlier load's value no
    // longer match.
    private var casinoPageNonce = ""
    // String form of the last script snapshot sent to the page. scriptState() skips identical
    // snapshots, and restore() clears this value to force a resend.
    private var scriptSignature = ""
    // Output that arrived while the page was not ready or the panel was backgrounded. queuedChars
    // tracks the summed length of these strings so text() can bound the queue.
    private val pending = ArrayDeque<String>()
    private var queuedChars = 0
    // Registered in init and removed in destroy(). The work is posted to the UI thread and only
    // refreshes script state when both the character name and the persistence suffix match the
    // current session.
    private val scriptsChanged: (String, String) -> Unit = { name, suffix ->
        post {
            val current = session
            if (current != null && current.charName == name && current.persistenceKeySuffix() == suffix) {
                scriptState()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setup() {
        // Panel and WebView share one background colour, so the area behind the page matches
        // before any content paints.
        setBackgroundColor(Color.rgb(9, 25, 35))
        web.setBackgroundColor(Color.rgb(9, 25, 35))
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content access are disabled and mixed content is never allowed, so the page
            // can only load network resources over its own scheme.
            allowFileAccess = false
            // Let the page size its own text.
            minimumFontSize = 1
            minimumLogicalFontSize = 1
            allowContentAccess = false
            setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        }
        // This is a static WebView call, so it applies to every WebView in the process, not only
        // this one.
        WebView.setWebContentsDebuggingEnabled(false)
        addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Later children draw on top of earlier ones. The status text therefore overlays the
        // loading view, which overlays the page.
        addView(loading, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        status.text = "Loading the visual interface…"; status.setTextColor(Color.WHITE); status.setPadding(20, 20, 20, 20)
        addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        // Both features are required. Without them, setup stops after showing this message: no
        // listener, bridge script or client is installed, so "ready" never arrives and no event is
        // delivered.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            status.text = "Update Android System WebView to enable the shared visual interface. Your Android session remains available."
            return
        }
        // The same single-origin set restricts both the message listener and the document-start
        // bridge script.
        val allowed = setOf("https://game.example")
        WebViewCompat.addWebMessageListener(web, "CKNative", allowed) { _, message, sourceOrigin, isMainFrame, reply ->
            if (!isMainFrame || sourceOrigin.host != "game.example") return@addWebMessageListener
            // The page's current path is re-read for every message. A parse failure yields an
            // empty path, which fails the prefix check, so messages are accepted only while the
            // main frame is under /custom_client_beta/.
            val currentPath = runCatching { Uri.parse(web.url.orEmpty()).path.orEmpty() }.getOrDefault("")
            if (!currentPath.startsWith("/custom_client_beta/")) return@addWebMessageListener
            // Malformed JSON, or any exception thrown by a handler, drops the message without a
            // reply.
            runCatching {
                val json = JSONObject(message.data ?: "{}")
                // Unknown actions are ignored. A "command" text longer than 16,384 characters is
                // discarded and trailing CR/LF are trimmed; "resize" clamps columns to 20–240 and
                // rows to 10–100, defaulting to 80×30.
                when (json.optString("action")) {
                    "ready" -> {
                        // Hides both overlays. Restoring immediately while backgrounded would lose
                        // every event, because event() drops them, so the restore is deferred
                        // instead.
                        ready = true
                        loading.running = false; loading.visibility = View.GONE; status.visibility = View.GONE
                        if (foreground) restore() else restorePending = true
                    }
                    "command" -> json.optString("text").let { if (it.length <= 16_384) command(it.trimEnd('\r', '\n')) }
                    "helpers-claim" -> session?.let { event(it.claimGameplayHelpers()) }
                    "helper-runtime" -> session?.let { GameplayHelperRuntime.request(it, json) }
                    "casino-runtime" -> session?.let { active ->
                        val profile = "${active.charName}_${active.host}_${active.port}"
                        val method = json.optString("method")
                        // All five checks must pass: matching profile, the current page nonce, the
                        // current casino owner, a request id of 1 to 100 characters, and one of
                        // seven methods. Otherwise the message is ignored.
                        if (json.optString("profile") == profile &&
                            json.optString("page") == casinoPageNonce &&
                            json.optString("owner") == GameplayHelperRuntime.getCasinoOwner(active) &&
                            json.optString("request").length in 1..100 &&
                            method in setOf("state", "select", "end", "start", "stop", "configure", "ackReport")
                        ) {
                            GameplayHelperRuntime.requestCasino(active, json)
                        }
                    }
                    "gmcp-send" -> {
                        val name = json.optString("name")
                        val data: Any? = json.opt("data")
                        // Only messages that pass the policy count toward the per-second window.
                        // The count still increases when the later session, login or profile
                        // checks fail.
                        if (StructuredGmcpPolicy.valid(name, data)) {
                            val now = SystemClock.elapsedRealtime()
                            if (now - structuredWindow >= 1_000L) { structuredWindow = now; structuredCount = 0 }
                            structuredCount += 1
                            val epoch = session?.connection?.readyEpoch
                            val active = session
                            val profileMatches = active?.let { "${it.charName}_${it.host}_${it.port}" }
                            // The profile string must equal charName_host_port of the active
                            // session; for example, character Hero on host h, port 23 gives
                            // "Hero_h_23".
                            if (structuredCount <= 20 && ready && active != null && epoch != null &&
                                active.login.loggedIn && json.optString("profile") == profileMatches) {
                                // String data is JSON-quoted while other values use their JSON
                                // text, so the GMCP payload is always JSON.
                                val encoded = if (data is String) JSONObject.quote(data) else data.toString()
                                // The connection's ready epoch, read just above, is passed along
                                // with the payload.
                                active.connection.sendGmcp(name, encoded, epoch)
                            }
                        }
                        // This branch runs independently of the policy check above. A Room.Casino
                        // message with a request_id of 1 to 32 allowed characters is re-sent
                        // containing only that id, at most once per 500 ms; requests at 0, 300 and
                        // 600 ms send at 0 and 600.
                        val requestId = (json.optJSONObject("data")?.optString("request_id", "") ?: "")
                        val now = SystemClock.elapsedRealtime()
                        if (json.optString("name") == "Room.Casino" && requestId.matches(Regex("[A-Za-z0-9_.:-]{1,32}")) &&
                            now - casinoRequestAt >= 500L) {
                            casinoRequestAt = now
                            session?.connection?.sendGmcp("Room.Casino", JSONObject().put("request_id", requestId).toString())
                        }
                    }
                    "task-view" -> taskView(json.optBoolean("open"))
                    "chat-view" -> chatView(json.optBoolean("open"))
                    "display-mode" -> { textMode = json.optBoolean("textMode"); displayMode(textMode) }
                    "resize" -> session?.sendNaws(json.optInt("cols", 80).coerceIn(20, 240), json.optInt("rows", 30).coerceIn(10, 100))
                    "combat-popup-policy" -> popupPolicy(
                        json.optBoolean("enabled", true),
                        json.optBoolean("active", false),
                    )
                    "interface-reload" -> reloadInterface()
                    "asset-pack" -> {
                        val request = json.optString("request")
                        // Requests with an id longer than 80 characters get no reply. Otherwise
                        // the operation defaults to "status" and the id is echoed back, so the
                        // page can match the reply.
                        if (request.length <= 80) {
                            val operation = json.optString("operation", "status")
                            val options = json.optJSONObject("options") ?: JSONObject()
                            if (operation == "check") {
                                // An invalid or missing revision resets the value to empty rather
                                // than keeping the previous one.
                                artworkRevision = options.optString("revision").takeIf { ArtworkPackStore.validRevision(it) }.orEmpty()
                            }
                            val state = when (operation) {
                                "status" -> artwork.status()
                                else -> artwork.action(operation, options, artworkRevision)
                            }
                            reply.postMessage(JSONObject().put("type", "asset-pack-reply").put("request", request).put("state", state).toString())
                        }
                    }
                    "script-control" -> session?.let { active ->
                        val profile = "${active.charName}_${active.host}_${active.port}"
                        val request = json.optString("request")
                        if (request.length <= 100 && json.optString("profile") == profile) {
                            // Any failure, including an unknown operation or missing options,
                            // returns the current snapshot with an error text instead of no reply.
                            val state = runCatching {
                                when (json.getString("operation")) {
                                    "list" -> ScriptControls.snapshot(active.scriptEngine, profile)
                                    "set" -> {
                                        val options = json.getJSONObject("options")
                                        // Needed because JSONObject.getBoolean would also accept
                                        // the strings "true" and "false"; here only a real boolean
                                        // passes.
                                        require(options.get("on") is Boolean)
                                        ScriptControls.set(active.scriptEngine, options.getJSONArray("targets"), options.getBoolean("on"))
                                        ScriptStore.save(active.charName, active.scriptEngine.data, active.persistenceKeySuffix())
                                        ScriptControls.snapshot(active.scriptEngine, profile)
                                    }
                                    else -> error("Unknown script operation.")
                                }
                            }.getOrElse {
                                ScriptControls.snapshot(active.scriptEngine, profile)
                                    .put("error", "A linked script changed. Refresh or edit this button.")
                            }
                            reply.postMessage(JSONObject().put("type", "script-control-reply").put("request", request).put("state", state).toString())
                            // Also pushes a state event to the page, but only if the snapshot
                            // differs from the last one sent.
                            scriptState()
                        }
                    }
                    "open-destination" -> json.optString("route").takeIf { it in setOf(
                        "settings", "input", "theme", "joystick", "notifications", "account", "updates", "tools", "legacy-display",
                    ) }?.let(destination)
                    else -> {}
                }
            }
        }
        // The bridge script is read from app assets and injected at document start, only into
        // documents from the allowed origin.
        val bridge = activity.assets.open("native-visual-bridge.js").bufferedReader().use { it.readText() }
        WebViewCompat.addDocumentStartJavaScript(web, bridge, allowed)
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Each new page must repeat its revision check before artwork interception uses a
                // revision.
                artworkRevision = ""
            }
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? =
                if (!request.isForMainFrame && request.method == "GET")
                    artwork.intercept(request.url.toString(), artworkRevision) else null
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                if (!request.isForMainFrame) return false
                val url = request.url
                val active = session
                val profile = active?.let { "${it.charName}_${it.host}_${it.port}" }
                // The only navigation allowed inside the panel is the exact shared page: https,
                // default port, one of two paths, androidNative=2, and a profile equal to the
                // current session's. A null session rejects everything.
                val sharedBeta = url.scheme == "https" && url.host == "game.example" &&
                    (url.port == -1 || url.port == 443) &&
                    url.path in setOf("/custom_client_beta/", "/custom_client_beta/index.php") &&
                    url.getQueryParameter("androidNative") == "2" && profile != null &&
                    url.getQueryParameter("profile") == profile
                if (sharedBeta) return false
                // Other main-frame navigations never replace the panel; user-initiated web links open externally.
                if (request.hasGesture() && request.url.scheme in setOf("https", "http")) {
                    // startActivity failures, such as no app handling the link, are swallowed.
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                }
                // Returning true cancels the navigation inside the WebView.
                return true
            }
            override fun onPageFinished(view: WebView, url: String?) {
                // If either global is missing after load, the panel shows the retry status; the
                // script result arrives as the string "true".
                view.evaluateJavascript("Boolean(window.CKBetaShell && window.CKNativeVisual)") { if (it != "true") failed() }
            }
            // Returning true tells the system the app handled the crash, so the app process is not
            // killed. The dead view is removed and destroyed, and rendererLost then guards every
            // later use of web.
            override fun onRenderProcessGone(view: WebView, detail: android.webkit.RenderProcessGoneDetail?): Boolean {
                chatView(false); ready = false; rendererLost = true
                loading.running = false; loading.visibility = View.GONE
                removeView(view)
                view.destroy()
                status.visibility = View.VISIBLE
                status.text = "Android closed the visual display. Use Text to continue, or return to your character screen and resume."
                return true
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures switch to the error status; failed subresources are
                // left to the page.
                if (request.isForMainFrame) failed()
            }
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, error: WebResourceResponse?) {
                if (request.isForMainFrame) failed()
            }
        }
        // Tapping the status retries the load. After renderer loss the reload stops after closing
        // the chat view.
        status.setOnClickListener { reloadInterface() }
    }

    // setup() needs the views created by the property initializers, which run before this block.
    init {
        ScriptStore.observe(scriptsChanged)
        setup()
        casinoPageNonce = java.util.UUID.randomUUID().toString()
    }

    // Issues a new casino nonce before reloading, so casino messages from the old page no longer
    // validate.
    private fun reloadInterface() {
        chatView(false)
        if (rendererLost) return
        ready = false
        restorePending = false
        loading.visibility = View.VISIBLE; loading.running = true; status.visibility = View.VISIBLE
        status.text = "Loading the visual interface…"
        casinoPageNonce = java.util.UUID.randomUUID().toString()
        web.reload()
    }

    // Does not clear ready; only the overlays and the status text change.
    private fun failed() {
        chatView(false)
        loading.running = false; loading.visibility = View.GONE; status.visibility = View.VISIBLE
        status.text = "Visual interface unavailable. Tap to retry; Android's connection and tools remain active."
    }

    // Unlike text(), events sent while not ready or backgrounded are dropped, not queued. The
    // payload is inserted into the script as a JSON literal.
    private fun event(payload: JSONObject) {
        if (payload.optString("type").startsWith("casino-runtime-")) payload.put("page", casinoPageNonce)
        if (ready && foreground) web.evaluateJavascript("window.CKNativeVisual?.receive($payload);", null)
    }

    // Re-attaching the same live session only refreshes MSDP and connection status. Any other call
    // detaches helpers from the old session, clears queued output and loads that session's page.
    fun attach(value: GameSession) {
        if (session === value && web.url != null && !rendererLost) {
            if (ready) { refresh(); connection(!value.connection.isDisconnected) }
            return
        }
        GameplayHelperRuntime.detach(session)
        chatView(false)
        // These are the same defaults the "combat-popup-policy" message uses when its fields are
        // missing.
        popupPolicy(true, false)
        session = value
        pending.clear()
        queuedChars = 0
        ready = false
        restorePending = false
        loading.visibility = View.VISIBLE; loading.running = true; status.visibility = View.VISIBLE
        status.text = "Loading the visual interface…"
        if (!rendererLost) {
            casinoPageNonce = java.util.UUID.randomUUID().toString()
            // The profile is built as charName_host_port, the same format used by every profile
            // check, and is URL-encoded here.
            web.loadUrl("https://game.example/custom_client_beta/?androidNative=2&profile=" +
                Uri.encode("${value.charName}_${value.host}_${value.port}"))
        }
    }

    // Drops the alpha byte: 0xFF112233 becomes "#112233".
    private fun themeHex(color: Int) = "#%06x".format(color and 0x00ff_ffff)

    fun theme() {
        val t = Th.theme
        event(JSONObject().put("type", "native-theme").put("theme", JSONObject()
            .put("id", t.id).put("name", t.displayName).put("deep", themeHex(t.bgDeep))
            .put("chrome", themeHex(t.bgChrome)).put("raised", themeHex(t.bgRaised))
            .put("accent", themeHex(t.accent)).put("secondary", themeHex(t.secondary))
            .put("text", themeHex(t.textBright)).put("muted", themeHex(t.textDim))
            .put("border", themeHex(t.accentDim)).put("good", themeHex(t.good))
            .put("danger", themeHex(t.danger))))
    }

    // Runs only with the page ready and the panel in the foreground, so the text() call below
    // sends directly instead of queuing.
    private fun restore() {
        restorePending = false
        val active = session ?: return
        theme()
        scriptSignature = ""
        scriptState()
        // Captured before the replay and reapplied at the end, so the page ends in the mode it had
        // before the restore.
        val currentTextMode = textMode
        loginState()
        event(JSONObject().put("type", "native-keyboard").put("open", keyboardOpen))
        event(JSONObject().put("type", "session").put("resumed", true))
        // Replay markers tell the page that the following output is restored history.
        event(JSONObject().put("type", "replay-start"))
        // Replays the session's full visual output between replay markers; the queue is then
        // emptied, so queued chunks are not sent a second time.
        text(active.visualOutput.toString())
        event(JSONObject().put("type", "replay-end"))
        pending.clear(); queuedChars = 0
        event(JSONObject().put("type", "msdp").put("restored", true).put("data", JSONObject(active.msdp.toMap())))
        // accept() posts its work, so these GMCP replays reach the page after the rest of this
        // restore has run.
        active.visualMessages.toMap().forEach { (name, data) -> accept(name, data, restored = true) }
        connection(!active.connection.isDisconnected)
        chatHistory()
        // The helper runtime reports back through event(), so its messages follow the same
        // ready/foreground gate.
        GameplayHelperRuntime.attach(activity, active, ::event)
        // Reapply the display mode that was active before the restore.
        setTextMode(currentTextMode)
    }

    private fun chatHistory() {
        val active = session ?: return
        event(
            JSONObject()
                .put("type", "native-chat-history")
                .put("profile", "${active.charName}_${active.host}_${active.port}")
                .put("entries", active.visualChatHistory.snapshot()),
        )
    }

    // Callable from any thread because the work is posted. Data that does not parse as a JSON
    // object is dropped.
    fun accept(name: String, data: String, restored: Boolean = false) {
        post {
            runCatching {
                event(JSONObject().put("type", "gmcp").put("name", name).put("restored", restored)
                    .put("data", JSONObject(data)))
            }
        }
    }

    // The queue is capped at 131,072 characters by dropping the oldest chunks. Example: 100k
    // queued plus a new 40k chunk gives 140k, so the 100k chunk is dropped; a single chunk over
    // the cap empties the queue.
    fun text(value: String) {
        if (!ready || !foreground) {
            pending.add(value); queuedChars += value.length
            while (queuedChars > 128 * 1024 && pending.isNotEmpty()) queuedChars -= pending.removeFirst().length
            return
        }
        event(JSONObject().put("type", "text").put("data", value))
    }

    fun loginState() {
        val active = session ?: return
        event(JSONObject().put("type", "native-login-state").put("interactive", active.login.interactive)
            .put("ready", active.login.loggedIn))
    }

    // Returns false, leaving textMode unchanged, when the page is not ready or the renderer is
    // gone.
    fun setTextMode(value: Boolean): Boolean {
        if (!ready || rendererLost) return false
        textMode = value
        web.evaluateJavascript("window.CKControls?.setMode?.($value);", null)
        return true
    }

    // Falls back unless the page reports that its theme panel actually opened.
    fun openSettings(fallback: () -> Unit) {
        if (!ready || rendererLost) return fallback()
        web.evaluateJavascript(
            "Boolean(window.CKVisualTheme && (window.CKVisualTheme.open(), true))",
        ) { if (it != "true") fallback() }
    }

    fun openHelpers() {
        if (!ready) return
        web.evaluateJavascript(
            "if(window.CKGameplayHelpers){window.CKGameplayHelpers.open()}else{alert('Reload the interface to access Gameplay helpers.');}",
            null,
        )
    }

    /** Forwards a command that was sent to the page. */
    fun commandSent(text: String) {
        // The helper runtime sees every sent command, even before the page is ready. quote()
        // escapes the text into a JS string literal.
        GameplayHelperRuntime.manual(session, text)
        if (!ready) return
        web.evaluateJavascript("window.CKBetaShell?.command(${org.json.JSONObject.quote(text)});", null)
    }

    // Builds the snapshot with the same profile string the page sends back in script-control
    // messages.
    fun scriptState() {
        if (!ready || !foreground) return
        val active = session ?: return
        val profile = "${active.charName}_${active.host}_${active.port}"
        val state = ScriptControls.snapshot(active.scriptEngine, profile)
        val signature = state.toString()
        if (signature == scriptSignature) return
        scriptSignature = signature
        event(JSONObject().put("type", "script-control-state").put("state", state))
    }

    // Live MSDP updates carry no restored flag, which separates them from the full-map replays
    // sent by refresh() and restore().
    fun msdp(data: Map<String, String>) = event(JSONObject().put("type", "msdp").put("data", JSONObject(data)))

    // Sends the session's whole MSDP map, marked as restored.
    fun refresh() {
        session?.let {
            event(JSONObject().put("type", "msdp").put("restored", true).put("data", JSONObject(it.msdp.toMap())))
        }
    }

    // The new state is stored even when the event is dropped, and restore and resume resend it.
    fun keyboard(open: Boolean) {
        if (keyboardOpen == open) return
        keyboardOpen = open
        event(JSONObject().put("type", "native-keyboard").put("open", open))
    }

    fun connection(connected: Boolean) = event(JSONObject().put("type", "native-status").put("connected", connected))

    fun back(fallback: () -> Unit) {
        // Let the page handle back first; fall back when it does not.
        if (rendererLost || !ready) return fallback()
        // The page handles back first; any result other than "true" runs the native fallback.
        web.evaluateJavascript("Boolean(window.CKAndroidHost?.back())") { if (it != "true") fallback() }
    }

    // The suspend event is sent before foreground flips, because event() would drop it afterwards.
    // Resuming replays queued text between markers and resends theme, scripts, MSDP, GMCP and
    // chat; pausing calls web.onPause().
    fun foreground(active: Boolean) {
        if (foreground == active || rendererLost) return
        if (!active) event(JSONObject().put("type", "native-suspend"))
        foreground = active
        if (active) {
            web.onResume()
            session?.let { GameplayHelperRuntime.attach(activity, it, ::event) }
            if (ready) {
                // Queued output is replayed between replay markers.
                if (restorePending) restore() else {
                    event(JSONObject().put("type", "native-resume"))
                    event(JSONObject().put("type", "native-keyboard").put("open", keyboardOpen))
                    event(JSONObject().put("type", "replay-start"))
                    // With ready and foreground both true, text() sends each queued chunk straight
                    // away.
                    while (pending.isNotEmpty()) text(pending.removeFirst())
                    queuedChars = 0
                    event(JSONObject().put("type", "replay-end"))
                    theme(); scriptState(); refresh()
                    session?.let { current ->
                        current.visualMessages.toMap().forEach { (name, data) -> accept(name, data, restored = true) }
                        connection(!current.connection.isDisconnected)
                        chatHistory()
                    }
                }
            }
        } else web.onPause()
    }

    // Skips web.destroy() after renderer loss, because onRenderProcessGone already destroyed that
    // WebView.
    fun destroy() {
        ScriptStore.unobserve(scriptsChanged)
        GameplayHelperRuntime.detach(session)
        ready = false
        loading.running = false
        if (!rendererLost) web.destroy()
        pending.clear()
    }
}
