/*
 * Ties one character's MUD connection to a headless terminal emulator, a trigger engine and a Lua
 * plugin engine, and keeps the per-connection state the UI reads: MSDP values, GMCP snapshots,
 * chat logs, tell partners and settings. Incoming data arrives through the MudConnection
 * callbacks. handleText splits each chunk into complete lines and a possibly held-back tail. It
 * feeds the emulator on scriptExecutor, posts display text to mainHandler, and hands complete text
 * to the LineAccumulator, whose lines drive triggers, channel detection and notifications. MSDP
 * and GMCP packets update shared maps and raise Lua or helper events. loadSettings and loadScripts
 * run once behind flags, and a disconnect the user did not ask for starts a chain of at most 12
 * reconnect attempts that only cancelReconnect stops.
 */
package com.bravitix.client

import com.bravitix.client.lua54.Lua54EngineAdapter
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalOutput
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import java.io.File
import java.util.Calendar
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * One live game connection.
 *
 * Owns the MUD socket, a headless terminal emulator, the script engine and the
 * Lua engine. Scripts, triggers and timers run on a private single-threaded
 * executor.
 *
 * UI bindings come through [uiListener]. Null = headless; the session keeps
 * running.
 */
class GameSession(
    val charName: String,
    var charPassword: String,
    val host: String = "game.example",
    val port: Int = 8500,
    val mudName: String = "",
    private val mainHandler: MainHandler = Main.get(),
) {

    @Volatile private var appContext: Any? = null

    /**
     * Reads helperObserver once, so a later reset to null, as destroy does, cannot clear it
     * between the check and the post; with no observer the event is dropped.
     */
    private fun helperEvent(type: String, data: String) {
        val observer = helperObserver ?: return
        mainHandler.post { observer(type, data) }
    }

    /**
     * Wall-clock ms at which the pending reconnect attempt fires; scheduleNextAttempt sets it and
     * updateReconnectStatus turns it into a countdown.
     */
    private var nextReconnectTimeMs: Long = 0L

    /** Epoch bumped on detach. */
    @Volatile private var sessionEpoch: Long = 0

    /**
     * Callers can keep this value and compare it later to tell whether detach ran in between; each
     * detach adds one.
     */
    fun getCurrentEpoch(): Long = sessionEpoch

    /** Optional observer that receives type/data event strings on the main thread. */
    @Volatile var helperObserver: ((String, String) -> Unit)? = null

    /**
     * Read from network callbacks and main-thread posts alike; every use goes through ?. so a
     * listener cleared by destroy is simply skipped.
     */
    @Volatile var uiListener: SessionUiListener? = null

    /**
     * Rolling copy of the text shown to the UI; handleText appends on the main thread and trims it
     * to its last 131072 characters.
     */
    val visualOutput = StringBuilder()
    /**
     * While true, send also copies each outgoing command into recordingBuffer.
     */
    @Volatile var recordingActive = false
    /**
     * Built on first use from the string saved under a key joining character name and host_port,
     * writes back under the same key, and is seeded with the saved per-channel history.
     */
    val visualChatHistory: VisualChatHistory by lazy {
        val key = "visual_chat_history_${charName}_${persistenceKeySuffix()}"
        VisualChatHistory(
            Prefs.get().getString(key, null),
            { value -> Prefs.get().putString(key, value) },
            ChannelHistoryStore.load(charName, persistenceKeySuffix()),
        )
    }

    /**
     * Latest GMCP payload per package name such as "Room.Info", in insertion order; handleGmcp
     * fills it, a room change drops the room-bound entries, and connect and disconnect clear it.
     */
    val visualMessages: LinkedHashMap<String, String> = LinkedHashMap()
    /**
     * Fed every raw chunk in handleText and used to rewrite Room.Info payloads before they are
     * stored; reset on connect and disconnect.
     */
    val visualPosture = VisualPosture()
    /**
     * The password is read through a lambda, so a changed charPassword is used on the next
     * attempt; an accepted password is written back to charPassword and reported to SessionManager
     * on the main thread. handleText feeds it raw text, MSDP CHARACTER_NAME confirms it, and
     * connect and disconnect reset it.
     */
    val login = LoginFlow(
        name = charName,
        password = { charPassword },
        send = { text -> connection.send(text.toByteArray()) },
        notify = { mainHandler.post { uiListener?.onLoginPrompt() } },
        accepted = { password ->
            charPassword = password
            mainHandler.post { SessionManager.passwordAccepted?.invoke(this, password) }
        },
    )

    /** Plugin folders and the loaded Lua plugins. */
    var pluginDir: File? = null
    /**
     * Result of the last reloadLuaPlugins call.
     */
    @Volatile var luaPlugins: List<LuaPluginStore.LoadedPlugin> = emptyList()
    /**
     * Folder of the last Lua plugin reload; the Lua 5.4 adapter reads it through a lambda and can
     * ask for a reload of it.
     */
    @Volatile private var pluginFolder: File? = null

    /**
     * Commands captured between startRecording and stopRecording; stopRecording still locks it
     * explicitly because iterating a synchronized list needs the lock.
     */
    val recordingBuffer: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())
    /** Single daemon thread for scripts, triggers, timers and emulator updates. */
    val scriptExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "script-$charName").apply { isDaemon = true }
        }

    /**
     * Both trackers get every nonblank stripped line from handleTextSideEffects; DamageTracker
     * also gets the merged MSDP map after each update.
     */
    val damageTracker = DamageTracker()
    val sessionStatTracker = SessionStatTracker()

    /**
     * Default holds only Tell; setChannelFlag replaces the set instead of mutating it, and
     * settings store it as a comma-joined string.
     */
    var popupChannels: Set<String> = mutableSetOf("Tell")
    /**
     * Channels whose messages from others raise a system notification.
     */
    var notifChannels: Set<String> = mutableSetOf("Tell")
    /**
     * Stored per character and host_port; loadSettings falls back to the older per-character key,
     * then to 5.
     */
    var popupFadeSeconds: Int = 5

    /** Turns [channel] on or off in [flags] ([popupChannels] or [notifChannels]) and saves the settings. */
    fun setChannelFlag(flags: kotlin.reflect.KMutableProperty0<Set<String>>, channel: String, on: Boolean) {
        // Assigns a new set through the property reference, so a reader holding the old set never
        // sees it change. Example: {Tell} with on=true for Gossip becomes {Tell, Gossip}.
        flags.set(if (on) flags.get() + channel else flags.get() - channel)
        saveSettings()
    }
    /**
     * Extra detection patterns handed to ChannelDetector; loadSettings replaces the map whole and
     * uses an empty map if loading throws.
     */
    @Volatile var incomingPatterns: Map<String, String> = emptyMap()
    /**
     * User-defined channels; their logs are keyed "custom_<name>", and handleTextSideEffects
     * copies the list under its lock before using it.
     */
    val customChannels: MutableList<CustomChannel> = Collections.synchronizedList(mutableListOf<CustomChannel>())
    /**
     * When true and a chunk's tail looks like a status prompt, handleText keeps it out of the
     * display text and publishes it as currentPrompt.
     */
    var gagPrompt = false
    /**
     * Set by every handleText call; empty unless the prompt was gagged.
     */
    var currentPrompt: String = ""
    /**
     * DISABLED turns off both the MSDP-driven wish and the periodic wish checker.
     */
    var autoWishSelection: DragonballWish = DragonballWish.DISABLED
    var autoBuffEnabled = false

    /**
     * Skills the auto-buff checker keeps active. knownBuffSkills mirrors the latest BUFF_MASTERY
     * report, and learnedSkills mirrors LEARNED_SKILLS plus any "You have learned" or "You learn"
     * lines.
     */
    val autoBuffSkills: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
    val knownBuffSkills: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    val learnedSkills: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Skill to time last sent; a skill sent under 30 s ago is not queued again, even if AFFECTS
     * does not show it yet.
     */
    private val recentlySentBuffs = ConcurrentHashMap<String, Long>()
    private val AUTO_BUFF_PER_SKILL_COOLDOWN_MS = 30_000L
    /**
     * Skills waiting to be sent, oldest first; runAutoBuffCheck sends at most one per run.
     */
    private val buffQueue: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    @Volatile private var autoBuffFuture: ScheduledFuture<*>? = null
    @Volatile private var autoWishFuture: ScheduledFuture<*>? = null
    /**
     * Keeps at least 3 s between buff commands.
     */
    @Volatile private var lastBuffSendTime = 0L
    /**
     * Keeps 5 s between wishes; shared by the MSDP path and the periodic checker, and reset to 0
     * once the dragonballs are gone.
     */
    @Volatile private var lastWishSentTime = 0L

    /**
     * Every emulator.append in this class holds this lock, and other readers of the emulator can
     * hold it too.
     */
    val emulatorLock = Any()
    /**
     * Latest value of each MSDP variable; a new connection sets every known key to "" instead of
     * removing it.
     */
    val msdp: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Last ROOM_VNUM logged, used only to tag the mapper log line as ROOM-CHANGE or ROOM-MSDP.
     */
    @Volatile private var mapDiagLastVnum: String? = null
    /**
     * Per-channel "HH:mm text" lines capped at ChannelHistoryStore.MAX_MESSAGES; only channels
     * created in loadSettings are logged, because a line for a missing key stops processing.
     */
    val channelLogs: MutableMap<String, MutableList<String>> = ConcurrentHashMap()
    /**
     * Number of log entries the user has seen per channel; a notification's unread count is log
     * size minus this.
     */
    val channelSeen: MutableMap<String, Int> = ConcurrentHashMap()
    val sessionVars = ConcurrentHashMap<String, String>()
    /**
     * Last 20 nonblank stripped lines; ArrayDeque is not thread-safe, so it is guarded by locking
     * on itself.
     */
    val recentTerminalLines = ArrayDeque<String>()
    private val MAX_RECENT_LINES = 20

    @Volatile var tellSelectedPartner: String? = null
    val tellDrafts: MutableMap<String, String> = ConcurrentHashMap()
    val tellHiddenPartners: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Recent tell partners, newest first, at most 8.
     */
    val tellPartners: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    val tellSeenByPartner: MutableMap<String, Int> = ConcurrentHashMap()

    /**
     * Cleared before each reconnect attempt.
     */
    var autoLoginDone = false
    var userDisconnected = false
    /**
     * Guards loadSettings so it runs once per session.
     */
    var settingsLoaded = false
    /**
     * Index passed with every notification; -1 until set.
     */
    var sessionIndex = -1

    /**
     * Holds the unfinished last piece of a chunk, an open escape or a sentence cut off mid-way,
     * until the next chunk arrives; cleared on connect and disconnect so stale text is not
     * prepended.
     */
    private val pendingTail = StringBuilder()

    /**
     * Routes connection events and incoming text, MSDP and GMCP to the handlers below.
     */
    val connection = MudConnection(
        host = host,
        port = port,
        mainHandler = mainHandler,
        onConnected = { handleConnected() },
        onDisconnected = { handleDisconnected() },
        onText = { text -> handleText(text) },
        onMsdp = { data -> handleMsdp(data) },
        onGmcp = { pkg, json, ts -> handleGmcp(pkg, json, ts) },
    )

    // Headless emulator: we render text ourselves, but the emulator still
    // tracks the ANSI/cursor state needed to process escape sequences.
    private val terminalOutput = object : TerminalOutput() {
        // Whatever the emulator writes, such as replies to terminal queries, goes to the server;
        // copyOfRange keeps only the given slice.
        override fun write(data: ByteArray, offset: Int, count: Int) {
            connection.send(data.copyOfRange(offset, offset + count))
        }
        // The remaining callbacks do nothing because this session shows no title, clipboard, bell
        // or palette.
        override fun titleChanged(oldTitle: String?, newTitle: String?) {}
        override fun onCopyTextToClipboard(text: String?) {}
        override fun onPasteTextFromClipboard() {}
        override fun onBell() {}
        override fun onColorsChanged() {}
    }

    /**
     * No-op client: the emulator needs one, but this session has no view, process or log to report
     * to.
     */
    private val terminalSessionClient = object : TerminalSessionClient {
        override fun onTextChanged(changedSession: TerminalSession) {}
        override fun onTitleChanged(changedSession: TerminalSession) {}
        override fun onSessionFinished(finishedSession: TerminalSession) {}
        override fun onCopyTextToClipboard(session: TerminalSession, text: String?) {}
        override fun onPasteTextFromClipboard(session: TerminalSession?) {}
        override fun onBell(session: TerminalSession) {}
        override fun onColorsChanged(session: TerminalSession) {}
        override fun onTerminalCursorStateChange(state: Boolean) {}
        override fun setTerminalShellPid(session: TerminalSession, pid: Int) {}
        override fun getTerminalCursorStyle(): Int? = null
        override fun logError(tag: String?, message: String?) {}
        override fun logWarn(tag: String?, message: String?) {}
        override fun logInfo(tag: String?, message: String?) {}
        override fun logDebug(tag: String?, message: String?) {}
        override fun logVerbose(tag: String?, message: String?) {}
        override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
        override fun logStackTrace(tag: String?, e: Exception?) {}
    }

    /**
     * Receives the text handleText treats as complete and calls handleTextSideEffects for each
     * line it emits.
     */
    private val lineAccumulator = LineAccumulator { line ->
        handleTextSideEffects(line)
    }

    /**
     * 80 by 24 with 5000 rows of transcript; handleText wraps text to emulator.mColumns before
     * appending.
     */
    val emulator = TerminalEmulator(terminalOutput, 80, 24, 1, 1, 5000, terminalSessionClient)

    /**
     * Sends commands straight to the socket, posts notes to the UI, and shares sessionVars, msdp
     * and scriptExecutor; the last callback saves script data under character and host_port, then
     * tells the UI the timer state changed.
     */
    val scriptEngine: ScriptEngine = ScriptEngine(
        { cmd -> connection.send(cmd.toByteArray()) },
        { text -> mainHandler.post { uiListener?.onNoteReceived(text) } },
        sessionVars,
        msdp,
        scriptExecutor,
        mainHandler,
        {
            // A failed save is ignored so the UI update below still runs.
            try {
                ScriptStore.save(charName, scriptEngine.data, persistenceKeySuffix())
            } catch (e: Throwable) {}
            uiListener?.onTimerStateChanged()
        },
    )

    /**
     * Assigned once in init: the Lua 5.4 adapter if it constructs, otherwise LuaJ.
     */
    val luaEngine: PluginEngine

    init {
        val sendCommand: (String) -> Unit = { cmd -> connection.send(cmd.toByteArray()) }
        val showNote: (String) -> Unit = { text -> mainHandler.post { uiListener?.onNoteReceived(text) } }
        // Falls back to the working directory when user.home is unset.
        val luaDbDir = File(System.getProperty("user.home") ?: ".", ".bravitix/luadb")
        // Each character other than a letter, digit, dot, underscore or dash becomes _, so the key
        // works as a file name and pref suffix. Example: "Son Goku", game.example, 8500 gives
        // Son_Goku_game.example_8500.
        val stateKey = "${charName}_${host}_$port".replace(Regex("[^A-Za-z0-9._-]"), "_")
        val luaDbFile = File(luaDbDir, "$stateKey.lua")
        luaEngine = try {
            // After the plugin-folder callbacks, the last two lambdas save and load a state blob
            // under zs_state_<stateKey>; a failed save is ignored and a failed load yields null.
            Lua54EngineAdapter(
                sendCommand, showNote, msdp, sessionVars, scriptExecutor, mainHandler, luaDbFile,
                { pluginFolder },
                { pluginFolder?.let { reloadLuaPlugins(it) } },
                { blob ->
                    try {
                        Prefs.get().putString("zs_state_$stateKey", blob)
                    } catch (e: Throwable) {}
                },
                {
                    try {
                        Prefs.get().getString("zs_state_$stateKey", "")
                    } catch (e: Throwable) {
                        null
                    }
                },
            )
        } catch (e: Throwable) {
            // Fall back to the LuaJ engine when the Lua 5.4 adapter cannot start.
            showNote("[Lua54] adapter init failed; falling back to LuaJ.  ${e.message}")
            // The log keeps the first 12 stack frames.
            Log.get().log(
                "Lua54",
                "ADAPTER INIT FAILED \u2192 LuaJ fallback.  ${e.javaClass.name}: ${e.message}\n" +
                    e.stackTrace.take(12).joinToString("\n") { "    at $it" },
            )
            ScriptErrorLog.log(
                "engine",
                "Lua54 adapter init FAILED \u2192 LuaJ fallback: ${e.javaClass.simpleName}: ${e.message}",
            )
            // The LuaJ fallback gets no db file, no plugin-folder callbacks and no state blob.
            LuaEngine(sendCommand, showNote, msdp, sessionVars, scriptExecutor, mainHandler)
        }
        // Script-engine Lua calls go to whichever engine was built above.
        scriptEngine.luaEngine = luaEngine
    }

    /**
     * Starts from SessionManager's setting; only claimGameplayHelpers sets it here, and once true
     * the auto-buff, auto-wish and MSDP wish paths do nothing.
     */
    @Volatile var sharedGameplayHelpers: Boolean = SessionManager.sharedHelperOwnership
        private set

    /**
     * Cleared by detach and destroy, set by attach.
     */
    @Volatile internal var isActive = true

    private fun handleGmcp(pkg: String, json: String, receivedAtMs: Long) {
        // These packages go straight to the UI and are never stored in visualMessages.
        if (pkg.startsWith("Help.") || pkg == "Room.Flyby" || pkg == "Room.Combat" || pkg == "Char.Track.Result") {
            uiListener?.onGmcp(pkg, json)
            return
        }
        // Any package outside this list and the pass-through ones is dropped.
        if (pkg !in setOf(
                "Char.Track", "Char.Helpers", "Room.Casino", "Room.Info", "Room.Map", "Room.Chars",
                "Room.Items", "Room.Time", "Room.Weather", "Char.Equip", "Trade.Status",
            )
        ) return
        if (pkg == "Room.Info") {
            // Compares the stored vnum with the new one; unparsable JSON or a missing vnum counts
            // as -1, so two such packets count as the same room.
            val oldVnum = runCatching { JSONObject(visualMessages[pkg] ?: "{}").optInt("vnum", -1) }.getOrDefault(-1)
            val newVnum = runCatching { JSONObject(json).optInt("vnum", -1) }.getOrDefault(-1)
            // A different room drops the previous room's data.
            if (oldVnum != newVnum) {
                // Example: moving from vnum 100 to 101 clears casino, map, chars and items, while
                // Room.Time and Room.Weather are kept.
                listOf("Room.Casino", "Room.Map", "Room.Chars", "Room.Items").forEach { visualMessages.remove(it) }
            }
        }
        if (pkg == "Room.Casino") {
            val casino = runCatching { JSONObject(json) }.getOrNull()
            // The current room comes from the stored Room.Info, or -1 if there is none; a packet
            // with an empty or missing tables array is kept whatever its room field says.
            val room = runCatching { JSONObject(visualMessages["Room.Info"] ?: "{}").optInt("vnum", -1) }.getOrDefault(-1)
            if (casino == null) return
            // Tables reported for another room are ignored.
            if ((casino.optJSONArray("tables")?.length() ?: 0) > 0 && casino.optInt("room", -1) != room) return
        }
        // Room.Info is stored in the form visualPosture returns, and the helper and UI get that
        // same form.
        val canonical = if (pkg == "Room.Info") visualPosture.room(json) else json
        visualMessages[pkg] = canonical
        // Helper packets are wrapped with their arrival time as {"packet": ..., "receivedAt": ms}.
        if (pkg == "Char.Helpers") helperEvent("helpers", JSONObject().put("packet", JSONObject(canonical)).put("receivedAt", receivedAtMs).toString())
        if (pkg == "Room.Info") helperEvent("movement", canonical)
        if (pkg == "Room.Casino") helperEvent("casino-gmcp", JSONObject().put("packet", JSONObject(canonical)).put("receivedAt", receivedAtMs).toString())
        uiListener?.onGmcp(pkg, canonical)
    }

    /** True while [s] ends inside an unterminated ANSI escape sequence. State
     *  machine: NORMAL -> [ESC CSI params -> final byte] or [ESC ] ... BEL/ST. */
    private fun endsMidEscape(s: String): Boolean {
        var mode = 0 // 0 normal, 1 saw ESC, 2 CSI params, 3 OSC, 4 OSC after ESC
        for (c in s) when (mode) {
            0 -> if (c == '\u001B') mode = 1
            1 -> mode = when (c) { '[' -> 2; ']' -> 3; else -> 0 }
            2 -> if (c in '@'..'~') mode = 0
            // Inside OSC, an ESC moves to mode 4 and the next character closes it, which covers
            // the ESC-backslash terminator.
            3 -> mode = when (c) { '\u0007' -> 0; '\u001B' -> 4; else -> 3 }
            4 -> mode = 0
        }
        return mode != 0
    }

    /** True for a line that starts like the status prompt: "[Pl:", "[Hp:", "[PL:" or "[HP:". */
    private fun looksLikePrompt(bare: String): Boolean =
        AnsiStripper.stripAndScrub(bare).trim().let { s ->
            s.isNotEmpty() && (s.startsWith("[Pl:") || s.startsWith("[Hp:") ||
                s.startsWith("[PL:") || s.startsWith("[HP:"))
        }

    /**
     * Runs for each line the accumulator emits. Triggers get the raw line with its ANSI codes,
     * queued before the blank check so blank lines reach them too; a task rejected after the
     * executor shuts down is skipped.
     */
    private fun handleTextSideEffects(line: String) {
        val stripped = AnsiStripper.stripAndScrub(line).trim()
        try { scriptExecutor.execute { scriptEngine.runTriggers(line) } } catch (e: RejectedExecutionException) {}
        if (stripped.isEmpty()) return

        // Appends, then drops the oldest entries until 20 remain.
        synchronized(recentTerminalLines) {
            recentTerminalLines.addLast(stripped)
            while (recentTerminalLines.size > MAX_RECENT_LINES)
                recentTerminalLines.removeFirst()
        }
        // The whole message is stored, not just the skill name; a later LEARNED_SKILLS report
        // replaces the set.
        if (stripped.startsWith("You have learned", true) ||
            stripped.startsWith("You learn", true)
        ) synchronized(learnedSkills) { learnedSkills.add(stripped) }

        // Form detection and both trackers see every nonblank line, channel or not.
        detectTransformation(stripped)
        damageTracker.ingest(stripped)
        sessionStatTracker.ingest(stripped)

        // Copied under the list's lock so detection does not iterate while another thread edits
        // the list.
        val customChannelsCopy: List<CustomChannel> = synchronized(customChannels) {
            customChannels.toList()
        }
        // Detection uses the line without the chat prompt and without ANSI; the history store gets
        // noPrompt, which may still hold ANSI codes.
        val noPrompt = ChatPrompt.strip(line).trim()
        val bare = AnsiStripper.stripAndScrub(noPrompt).trim()
        // With the Default Channels feature off, only custom channels are detected.
        val channelName = ChannelDetector.detectWithCustom(bare, customChannelsCopy, incomingPatterns,
            builtIn = isFeatureEnabled(GameFeature.DEFAULT_CHANNELS)) ?: return
        // A tell moves its partner to the front, unhides them and trims the list to 8. Example:
        // [A, B, C] and a tell from C gives [C, A, B].
        if (channelName == "Tell") TellPartner.extract(bare)?.let { partner ->
            if (partner in tellHiddenPartners) tellHiddenPartners.remove(partner)
            synchronized(tellPartners) {
                tellPartners.remove(partner); tellPartners.add(0, partner)
                while (tellPartners.size > 8) tellPartners.removeAt(tellPartners.size - 1)
            }
        }
        // Device-local 24-hour time, formatted with ROOT locale so the digits are ASCII.
        val now = Calendar.getInstance()
        val time = String.format(
            Locale.ROOT,
            "%02d:%02d",
            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
        )
        val formatted = "$time $bare"
        // Every detected channel is recorded here, even one with no channelLogs entry, where
        // processing stops on the next line.
        visualChatHistory.record(channelName, noPrompt)
        val log = channelLogs[channelName] ?: return
        // Adds under the list's lock and drops the oldest entry once over MAX_MESSAGES; sizeAfter
        // is the size seen inside the lock.
        val sizeAfter = synchronized(log) {
            log.add(formatted)
            if (log.size > ChannelHistoryStore.MAX_MESSAGES) log.removeAt(0)
            log.size
        }
        // All channels are saved on every channel line.
        persistChannelHistory()
        // The user's own message marks the channel as read up to and including it.
        if (isOwnChannelMessage(bare)) channelSeen[channelName] = sizeAfter
        mainHandler.post { uiListener?.onChannelMessage(channelName, formatted) }

        if (channelName in notifChannels && !isOwnChannelMessage(bare)) {
            // Prefers the name the server reports over the one the session was created with.
            val charName = msdp["CHARACTER_NAME"]?.ifEmpty { null } ?: this@GameSession.charName
            val prevSeen = channelSeen[channelName] ?: 0
            // Unread count is entries since the last seen mark, at least 1. Example: 50 entries
            // with 47 seen gives 3.
            val unreadCount = (sizeAfter - prevSeen).coerceAtLeast(1)
            mainHandler.post {
                Notifications.get().sendChannelNotification(
                    sessionIndex, charName, channelName, bare, unreadCount,
                )
            }
        }
    }

    /**
     * Decides whether a chat line was written by this character, using the MSDP name when it is
     * set; case is ignored throughout, and any line starting with "You " counts as the user's own.
     */
    private fun isOwnChannelMessage(stripped: String): Boolean {
        if (stripped.isEmpty()) return false
        if (stripped.startsWith("You ", ignoreCase = true)) return true
        val myName = msdp["CHARACTER_NAME"]?.ifEmpty { null } ?: charName
        if (myName.isBlank()) return false
        // Header forms: "[Gossip: Goku] hi" matches on ": Goku]", and "[Gossip] Goku: hi" matches
        // when the bracket holds no colon.
        if (stripped.startsWith("[")) {
            val idx = stripped.indexOf(']')
            if (idx > 0) {
                val header = stripped.substring(0, idx + 1)
                if (header.contains(": $myName]", ignoreCase = true)) return true
                if (!header.contains(":") && stripped.substring(idx + 1).trimStart()
                        .startsWith("$myName:", ignoreCase = true)) return true
            }
            // Nested form: a ":]" within the first 32 characters followed by the name and a space.
            // Example: "[OOC:] Goku waves" finds ":]" at 4 and matches.
            val nested = stripped.indexOf(":]")
            if (nested in 1..31 &&
                stripped.substring(nested + 2).trimStart().startsWith("$myName ", ignoreCase = true)
            ) return true
        }
        // Otherwise the line must start with the name and a space, as in "Goku says hi".
        return stripped.startsWith("$myName ", ignoreCase = true)
    }

    /**
     * Only detectTransformation changes it, and each change is posted to the UI.
     */
    @Volatile var transformationState: TransformationState = TransformationState.NONE
        private set

    /**
     * Scans a line for form-change phrases and posts only real changes.
     */
    private fun detectTransformation(line: String) {
        // Text-based form detection runs only for half-Saiyan races, or while
        // the race is still unknown.
        val race = msdp["RACE"]?.lowercase().orEmpty()
        val halfbreed = race.contains("halfbreed") || race.contains("half-saiyan") || race.contains("half saiyan")
        if (race.isNotEmpty() && !halfbreed) return
        val oldState = transformationState
        val lowerLine = line.lowercase()
        // Phrases are checked in order, so a line holding both an SSJ2 and an SSJ1 phrase counts
        // as SSJ2; a line with none keeps the old state.
        val newState = when {
            lowerLine.contains("hard spikes of golden hair") ||
            lowerLine.contains("electrical energy crackles around your form") -> TransformationState.SSJ2
            lowerLine.contains("flaming with a golden aura") -> TransformationState.SSJ1
            lowerLine.contains("power down and revert from your form") -> TransformationState.NONE
            else -> oldState
        }
        if (newState != oldState) {
            transformationState = newState
            mainHandler.post { uiListener?.onTransformationChanged(newState) }
        }
    }

    /**
     * Merges a batch of MSDP updates into msdp, then acts on selected keys; a non-empty
     * REPORTABLE_VARIABLES list is answered by requesting those variables.
     */
    private fun handleMsdp(data: Map<String, String>) {
        data["REPORTABLE_VARIABLES"]?.takeIf { it.isNotEmpty() }?.let {
            connection.requestMsdpVariables(it)
        }
        // The merge comes before the events below, so they and later readers see the new values.
        msdp.putAll(data)
        data["CHARACTER_NAME"]?.let { login.confirmed(it) }
        if (data.isNotEmpty()) {
            // Keys are copied now but values are read when the task runs, so a Lua handler sees
            // the newest value even if a later batch arrived in between.
            val keys = data.keys.toList()
            try {
                scriptExecutor.execute {
                    for (name in keys) {
                        luaEngine.raiseEvent("msdp.$name", msdp[name] ?: "")
                    }
                }
            } catch (e: RejectedExecutionException) {}
        }

        // Missing parts fall back to the stored value, then to "?"; ROOM-CHANGE marks a new vnum,
        // and ROOM-MSDP marks other room updates.
        if (data["ROOM_VNUM"] != null || data["ROOM_NAME"] != null || data["AREA_NAME"] != null) {
            val vnum = data["ROOM_VNUM"] ?: msdp["ROOM_VNUM"] ?: "?"
            val name = data["ROOM_NAME"] ?: msdp["ROOM_NAME"] ?: "?"
            val area = data["AREA_NAME"] ?: msdp["AREA_NAME"] ?: "?"
            val tag = if (data["ROOM_VNUM"] != null && data["ROOM_VNUM"] != mapDiagLastVnum) "ROOM-CHANGE" else "ROOM-MSDP"
            Log.get().log("Mapper[$charName]", "$tag vnum=$vnum  name=\"$name\"  area=\"$area\"")
            data["ROOM_VNUM"]?.let { mapDiagLastVnum = it }
        }
        val buffMastery = data["BUFF_MASTERY"]
        if (buffMastery != null) {
            // Comma list, trimmed, with empty items dropped; a blank value means no skills.
            // Example: "focus, kenjutsu ,," gives {focus, kenjutsu}.
            val newSkills = if (buffMastery.isBlank()) emptySet()
                else buffMastery.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            // Only skills missing from the previous report are candidates, so a skill the user
            // turned off is not turned back on when the same list is reported again.
            val newlyReported = newSkills - knownBuffSkills
            // Newly reported buff skills are auto-enabled, except these, which
            // the user has to enable explicitly.
            val autoBuffDenyList = setOf("kenjutsu", "iron will")
            for (skill in newlyReported) if (!sharedGameplayHelpers && skill.lowercase() !in autoBuffDenyList) autoBuffSkills.add(skill)
            knownBuffSkills.clear()
            knownBuffSkills.addAll(newSkills)
        }
        val learnedSkillsList = data["LEARNED_SKILLS"]
        if (learnedSkillsList != null) {
            val learned = if (learnedSkillsList.isBlank()) emptySet()
                else learnedSkillsList.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            synchronized(learnedSkills) { learnedSkills.clear(); learnedSkills.addAll(learned) }
        }
        // Locks on this, as the @Synchronized checkers do, so this path and runAutoWishCheck share
        // lastWishSentTime and only one of them can send within 5 s.
        synchronized(this) {
            // A value of "1" sends the chosen wish at most once per 5 s; any other value resets
            // the timer, so the next full set is wished for at once.
            if (!sharedGameplayHelpers) data["HAS_ALL_DRAGONBALLS"]?.let { hasDb ->
                if (hasDb == "1") {
                    val now = System.currentTimeMillis()
                    if (autoWishSelection != DragonballWish.DISABLED && isFeatureEnabled(GameFeature.DRAGONBALL_AUTO_WISH) &&
                        now - lastWishSentTime >= 5000L) {
                        val wishCommand = "wish ${autoWishSelection.command}\r\n"
                        connection.send(wishCommand.toByteArray())
                        lastWishSentTime = now
                    }
                } else lastWishSentTime = 0L
            }
        }
        // Alerts, damage tracking and the helper see the merged map; the UI gets only this batch.
        checkMsdpAlerts()
        damageTracker.ingestMsdp(msdp)
        helperEvent("msdp", JSONObject(msdp.toMap()).toString())
        uiListener?.onMsdp(data)
    }

    /** Track previous values so each alert fires ONCE when the value drops below the
     *  threshold, and re-arms only after it climbs back above. */
    @Volatile private var lastHunger: Int? = null
    @Volatile private var lastThirst: Int? = null
    @Volatile private var lastFatiguePct: Int? = null

    /**
     * Alerts fire on edges: they need a previous reading at or above the threshold and a new one
     * below it. Example with threshold 20: 21 then 19 alerts once, 19 then 15 stays silent, and
     * rising back to 20 re-arms it.
     */
    private fun checkMsdpAlerts() {
        val hung = msdp["HUNGER"]?.toIntOrNull()
        if (hung != null) {
            val prev = lastHunger; val thr = hungerAlertThreshold
            if (prev != null && prev >= thr && hung < thr) {
                mainHandler.post { Notifications.get().sendAlertNotification(sessionIndex, charName, "Hunger Low", "Hunger is $hung. Eat soon.") }
            }
            lastHunger = hung
        }
        val thst = msdp["THIRST"]?.toIntOrNull()
        if (thst != null) {
            val prev = lastThirst; val thr = thirstAlertThreshold
            if (prev != null && prev >= thr && thst < thr) {
                mainHandler.post { Notifications.get().sendAlertNotification(sessionIndex, charName, "Thirst Low", "Thirst is $thst. Drink soon.") }
            }
            lastThirst = thst
        }
        // Fatigue as a percentage; alerts when it crosses the low mark.
        val fp = FatigueAlert.percent(msdp["FATIGUE"]?.toIntOrNull(), msdp["FATIGUE_MAX"]?.toIntOrNull())
        if (fp != null) {
            val prev = lastFatiguePct
            if (FatigueAlert.crossedLow(prev, fp)) {
                mainHandler.post { Notifications.get().sendAlertNotification(sessionIndex, charName, "Fatigue Critical", "Fatigue points remaining: $fp%. Rest soon.") }
            }
            lastFatiguePct = fp
        }
    }

    /**
     * Hunger and thirst alert when they fall below 20.
     */
    private val hungerAlertThreshold: Int = 20
    private val thirstAlertThreshold: Int = 20

    /**
     * Wraps each CRLF-separated line to cols visible characters. A line is left alone when it
     * fits, holds characters from U+2500 up such as box drawing, looks like ASCII art, or starts
     * with 8 or more spaces, so maps and tables keep their layout; cols below 1 turns wrapping
     * off.
     */
    internal fun wrapTextWordAware(text: String, cols: Int): String {
        if (cols < 1) return text
        return text.split("\r\n").joinToString("\r\n") { line ->
            val noAnsi = AnsiStripper.strip(line)
            if (noAnsi.length > cols && !noAnsi.any { it.code >= 0x2500 } &&
                !looksLikeAsciiArt(noAnsi) && noAnsi.takeWhile { it == ' ' }.length < 8) wrapLineWordAware(line, cols) else line
        }
    }

    /**
     * Counts runs of two or more spaces, and three runs mean art. Example: "a  b  c  d" has three
     * runs and returns true, while "a  b c" has one.
     */
    private fun looksLikeAsciiArt(stripped: String): Boolean {
        var consecutive = 0
        var i = 0
        while (i < stripped.length) {
            if (stripped[i] == ' ' && i + 1 < stripped.length && stripped[i + 1] == ' ') {
                consecutive++; if (consecutive >= 3) return true
                while (i < stripped.length && stripped[i] == ' ') i++
            } else i++
        }
        return false
    }

    /**
     * Greedy word wrap that counts only visible characters: escape sequences join the current word
     * with zero width, so colour codes never split or widen a line.
     */
    private fun wrapLineWordAware(line: String, cols: Int): String {
        val result = StringBuilder()
        val currentWord = StringBuilder()
        var wordVisibleWidth = 0
        var currentLineWidth = 0

        var escState = 0 // 0=Normal, 1=ESC, 2=CSI, 3=OSC, 4=OSC-ESC

        // Breaks before the word if it would overflow a line that already has text.
        fun flushWord() {
            if (currentWord.isEmpty()) return
            if (currentLineWidth > 0 && currentLineWidth + wordVisibleWidth > cols) {
                result.append("\r\n")
                currentLineWidth = 0
            }
            result.append(currentWord)
            currentLineWidth += wordVisibleWidth
            currentWord.clear()
            wordVisibleWidth = 0
        }

        var i = 0
        while (i < line.length) {
            val c = line[i]
            when (escState) {
                0 -> {
                    if (c == '\u001B') {
                        currentWord.append(c)
                        escState = 1
                    } else if (c == ' ') {
                        flushWord()
                        if (currentLineWidth < cols) {
                            result.append(' ')
                            currentLineWidth++
                        }
                    } else {
                        currentWord.append(c)
                        wordVisibleWidth++
                        if (wordVisibleWidth >= cols) {
                            if (currentLineWidth > 0) {
                                result.append("\r\n")
                                currentLineWidth = 0
                            }
                            result.append(currentWord)
                            currentLineWidth = wordVisibleWidth
                            currentWord.clear()
                            wordVisibleWidth = 0
                        }
                    }
                }
                // Escape states follow the same scheme as endsMidEscape.
                1 -> {
                    currentWord.append(c)
                    if (c == '[') escState = 2
                    else if (c == ']') escState = 3
                    else escState = 0
                }
                2 -> {
                    currentWord.append(c)
                    if (c in '@'..'~') escState = 0
                }
                3 -> {
                    currentWord.append(c)
                    when (c) {
                        '\u0007' -> escState = 0
                        '\u001B' -> escState = 4
                        else -> escState = 3
                    }
                }
                4 -> {
                    currentWord.append(c)
                    escState = 0
                }
            }
            i++
        }
        flushWord()
        return result.toString()
    }

    /**
     * Entry point for each chunk from the server; login and posture see the raw chunk first. The
     * chunk is joined to any held-back tail and split at the last line break: complete lines go
     * out now, and the final piece is shown as a prompt, held back, or shown with the rest.
     */
    private fun handleText(rawText: String) {
        login.feed(rawText)
        visualPosture.feed(rawText)
        // Rewrites the stored Room.Info on the main thread using the posture just fed.
        mainHandler.post { visualMessages["Room.Info"]?.let { visualMessages["Room.Info"] = visualPosture.restore(it) } }
        val combined = if (pendingTail.isNotEmpty()) {
            pendingTail.toString() + rawText
        } else rawText
        pendingTail.clear()

        // Everything before the last line break is complete; the last piece
        // may be a prompt or an unfinished line.
        val parts = combined.split("\r\n", "\n")
        // Example: "a\r\nb\r\n[Hp:10]" gives text "a\nb\n" and tail "[Hp:10]"; a chunk ending in a
        // line break has an empty tail.
        val tail = if (parts.isNotEmpty()) parts.last() else ""
        val text = if (parts.size > 1) parts.dropLast(1).joinToString("\n") + "\n" else ""

        val isPrompt = tail.isNotEmpty() && looksLikePrompt(tail)
        val isMidEscape = tail.isNotEmpty() && endsMidEscape(tail)
        val tailStripped = AnsiStripper.strip(tail).trimEnd()
        // Example of a held-back tail: "The guard says that" has 8 or more characters and a space
        // and ends in a lowercase letter; a prompt is never held back.
        val tailLast = tailStripped.lastOrNull()
        // A tail that ends in an open escape sequence, or looks like a sentence
        // still being written, is held back until more text arrives.
        val isContinuationPrompt = tail.isNotEmpty() && !isPrompt && !isMidEscape &&
            tailStripped.length >= 8 && tailStripped.contains(' ') &&
            !looksLikeAsciiArt(tailStripped) && tailLast != null &&
            ((tailLast.isLowerCase() && tailLast.isLetter()) || tailLast.isDigit() || tailLast == ',')

        val displayText: String
        // Three cases: a gagged prompt leaves the display and becomes currentPrompt, a held-back
        // tail goes into pendingTail, and otherwise the whole chunk, tail included, is shown.
        currentPrompt = when {
            gagPrompt && isPrompt -> {
                displayText = text
                tail
            }
            isMidEscape || isContinuationPrompt -> {
                pendingTail.append(tail)
                displayText = text
                ""
            }
            else -> {
                displayText = combined
                ""
            }
        }

        // When enabled, a blank line just before a status prompt, even one behind colour codes,
        // collapses to a single line break.
        val processedText = if (Prefs.get().getBoolean("pref_collapse_blanks", false)) {
            displayText.replace(Regex("(\\r?\\n){2}(?=(?:\\u001B\\[[0-9;]*m)*\\[(?:Pl|Hp|PL|HP):)"), "\r\n")
        } else {
            displayText
        }

        // Bare \n becomes \r\n so the emulator returns to column 0 on each new line.
        val normalizedText = processedText
            .replace("\r\n", "\n")
            .replace("\n", "\r\n")
        // Wraps to the emulator's width here because handleConnected turns the emulator's own
        // auto-wrap off.
        val wrappedText = wrapTextWordAware(normalizedText, emulator.mColumns)
        val bytes = wrappedText.toByteArray()
        try {
            // Appended on scriptExecutor under emulatorLock, after any triggers already queued.
            scriptExecutor.execute {
                synchronized(emulatorLock) {
                    emulator.append(bytes, bytes.size)
                }
            }
        } catch (e: RejectedExecutionException) {
            Log.get().log("Session[$charName]", "Script executor rejected task (queue full?)")
        }

        // The UI text includes a gagged prompt.
        val visible = displayText + currentPrompt
        if (visible.isNotEmpty()) {
            mainHandler.post {
                visualOutput.append(visible)
                if (visualOutput.length > 131072) {
                    visualOutput.delete(0, visualOutput.length - 131072)
                }
                helperObserver?.invoke("text", visible)
                uiListener?.onVisualText(visible)
            }
        }

        // onPromptUpdated runs on the calling thread, unlike the posted calls around it.
        if (uiListener != null) {
            uiListener?.onPromptUpdated(currentPrompt)

            if (displayText.isNotEmpty()) {
                val posted = mainHandler.post {
                    uiListener?.onLine(displayText)
                }
                if (!posted) {
                    Log.get().log("Session[$charName]", "Handler post failed (queue full?)")
                }
            }
        }

        try {
            // A held-back tail reaches the accumulator later, with the rest of its line.
            lineAccumulator.append(if (isMidEscape || isContinuationPrompt) text else combined)
        } catch (e: Exception) {
            Log.get().log("Session[$charName]", "lineAccumulator inline append failed: ${e.message}")
        }
    }

    // ── Chat history persistence ──────────────────────────────────────────────

    fun persistChannelHistory() {
        // Takes a snapshot of each log under its own lock, then writes outside the locks; save
        // errors are logged, not thrown.
        val snapshot = channelLogs.mapValues { (_, log) ->
            synchronized(log) { log.takeLast(ChannelHistoryStore.MAX_MESSAGES) }
        }
        try {
            ChannelHistoryStore.save(charName, persistenceKeySuffix(), snapshot)
        } catch (e: Exception) {
            Log.get().logException("ChannelHistory", "Could not save chat history", e)
        }
    }

    /**
     * Stores the folder first, so the Lua adapter's reload callback uses it afterwards.
     */
    fun reloadLuaPlugins(folder: File): List<LuaPluginStore.LoadedPlugin> {
        pluginFolder = folder
        val loaded = LuaPluginStore.reload(folder, luaEngine)
        luaPlugins = loaded
        // Replay current MSDP values so newly loaded handlers see them.
        if (msdp.isNotEmpty()) {
            val snapshot = msdp.keys.toList()
            try {
                scriptExecutor.execute {
                    for (k in snapshot) {
                        try { luaEngine.raiseEvent("msdp.$k", msdp[k] ?: "") } catch (e: Throwable) {}
                    }
                }
            } catch (e: RejectedExecutionException) {}
        }
        return loaded
    }

    /**
     * Suffix used in every storage key, so the same character on different servers keeps separate
     * data. Example: game.example and 8500 give game.example_8500.
     */
    fun persistenceKeySuffix(): String = "${host}_${port}"

    // ── Player Feature Toggles ────────────────────────────────────────────────

    var enabledFeatures: Set<GameFeature> = mutableSetOf()

    /**
     * enabledFeatures comes from FeatureStore in loadSettings.
     */
    fun isFeatureEnabled(feature: GameFeature): Boolean = enabledFeatures.contains(feature)

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    fun detach() {
        // Marks the session inactive and bumps both epochs so work tagged with an older epoch can
        // be recognised; the connection stays open.
        isActive = false
        sessionEpoch++
        scriptEngine.incrementEpoch()
    }
    fun attach() { isActive = true }

    /**
     * Resets per-connection state for a new login: it stops any reconnect chain and clears the
     * tail, login, posture and GMCP snapshots.
     */
    private fun handleConnected() {
        Log.get().log("Session[$charName]", "Connected callback fired")
        cancelReconnect()
        pendingTail.clear()
        login.reset()
        visualPosture.reset()
        visualMessages.clear()
        // Values are blanked instead of removed, so the UI gets an update for every known key plus
        // these four and shows them empty until the server resends them.
        val cleared = msdp.keys.associateWith { "" }.toMutableMap()
        listOf("CHARACTER_NAME", "LEVEL", "UPDATE_EPOCH", "CMD_STACK").forEach { cleared[it] = "" }
        msdp.clear()
        msdp.putAll(cleared)
        helperEvent("connection", "false")
        // onDisconnected and the blank map reach the UI before onConnected, just as the helper
        // sees "false" before "true".
        uiListener?.onDisconnected()
        uiListener?.onMsdp(cleared)
        // Turn off the emulator's auto-wrap; lines are wrapped before they reach it.
        val wrapOff = "\u001b[?7l".toByteArray()
        try {
            scriptExecutor.execute {
                synchronized(emulatorLock) { emulator.append(wrapOff, wrapOff.size) }
            }
        } catch (e: RejectedExecutionException) {}
        try {
            // Lua scripts hear about the connection after the emulator's wrap-off is queued.
            scriptExecutor.execute { luaEngine.raiseEvent("sysConnectionEvent") }
        } catch (e: RejectedExecutionException) {}
        helperEvent("connection", "true")
        uiListener?.onConnected()
        Notifications.get().sendConnectionStatusNotification()
    }

    /**
     * MSDP values are kept here; a reconnect chain starts unless the user asked to disconnect.
     */
    private fun handleDisconnected() {
        Log.get().log("Session[$charName]", "Disconnected callback fired, userDisconnected=$userDisconnected")
        pendingTail.clear()
        login.reset()
        visualPosture.reset()
        visualMessages.clear()
        if (!userDisconnected) {
            Log.get().log("Session[$charName]", "Scheduling reconnect...")
            scheduleReconnect()
        }
        try {
            scriptExecutor.execute { luaEngine.raiseEvent("sysDisconnectionEvent") }
        } catch (e: RejectedExecutionException) {}
        helperEvent("connection", "false")
        uiListener?.onDisconnected()
        Notifications.get().sendConnectionStatusNotification()
    }

    // ── Scripts & Plugins ─────────────────────────────────────────────────────

    var scriptsLoaded = false

    /**
     * Without a plugin directory nothing loads; plugin variables only fill names not already set,
     * so script and user values win.
     */
    fun loadPlugins() {
        val dir = pluginDir ?: return
        PluginStore.ensureDirectory(dir)
        val plugins = PluginStore.loadFrom(dir)
        // Cancel old timers first so stale ones don't keep firing.
        scriptEngine.plugins.forEach { plugin ->
            plugin.timers.forEach { timer -> scriptEngine.stopTimer(timer.id) }
        }
        scriptEngine.plugins = plugins
        plugins.forEach { plugin ->
            plugin.variables.forEach { v ->
                sessionVars.putIfAbsent(v.name, v.value)
            }
        }
        // Timers start only after the new plugin list is in place.
        scriptEngine.startPluginTimers()
    }

    fun startRecording() {
        synchronized(recordingBuffer) { recordingBuffer.clear() }
        recordingActive = true
    }

    /**
     * Returns captured commands with trailing whitespace and line endings trimmed and blank ones
     * dropped; the buffer keeps its contents until the next start.
     */
    fun stopRecording(): List<String> {
        recordingActive = false
        synchronized(recordingBuffer) {
            return recordingBuffer.map { it.trimEnd('\r', '\n', ' ', '\t') }.filter { it.isNotEmpty() }
        }
    }

    /**
     * Commands sent here are recorded, while scripts and helpers call connection.send directly and
     * are not.
     */
    fun send(text: String) {
        if (recordingActive) synchronized(recordingBuffer) { recordingBuffer.add(text) }
        connection.send(text.toByteArray())
    }

    /**
     * Runs once per session: load script data, copy its variables into sessionVars, load plugins,
     * whose variables only fill gaps, then Lua plugins, which get current MSDP replayed.
     */
    fun loadScripts() {
        if (scriptsLoaded) return
        scriptEngine.data = ScriptStore.load(charName, persistenceKeySuffix())
        sessionVars.clear()
        scriptEngine.data.variables.forEach { sessionVars[it.name] = it.value }
        loadPlugins()
        pluginDir?.let { reloadLuaPlugins(it) }
        scriptsLoaded = true
    }

    /**
     * Replaces sessionVars with the stored variables, dropping any set only at runtime.
     */
    fun syncVarsToEngine() {
        sessionVars.clear()
        scriptEngine.data.variables.forEach { sessionVars[it.name] = it.value }
    }

    /**
     * Works the other way: it rebuilds the stored variable list from a snapshot of sessionVars.
     */
    fun flushVarsToData() {
        val snap = sessionVars.toMap()
        scriptEngine.data.variables.clear()
        snap.forEach { (k, v) -> scriptEngine.data.variables.add(Variable(name = k, value = v)) }
    }

    /**
     * Hands buff and wish automation to another owner: both checkers stop, the start methods
     * refuse from now on, and the current buff skills and wish are returned for the caller to take
     * over.
     */
    @Synchronized fun claimGameplayHelpers(): JSONObject {
        sharedGameplayHelpers = true
        stopAutoBuffChecker()
        stopAutoWishChecker()
        return JSONObject().put("type", "native-helper-config").put("character", charName)
            .put("buffSkills", JSONArray(synchronized(autoBuffSkills) { autoBuffSkills.toList() }))
            .put("wish", autoWishSelection.command)
    }
    /**
     * Checks every 5 s after a 5 s delay; a second call while running does nothing.
     */
    @Synchronized fun startAutoBuffChecker() {
        if (sharedGameplayHelpers) return
        if (autoBuffFuture != null) return
        autoBuffFuture = scriptExecutor.scheduleAtFixedRate(
            { runAutoBuffCheck() }, 5L, 5L, TimeUnit.SECONDS
        )
    }

    /**
     * Also clears the queue and both times, so a restart begins fresh.
     */
    fun stopAutoBuffChecker() {
        autoBuffFuture?.cancel(false)
        autoBuffFuture = null
        buffQueue.clear()
        lastBuffSendTime = 0L
        nextCheckAllowedTime = 0L
    }

    /**
     * Checks every 10 s after a 5 s delay; a second call while running does nothing.
     */
    @Synchronized fun startAutoWishChecker() {
        if (sharedGameplayHelpers) return
        if (autoWishFuture != null) return
        autoWishFuture = scriptExecutor.scheduleAtFixedRate(
            { runAutoWishCheck() }, 5L, 10L, TimeUnit.SECONDS
        )
    }

    fun stopAutoWishChecker() {
        autoWishFuture?.cancel(false)
        autoWishFuture = null
        lastWishSentTime = 0L
    }

    /**
     * Two steps: refill the queue, at most once per 6 s while it holds work, then send one queued
     * skill if 3 s have passed since the last send. Example: skills {Focus, Zanzoken} with AFFECTS
     * "focus" queue only Zanzoken, which is sent and cannot be queued again for 30 s.
     */
    @Synchronized private fun runAutoBuffCheck() {
        if (sharedGameplayHelpers || !autoBuffEnabled || connection.isDisconnected) return
        val now = System.currentTimeMillis()

        if (now >= nextCheckAllowedTime) {
            // AFFECTS splits on commas or newlines and is compared lowercased, entry by entry.
            val affects = (msdp["AFFECTS"] ?: "").split(Regex("[,\n]+"))
                .map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
            synchronized(autoBuffSkills) {
                for (skill in autoBuffSkills) {
                    val lower = skill.lowercase()
                    val cooldown = recentlySentBuffs[skill] ?: 0L
                    val isOnCooldown = (now - cooldown) < AUTO_BUFF_PER_SKILL_COOLDOWN_MS
                    if (lower !in affects && skill !in buffQueue && !isOnCooldown) {
                        buffQueue.add(skill)
                    }
                }
            }
            // While the queue holds anything, the next refill waits 6 s.
            if (buffQueue.isNotEmpty()) nextCheckAllowedTime = now + 6000
        }

        if (buffQueue.isNotEmpty() && now - lastBuffSendTime >= 3000L) {
            val next = buffQueue.removeAt(0)
            // Sent as focus '<skill>' with CRLF, and the skill's 30 s cooldown starts now.
            connection.send("focus '$next'\r\n"
                .toByteArray())
            lastBuffSendTime = now
            recentlySentBuffs[next] = now
        }
    }

    /**
     * Periodic counterpart of the MSDP wish path, with the same 5 s spacing, for when
     * HAS_ALL_DRAGONBALLS stays "1" without new updates.
     */
    @Synchronized private fun runAutoWishCheck() {
        if (sharedGameplayHelpers || autoWishSelection == DragonballWish.DISABLED || connection.isDisconnected ||
            !isFeatureEnabled(GameFeature.DRAGONBALL_AUTO_WISH)) return
        if (msdp["HAS_ALL_DRAGONBALLS"] == "1") {
            val now = System.currentTimeMillis()
            if (now - lastWishSentTime >= 5000L) {
                connection.send("wish ${autoWishSelection.command}\r\n".toByteArray())
                lastWishSentTime = now
            }
        }
    }

    /**
     * Earliest time runAutoBuffCheck may refill the queue; 0 allows it at once.
     */
    @Volatile private var nextCheckAllowedTime = 0L

    /**
     * Runs once per session; a log list is created for each default and custom channel before
     * saved history loads, since only channels with a list are restored and logged.
     */
    fun loadSettings() {
        if (settingsLoaded) return
        customChannels.clear()
        customChannels.addAll(ChannelStore.load(charName, persistenceKeySuffix()))
        (ChannelDetector.DEFAULT_CHANNEL_NAMES + customChannels.map { "custom_${it.name}" }).forEach { name ->
            channelLogs.putIfAbsent(name, java.util.Collections.synchronizedList(mutableListOf()))
            channelSeen.putIfAbsent(name, 0)
        }
        // Saved lines fill a log only if it is still empty, and the whole restored history counts
        // as seen.
        ChannelHistoryStore.load(charName, persistenceKeySuffix()).forEach { (name, lines) ->
            channelLogs[name]?.let { synchronized(it) { if (it.isEmpty()) it.addAll(lines) }; channelSeen[name] = it.size }
        }
        incomingPatterns = runCatching { ChannelPrefs.load(charName, persistenceKeySuffix(), customChannels.map { "custom_${it.name}" }).incomingPatterns }.getOrDefault(emptyMap())
        val prefs = Prefs.get()
        val suffix = persistenceKeySuffix()
        // The per-server key comes first, then the older per-character key, then Tell. Example: a
        // stored "Tell, Gossip," gives {Tell, Gossip}.
        popupChannels = (prefs.getString("popup_channels_${charName}_$suffix", null)
                ?: prefs.getString("popup_channels_$charName", "Tell") ?: "Tell")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
        popupFadeSeconds =
            prefs.getInt("popup_fade_seconds_${charName}_$suffix",
                prefs.getInt("popup_fade_seconds_$charName", 5))
        notifChannels = (prefs.getString("notif_channels_${charName}_$suffix", null)
                ?: prefs.getString("notif_channels_$charName", "Tell") ?: "Tell")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()

        // Gagging the prompt defaults to on.
        gagPrompt = prefs.getBoolean("gag_prompt_${charName}_$suffix", prefs.getBoolean("gag_prompt_$charName", true))

        enabledFeatures = FeatureStore.load(charName, host, port).toMutableSet()

        val wishStr = prefs.getString("dball_wish_${charName}_${persistenceKeySuffix()}", DragonballWish.DISABLED.name)
        // An unknown stored name falls back to DISABLED.
        autoWishSelection = try { DragonballWish.valueOf(wishStr ?: DragonballWish.DISABLED.name) } catch (e: Exception) { DragonballWish.DISABLED }
        if (autoWishSelection != DragonballWish.DISABLED) startAutoWishChecker()

        // Stored as {"enabled": ..., "skills": [...]}; a parse error keeps whatever was read
        // before it.
        val json = prefs.getString("auto_buff_${charName}_${persistenceKeySuffix()}", null)
        if (json != null) {
            try {
                val obj = JSONObject(json)
                autoBuffEnabled = obj.optBoolean("enabled", false)
                val arr = obj.optJSONArray("skills")
                if (arr != null) {
                    autoBuffSkills.clear()
                    for (i in 0 until arr.length()) {
                        autoBuffSkills.add(arr.getString(i))
                    }
                }
            } catch (e: Throwable) {
            }
        }
        // The checker starts only when auto-buff was saved as enabled.
        if (autoBuffEnabled) startAutoBuffChecker()

        settingsLoaded = true
    }

    /**
     * Writes everything under the per-server keys, so the older per-character keys are read by
     * loadSettings but never written here.
     */
    fun saveSettings() {
        ChannelStore.save(charName, customChannels, persistenceKeySuffix())
        val suffix = persistenceKeySuffix()
        Prefs.get().putString("popup_channels_${charName}_$suffix", popupChannels.joinToString(","))
        Prefs.get().putInt("popup_fade_seconds_${charName}_$suffix", popupFadeSeconds)
        Prefs.get().putString("notif_channels_${charName}_$suffix", notifChannels.joinToString(","))
        Prefs.get().putBoolean("gag_prompt_${charName}_$suffix", gagPrompt)
        FeatureStore.save(charName, host, port, enabledFeatures)
        Prefs.get().putString("dball_wish_${charName}_$suffix", autoWishSelection.name)

        val obj = JSONObject()
        obj.put("enabled", autoBuffEnabled)
        val arr = JSONArray()
        synchronized(autoBuffSkills) {
            autoBuffSkills.forEach { arr.put(it) }
        }
        obj.put("skills", arr)
        Prefs.get().putString("auto_buff_${charName}_$suffix", obj.toString())
    }

    /**
     * Passes the new window size to the connection.
     */
    fun sendNaws(cols: Int, rows: Int) = connection.sendNaws(cols, rows)

    /**
     * Order matters: helper and listeners go first, then userDisconnected is set so the coming
     * disconnect callback does not reconnect. Timers, engines and the executor stop next, and
     * shutdownNow drops queued tasks, before the socket closes.
     */
    fun destroy() {
        helperEvent("destroy", "")
        helperObserver = null
        isActive = false
        uiListener = null
        userDisconnected = true
        cancelReconnect()
        stopAutoBuffChecker()
        stopAutoWishChecker()
        scriptEngine.stopAllTimers()
        luaEngine.shutdown()
        try { scriptExecutor.shutdownNow() } catch (e: Throwable) {}
        connection.disconnect()
    }

    // ── Auto-reconnect logic ──────────────────────────────────────────────────

    private var reconnectAttempt = 0
    /**
     * Twelve attempts, each delay 5 s longer than the last.
     */
    private val MAX_RECONNECT_ATTEMPTS = 12
    /**
     * True while a reconnect chain is running; cancelReconnect clears it.
     */
    @Volatile private var reconnectScheduled = false
    @Volatile private var reconnectFuture: ScheduledFuture<*>? = null
    @Volatile private var reconnectTickerFuture: ScheduledFuture<*>? = null

    /**
     * Starts a new chain only if none is running; cancelReconnect clears leftover futures but also
     * clears the flag, so it is set again right after.
     */
    private fun scheduleReconnect() {
        if (reconnectScheduled) {
            Log.get().log("Session[$charName]", "Reconnect already scheduled, skipping")
            return
        }
        Log.get().log("Session[$charName]", "Starting reconnect sequence...")
        reconnectScheduled = true

        cancelReconnect()
        reconnectScheduled = true
        reconnectAttempt = 0
        scheduleNextAttempt()
    }

    @Synchronized private fun scheduleNextAttempt() {
        // Attempts 1 to 12 wait 5, 10, ..., 60 s, about 390 s in all. Each attempt schedules the
        // next whatever the outcome, and only cancelReconnect stops the chain: it holds the same
        // lock, so a connection made before the next attempt is stored ends the chain here.
        if (!reconnectScheduled) return
        if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) {
            Log.get().log("Session[$charName]", "Max reconnect attempts ($MAX_RECONNECT_ATTEMPTS) reached, giving up")
            cancelReconnect()
            return
        }

        // The delay grows by 5 s with each attempt.
        val delayMs = (reconnectAttempt + 1) * 5_000L
        // Example: with reconnectAttempt at 2 the wait is 15 s; the UI countdown reads this
        // target.
        nextReconnectTimeMs = System.currentTimeMillis() + delayMs
        Log.get().log("Session[$charName]", "Reconnect attempt ${reconnectAttempt + 1} scheduled in ${delayMs}ms")

        reconnectFuture = try {
            // Each attempt counts itself, clears autoLoginDone, connects and schedules the next
            // attempt.
            scriptExecutor.schedule({
                reconnectAttempt++
                autoLoginDone = false
                Log.get().log("Session[$charName]", "Attempting to reconnect (attempt $reconnectAttempt)...")
                connection.connect()
                scheduleNextAttempt()
            }, delayMs, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) { null }

        // Restarts the per-second countdown for the new target.
        startReconnectTicker()
        mainHandler.post { updateReconnectStatus() }
    }

    /**
     * Replaces any previous ticker, then posts a countdown update every second until
     * cancelReconnect stops it.
     */
    private fun startReconnectTicker() {
        reconnectTickerFuture?.cancel(false)
        Log.get().log("Session[$charName]", "Starting reconnect ticker (1 post/sec)")
        reconnectTickerFuture = try {
            scriptExecutor.scheduleAtFixedRate({
                mainHandler.post { updateReconnectStatus() }
            }, 1000L, 1000L, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) { null }
    }

    /**
     * Stops the chain and the ticker and resets the count, then posts one update so the UI sees no
     * attempt pending.
     */
    @Synchronized private fun cancelReconnect() {
        val wasScheduled = reconnectFuture != null || reconnectTickerFuture != null
        reconnectScheduled = false
        reconnectFuture?.cancel(false)
        reconnectFuture = null
        reconnectTickerFuture?.cancel(false)
        reconnectTickerFuture = null
        reconnectAttempt = 0
        if (wasScheduled) Log.get().log("Session[$charName]", "Reconnect cancelled")
        mainHandler.post { updateReconnectStatus() }
    }

    /**
     * Seconds left, rounded down and never negative, or null when no attempt is pending. Example:
     * 7.8 s left shows 7.
     */
    fun updateReconnectStatus() {
        val future = reconnectFuture
        val seconds = if (future == null || future.isDone || future.isCancelled) null
                      else maxOf((nextReconnectTimeMs - System.currentTimeMillis()) / 1000, 0L).toInt()
        uiListener?.onReconnectStatus(seconds)
    }

    // ── Command history ───────────────────────────────────────────────────────

    private val commandHistory = ArrayDeque<String>()
    /**
     * Position in commandHistory during Up/Down navigation; 0 is the newest entry.
     */
    private var historyIndex = -1          // -1 = not navigating
    private var historyPrefix = ""         // partial input at time navigation started
    /**
     * History keeps at most 100 commands.
     */
    private val MAX_HISTORY = 100

    /** Moves the command to the front, dropping any earlier copy, and keeps at
     *  most [MAX_HISTORY] items. */
    fun addCommandToHistory(command: String) {
        // Example: history [look, north] plus "north " gives [north, look], and any navigation in
        // progress ends.
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return
        // Remove any previous occurrence so the newest wins
        commandHistory.remove(trimmed)
        commandHistory.addFirst(trimmed)
        while (commandHistory.size > MAX_HISTORY) commandHistory.removeLast()
        historyIndex = -1
    }

    /** History Up: walks backward through older commands.
     *  On the first call [currentInput] becomes the prefix that the returned
     *  entries must start with. */
    fun getHistoryUp(currentInput: String = ""): String? {
        // With an empty prefix every entry matches. Example: history [kill rat, look, kick dog]
        // and input "k": Up returns "kill rat", then "kick dog", then null with the index left on
        // the oldest entry.
        if (commandHistory.isEmpty()) return null
        if (historyIndex < 0) { historyPrefix = currentInput; historyIndex = 0 }
        else historyIndex++
        while (historyIndex < commandHistory.size) {
            val item = commandHistory.getOrNull(historyIndex)
            if (item != null && (historyPrefix.isEmpty() || item.startsWith(historyPrefix))) return item
            historyIndex++
        }
        // Already at the oldest match — clamp back to last valid
        historyIndex = commandHistory.size - 1
        return null
    }

    /** History Down: walks forward toward newer commands.
     *  Going past the newest entry ends navigation and returns an empty string. */
    fun getHistoryDown(): String {
        // Continuing the example from "kick dog": Down returns "kill rat", and the next Down
        // returns "" and ends navigation.
        if (historyIndex < 0) return ""
        if (historyIndex > 0) {
            historyIndex--
            while (historyIndex >= 0) {
                val item = commandHistory.getOrNull(historyIndex)
                if (item != null && (historyPrefix.isEmpty() || item.startsWith(historyPrefix))) return item
                historyIndex--
            }
        }
        historyIndex = -1
        return ""
    }

    /** Ends history navigation; the next Up starts again from the newest entry. */
    fun resetHistoryIndex() {
        historyIndex = -1
    }

}
