package com.bravitix.client

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/** The game screen: the active session's terminal, prompt and command line, status and sessions. */
class GameActivity : AppCompatActivity(), SessionUiListener {
    val mainHandler = Handler(Looper.getMainLooper())
    val recordingPollHandler = Handler(Looper.getMainLooper())
    var activeSession: GameSession? = null
        private set
    var isKeyboardOpen = false
        private set
    lateinit var visualWorld: SharedWorldPanel
    lateinit var panels: GamePanels
    lateinit var joystickLeft: JoystickWheel
    lateinit var joystickRight: JoystickWheel

    private lateinit var terminal: TerminalView
    private lateinit var prompt: TextView
    private lateinit var command: EditText
    private lateinit var status: TextView
    private lateinit var statusDot: TextView
    private lateinit var waitWidget: WaitWidgetView
    private lateinit var chatBadge: TextView
    val channels = ChannelScreens(this)
    private var fontSp = 13f
    private var tools: ToolsDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        terminal = findViewById(R.id.tv_terminal)
        prompt = findViewById(R.id.tv_prompt)
        command = findViewById(R.id.et_command)
        status = findViewById(R.id.tv_status)
        statusDot = findViewById(R.id.tv_status_dot)
        joystickLeft = findViewById(R.id.joystick_left)
        joystickRight = findViewById(R.id.joystick_right)
        joystickLeft.onJoystickExecute = ::submitCommand
        joystickRight.onJoystickExecute = ::submitCommand
        waitWidget = findViewById(R.id.wait_widget)
        visualWorld = SharedWorldPanel(this, ::submitCommand, destination = { panels.open(it) })
        panels = GamePanels(this)

        terminal.onSizeKnown = { cols, rows -> activeSession?.sendNaws(cols, rows) }
        findViewById<View>(R.id.btn_send).setOnClickListener { sendTyped() }
        command.setOnEditorActionListener { _, action, _ -> (action == EditorInfo.IME_ACTION_SEND).also { if (it) sendTyped() } }
        findViewById<View>(R.id.btn_history_up).setOnClickListener {
            activeSession?.getHistoryUp(command.text.toString())?.let { command.setText(it); command.setSelection(it.length) }
        }
        findViewById<View>(R.id.btn_history_down).setOnClickListener {
            activeSession?.getHistoryDown()?.let { command.setText(it); command.setSelection(it.length) }
        }
        findViewById<View>(R.id.btn_font_up).setOnClickListener { setFont(fontSp + 1f) }
        findViewById<View>(R.id.btn_font_down).setOnClickListener { setFont(fontSp - 1f) }
        findViewById<View>(R.id.btn_reconnect).setOnClickListener {
            activeSession?.let { it.userDisconnected = false; it.connection.connect() }
        }
        findViewById<View>(R.id.btn_drawer).setOnClickListener { showSessionDrawer() }
        findViewById<View>(R.id.btn_settings).setOnClickListener { activeSession?.let { SettingsDialog(this, it).show() } }
        findViewById<View>(R.id.btn_tools).setOnClickListener { activeSession?.let { tools = ToolsDialog(this, it).apply { show() } } }
        chatBadge = findViewById(R.id.ck_chat_badge)
        findViewById<View>(R.id.tab_chat).setOnClickListener { activeSession?.let(channels::showList) }
        findViewById<View>(R.id.btn_quick_channels).setOnClickListener { v -> activeSession?.let { channels.showQuickChannels(it, command, v) } }
        SelectionBar(this, terminal, findViewById(R.id.sel_action_bar))
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            isKeyboardOpen = insets.isVisible(WindowInsetsCompat.Type.ime())
            visualWorld.keyboard(isKeyboardOpen)
            ViewCompat.onApplyWindowInsets(v, insets)
        }
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))
        SessionManager.passwordAccepted = { session, password -> savePassword(session, password) }
        BackgroundConnectionService.start(this)
        DozeKeepalive.start(this)
        intent?.let { switchFromIntent(it) }
        bindActive()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        switchFromIntent(intent)
        bindActive()
    }

    override fun onStart() {
        super.onStart()
        visualWorld.foreground(true)
    }

    override fun onStop() {
        visualWorld.foreground(false)
        SessionPersistenceStore.save(this, SessionManager.getSessions(), SessionManager.activeIndex)
        super.onStop()
    }

    override fun onDestroy() {
        activeSession?.let { if (it.uiListener === this) { it.uiListener = null; it.detach() } }
        waitWidget.bind(null)
        visualWorld.destroy()
        recordingPollHandler.removeCallbacksAndMessages(null)
        if (SessionManager.getSessions().isEmpty()) {
            BackgroundConnectionService.stop(this)
            DozeKeepalive.stop(this)
        }
        super.onDestroy()
    }

    /** A notification tap names the session to show. */
    private fun switchFromIntent(intent: Intent) {
        val index = intent.getIntExtra("session_index", -1)
        if (index >= 0) SessionManager.switchTo(index)
    }

    /** Show the session that [SessionManager] says is active. */
    private fun bindActive() {
        val s = SessionManager.getActiveSession() ?: return finish()
        val old = activeSession
        if (old !== s && old != null && old.uiListener === this) { old.uiListener = null; old.detach() }
        activeSession = s
        s.uiListener = this
        if (!s.settingsLoaded) s.loadSettings()
        if (!s.scriptsLoaded) {
            s.pluginDir = PluginFolderManager.syncToCache(this)
            s.loadScripts()
        }
        s.attach()
        AppThemeStore.loadFor(s)
        fontSp = Prefs.get().getFloat("font_size_${s.charName}_${s.persistenceKeySuffix()}", 13f)
        terminal.emulatorLock = s.emulatorLock
        terminal.emulator = s.emulator
        if (old !== s) terminal.scrollbackOffset = 0 // a session is shown at its live bottom, so it is fitted
        terminal.setFontSize(fontSp) // also fits this emulator to the view and tells the server its size
        // The visual world takes a session (and its gameplay helpers) only once the user opens it,
        // and from then on follows the shown session.
        if (visualWorld.session != null) visualWorld.attach(s)
        SettingsDialog.applyJoysticks(this, s)
        waitWidget.bind(s.scriptEngine.waitRegistry)
        panels.attach(s)
        prompt.text = s.currentPrompt
        if (s.connection.isDisconnected) onDisconnected() else onConnected()
        // A login prompt that came while another session was shown is asked now.
        if (old !== s && s.login.prompt != null) onLoginPrompt()
        s.updateReconnectStatus()
        refreshChatIconBadge()
        SessionPersistenceStore.save(this, SessionManager.getSessions(), SessionManager.activeIndex)
        terminal.invalidate()
    }

    private fun setFont(sp: Float) {
        val s = activeSession ?: return
        fontSp = sp.coerceIn(8f, 32f)
        terminal.setFontSize(fontSp)
        Prefs.get().putFloat("font_size_${s.charName}_${s.persistenceKeySuffix()}", fontSp)
    }

    private fun sendTyped() {
        val text = command.text.toString()
        command.setText("")
        activeSession?.let { it.addCommandToHistory(text); it.resetHistoryIndex() }
        submitCommand(text)
    }

    /**
     * Typed text takes the path of alias and trigger bodies: `;` splits commands, aliases expand,
     * `#` directives and `@var` substitution run in [CommandProcessor], a lone `#wait` delays the
     * groups after it. An empty line is sent as a bare Enter.
     */
    fun submitCommand(text: String) {
        val s = activeSession ?: return
        visualWorld.commandSent(text)
        if (text.isBlank()) { s.send("\r\n"); return }
        val groups = CommandProcessor.groupIfChains(CommandProcessor.splitBraceBalanced(text, ";\n"))
        var delay = 0L
        for (group in groups) {
            val wait = group.singleOrNull()?.let { CommandProcessor.parseWaitMs(it) }
            if (wait != null) {
                s.scriptEngine.waitRegistry.register("input", delay, wait)
                delay += wait
                continue
            }
            try {
                s.scriptExecutor.schedule({ runGroup(s, group) }, delay, TimeUnit.MILLISECONDS)
            } catch (_: RejectedExecutionException) {}
        }
    }

    private fun runGroup(s: GameSession, group: List<String>) {
        CommandProcessor.aliasExpander.set { c -> s.scriptEngine.expandAlias(c) }
        CommandProcessor.bodyScheduler.set { ms, action ->
            try { s.scriptExecutor.schedule({ action() }, ms, TimeUnit.MILLISECONDS) } catch (_: RejectedExecutionException) {}
            Unit
        }
        CommandProcessor.waitRegistryHook.set { ms -> s.scriptEngine.waitRegistry.register("input", 0L, ms) }
        try {
            CommandProcessor.processGroup(group, emptyList(), s.sessionVars, s.msdp, s::send,
                { note -> mainHandler.post { onNoteReceived(note) } }, s.scriptEngine::controlTimerByName)
        } finally {
            CommandProcessor.aliasExpander.remove()
            CommandProcessor.bodyScheduler.remove()
            CommandProcessor.waitRegistryHook.remove()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val bytes = if (command.hasFocus()) null else KeyEncoder.encode(keyCode, false)
        val s = activeSession
        if (bytes == null || s == null) return super.onKeyDown(keyCode, event)
        s.connection.send(bytes)
        return true
    }

    private fun savePassword(session: GameSession, password: String) {
        val list = CharacterStore.load(this)
        val i = list.indexOfFirst { it.name.equals(session.charName, true) && it.host == session.host && it.port == session.port }
        if (i < 0) return
        list[i] = list[i].copy(password = password)
        CharacterStore.save(this, list)
    }

    // ── Sessions ───────────────────────────────────────────────────────────

    private fun showSessionDrawer() {
        val view = layoutInflater.inflate(R.layout.nav_session_drawer, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val list = view.findViewById<RecyclerView>(R.id.rv_sessions)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = SessionDrawerAdapter({ SessionManager.activeIndex },
            { index -> SessionManager.switchTo(index); dialog.dismiss(); bindActive() },
            { index -> dialog.dismiss(); closeSession(index) })
        view.findViewById<View>(R.id.btn_add_session).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, CharacterSelectActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        dialog.show()
    }

    private fun closeSession(index: Int) {
        val none = SessionManager.close(index)
        SessionPersistenceStore.save(this, SessionManager.getSessions(), SessionManager.activeIndex)
        if (none) finish() else bindActive()
    }

    /** Leave: close this session or all of them. */
    fun showLeaveDialog() {
        AlertDialog.Builder(this)
            .setTitle("Leave the game?")
            .setItems(arrayOf("Close this session", "Close all sessions", "Cancel")) { _, which ->
                when (which) {
                    0 -> closeSession(SessionManager.activeIndex)
                    1 -> { SessionManager.clear(); SessionPersistenceStore.clear(this); finish() }
                }
            }
            .show()
    }

    /** The chat icon's badge: unread lines of the active session's counted channels. */
    fun refreshChatIconBadge() {
        val n = activeSession?.let(channels::unread) ?: 0
        chatBadge.text = if (n > 99) "99+" else n.toString()
        chatBadge.visibility = if (n > 0) View.VISIBLE else View.GONE
    }

    // ── SessionUiListener ──────────────────────────────────────────────────

    override fun onLoginPrompt() {
        val s = activeSession ?: return
        val p = s.login.prompt ?: return
        val input = EditText(this)
        if (p.kind.contains("password") || p.kind == "retype") {
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setMessage(p.text)
            .setView(input)
            .setPositiveButton(R.string.send) { _, _ -> s.login.reply(input.text.toString()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onNoteReceived(text: String) {
        val s = activeSession ?: return
        try {
            s.scriptExecutor.execute {
                synchronized(s.emulatorLock) {
                    // Wrapped to the emulator's columns like game text (its own auto-wrap is off).
                    val bytes = (s.wrapTextWordAware("\u001b[36m$text\u001b[0m", s.emulator.mColumns) + "\r\n").toByteArray()
                    s.emulator.append(bytes, bytes.size)
                }
                mainHandler.post { terminal.onTerminalLinesAdded() }
            }
        } catch (_: RejectedExecutionException) {}
    }

    override fun onLine(text: String) {
        // The emulator is fed on the script thread; redraw after what is queued there.
        val s = activeSession ?: return
        try {
            s.scriptExecutor.execute { mainHandler.post { terminal.onTerminalLinesAdded() } }
        } catch (_: RejectedExecutionException) {}
    }

    override fun onPromptUpdated(prompt: String) {
        mainHandler.post { this.prompt.text = AnsiStripper.stripAndScrub(prompt) }
    }

    override fun onConnected() {
        status.text = getString(R.string.connected)
        statusDot.setTextColor(getColor(R.color.green_connected))
        visualWorld.connection(true)
        panels.nativeWorld.refresh()
    }

    override fun onDisconnected() {
        status.text = getString(R.string.disconnected)
        statusDot.setTextColor(getColor(R.color.red_disconnected))
        visualWorld.connection(false)
        panels.nativeWorld.refresh()
    }

    override fun onReconnectStatus(seconds: Int?) {
        val s = activeSession ?: return
        status.text = when {
            seconds != null -> "Reconnecting in ${seconds}s"
            s.connection.isDisconnected -> getString(R.string.disconnected)
            else -> getString(R.string.connected)
        }
    }

    override fun onMsdp(data: Map<String, String>) { visualWorld.msdp(data); panels.nativeWorld.refresh() }
    override fun onGmcp(pkg: String, json: String) { visualWorld.accept(pkg, json); panels.nativeWorld.accept(pkg, json) }
    override fun onVisualText(text: String) = visualWorld.text(text)
    override fun onTimerStateChanged() { tools?.refresh() }
    override fun onChannelMessage(channel: String, formatted: String) {
        activeSession?.let { channels.onMessage(it, channel) }
        refreshChatIconBadge()
    }
    override fun onTransformationChanged(state: TransformationState) = panels.flame(state)

    /** The travel dashboard's recording bar: what is captured so far, and STOP. */
    fun showRecordingOverlay(name: String, onStop: () -> Unit) = panels.showRecordingOverlay(name, onStop)

    companion object {
        /** A script debug console row ([ScriptDebugRowListener]). */
        fun addScriptDebugRow(activeCats: java.util.EnumSet<ScriptDebug.Category>, activity: GameActivity, bodyList: android.widget.LinearLayout,
                              dp: Float, event: ScriptDebug.Event) = ScriptDebugConsole.addRow(activeCats, activity, bodyList, dp, event)

        /** Called by [SessionTrackerTicker] each second while the session tracker dialog shows. */
        fun rebuildSessionTrackerRows(tracker: SessionStatTracker, subtitle: TextView, activity: GameActivity,
                                      rowsHolder: android.widget.LinearLayout, statOrder: List<String>, emptyHint: TextView, dp: Float) =
            GamePanels.rebuildTrackerRows(tracker, subtitle, activity, rowsHolder, statOrder, emptyHint, dp)
    }
}
