/*
 * Builds the per-session Tools dialog once, in its constructor, then rebuilds its body each time a
 * tab is selected. For the plugins tab the body is filled with plugin rows; the other tabs put the
 * one shared RecyclerView back into the body with an item adapter wrapped in a
 * ScriptFolderAdapter. Adding or editing goes through form(), whose save callback upserts into the
 * session's script lists through put(), after which changed() stores them and redraws the list.
 * Other screens (the script editor, the trigger wizard, the file pickers) are started through
 * launch(), which registers a single-use result callback. Plugin actions change files in the
 * chosen folder or the cache and always end in reloadPlugins().
 */
package com.bravitix.client

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.util.UUID

/**
 * The Tools dialog (`btn_tools`) for one session: its aliases, triggers, timers and variables
 * (folders, add, edit, delete, enable, timer start/stop), its plugin folder with the Lua and
 * TinTin plugins, script export/import, CMUD package import and the script debug console.
 * Every change is saved through [ScriptStore.save] at once.
 */
class ToolsDialog(private val activity: GameActivity, private val s: GameSession) {
    private val view: View = activity.layoutInflater.inflate(R.layout.dialog_tools, null)
    private val body: LinearLayout = view.findViewById(R.id.tools_body)
    private val rv: RecyclerView = view.findViewById(R.id.rv_tools)
    /**
     * The Close button has no listener, so it only dismisses the dialog.
     */
    private val dialog: AlertDialog = AlertDialog.Builder(activity).setView(view).setPositiveButton("Close", null).create()
    private val tabs = listOf(R.id.tab_aliases, R.id.tab_triggers, R.id.tab_timers, R.id.tab_variables, R.id.tab_plugins)
    /**
     * Kept on this instance, so showing the same dialog again returns to the last tab.
     */
    private var tab = R.id.tab_aliases
    /**
     * Computed once, then used for every save, for wizard-state lookups and for imports.
     */
    private val suffix = s.persistenceKeySuffix()
    /**
     * A getter rather than a stored value: after an import replaces the engine's data, every later
     * read sees the new lists.
     */
    private val data: ScriptData get() = s.scriptEngine.data
    /**
     * 12 dp in pixels; at density 2.75 this is 33 px.
     */
    private val pad = (12 * activity.resources.displayMetrics.density).toInt()

    init {
        rv.layoutManager = LinearLayoutManager(activity)
        tabs.forEach { id -> view.findViewById<View>(id).setOnClickListener { select(id) } }
        // The else branch serves only the variables tab, because select() hides this button on the
        // plugins tab.
        onClick(R.id.btn_add) {
            when (tab) {
                R.id.tab_aliases -> editAlias(null)
                R.id.tab_triggers -> editTrigger(null)
                R.id.tab_timers -> editTimer(null)
                else -> editVariable(null)
            }
        }
        // Recipes add to the engine's scripts; reselecting the current tab rebuilds the list to
        // show them.
        onClick(R.id.btn_recipes) { TriggerRecipes.show(activity, s.scriptEngine) { select(tab) } }
        onClick(R.id.btn_wizard) { wizard(null) }
        onClick(R.id.btn_export) { exportScripts() }
        onClick(R.id.btn_import) { importScripts() }
        onClick(R.id.btn_debug) { ScriptDebugConsole.show(activity) }
    }

    fun show() {
        dialog.show()
        // Makes the dialog fill the screen; the size is set once the dialog is showing.
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
        select(tab)
    }

    /** A timer started or stopped: its row's Start/Stop label follows. */
    fun refresh() {
        // Only the timers tab shows running state, so the other tabs are not redrawn.
        if (dialog.isShowing && tab == R.id.tab_timers) rv.adapter?.notifyDataSetChanged()
    }

    private fun onClick(id: Int, action: () -> Unit) = view.findViewById<View>(id).setOnClickListener { action() }

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    private fun save() = ScriptStore.save(s.charName, data, suffix)

    /**
     * Saves first, then redraws the current list.
     */
    private fun changed() { save(); rv.adapter?.notifyDataSetChanged() }

    // ── Tabs ──────────────────────────────────────────────────────────────

    private fun select(id: Int) {
        tab = id
        tabs.forEach { view.findViewById<Button>(it).setTextColor(if (it == id) Th.accent else Th.textDim) }
        // The plugins tab has no add button, and only the triggers tab shows recipes and the
        // wizard.
        view.findViewById<View>(R.id.btn_add).visibility = if (id == R.id.tab_plugins) View.GONE else View.VISIBLE
        listOf(R.id.btn_recipes, R.id.btn_wizard).forEach {
            view.findViewById<View>(it).visibility = if (id == R.id.tab_triggers) View.VISIBLE else View.GONE
        }
        body.removeAllViews()
        // The plugins tab returns before the RecyclerView is added back, so the body holds only
        // plugin rows.
        if (id == R.id.tab_plugins) return showPlugins()
        body.addView(rv)
        rv.adapter = when (id) {
            // Each toggle replaces the row with an enabled or disabled copy and saves; the list is
            // not redrawn because the switch already shows the new state.
            R.id.tab_aliases -> folders("alias", AliasAdapter(data.aliases, ::editAlias,
                { delete(data.aliases, it) { a -> "alias ${a.alias}" } },
                { i, on -> data.aliases[i] = data.aliases[i].copy(enabled = on); save() }))
            R.id.tab_triggers -> folders("trigger", TriggerAdapter(data.triggers, ::editTrigger,
                { delete(data.triggers, it) { t -> "trigger ${t.name.ifEmpty { t.pattern }}" } },
                { i, on -> data.triggers[i] = data.triggers[i].copy(enabled = on); save() }))
            // Deleting a timer stops it through the after hook, which runs once the timer has been
            // removed from the list.
            R.id.tab_timers -> folders("timer", TimerAdapter(data.timers, s.scriptEngine::isTimerRunning, ::startStop, ::editTimer,
                { delete(data.timers, it, { t -> s.scriptEngine.stopTimer(t.id) }) { t -> "timer ${t.name}" } }))
            else -> {
                // #var changes live in the session's variables; the list shows them.
                s.flushVarsToData()
                // Deleting a variable pushes the shortened list back into the engine.
                VariableAdapter(data.variables, ::editVariable) { delete(data.variables, it, { s.syncVarsToEngine() }) { v -> "variable ${v.name}" } }
            }
        }
    }

    /**
     * The folder adapter wraps the item adapter and is given save() so folder changes are stored
     * too.
     */
    private fun folders(kind: String, adapter: RecyclerView.Adapter<*>) = ScriptFolderAdapter(rv, ScriptFolders(data, kind), adapter, ::save)

    private fun startStop(t: Timer) {
        // A timer is started or stopped according to its current state; changed() then saves and
        // updates the row's Start/Stop label.
        if (s.scriptEngine.isTimerRunning(t.id)) s.scriptEngine.stopTimer(t.id) else s.scriptEngine.startTimer(t)
        changed()
    }

    /** A position of -1 (a row no longer laid out) is ignored. */
    private fun <T> delete(list: MutableList<T>, pos: Int, after: (T) -> Unit = {}, label: (T) -> String) {
        // getOrNull also drops any other out-of-range position.
        val item = list.getOrNull(pos) ?: return
        AlertDialog.Builder(activity).setMessage("Delete ${label(item)}?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ -> list.remove(item); after(item); changed() }
            .show()
    }

    /**
     * Replaces the first item matching same or appends the item at the end; the edit forms match
     * on id, so an edited copy keeps its place.
     */
    private fun <T> put(list: MutableList<T>, item: T, same: (T) -> Boolean) {
        val i = list.indexOfFirst(same)
        if (i >= 0) list[i] = item else list.add(item)
    }

    // ── Add / edit ────────────────────────────────────────────────────────

    /**
     * An add/edit form: text [fields] (hint to value), [checks] (label to state) and, unless
     * [body] is null, the commands, which the script editor can take over. Save hands the texts
     * and states to [onSave]; an error it returns keeps the form open.
     */
    private fun form(title: String, fields: List<Pair<String, String>>, checks: List<Pair<String, Boolean>>, body: String?,
                     onSave: (List<String>, List<Boolean>, String) -> String?) {
        // The order of the boxes follows fields, so onSave reads the values by position: f[0] is
        // the first field.
        val edits = fields.map { (hint, value) -> EditText(activity).apply { this.hint = hint; setText(value); setSingleLine() } }
        val boxes = checks.map { (label, on) -> CheckBox(activity).apply { text = label; isChecked = on } }
        // Built even when body is null; it is then not shown, and onSave gets an empty string for
        // the commands.
        val bodyEdit = EditText(activity).apply {
            hint = "Commands (; or a new line between them)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            setText(body.orEmpty())
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, pad, 0)
            edits.forEach { addView(it) }
            boxes.forEach { addView(it) }
            if (body != null) {
                addView(bodyEdit)
                addView(Button(activity).apply {
                    text = "Open in editor"
                    setOnClickListener {
                        // The editor's result replaces the commands only when savedContent gives
                        // text back; a cancel leaves them as they were.
                        launch(ScriptEditorActivity.newIntent(activity, title, bodyEdit.text.toString())) { _, result ->
                            ScriptEditorActivity.savedContent(result)?.let { bodyEdit.setText(it) }
                        }
                    }
                })
            }
        }
        // Save is given no listener here; its own listener, set below, decides whether to close,
        // since AlertDialog buttons otherwise dismiss on every click.
        val d = AlertDialog.Builder(activity).setTitle(title).setView(ScrollView(activity).apply { addView(column) })
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null).show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val error = onSave(edits.map { it.text.toString().trim() }, boxes.map { it.isChecked }, bodyEdit.text.toString().trim())
            // On success the form closes and changed() saves and redraws the list.
            if (error != null) toast(error) else { d.dismiss(); changed() }
        }
    }

    private fun editAlias(old: Alias?) = form(if (old == null) "New alias" else "Edit alias",
        listOf("Name" to old?.name.orEmpty(), "Word typed" to old?.alias.orEmpty()), emptyList(), old?.commands.orEmpty()) { f, _, cmds ->
        if (f[1].isEmpty()) return@form "Enter the word that starts the alias."
        // An empty name falls back to the typed word, so an alias on "k" with no name is named
        // "k"; copy() keeps the old id and enabled state.
        val a = old?.copy(name = f[0].ifEmpty { f[1] }, alias = f[1], commands = cmds)
            ?: Alias(name = f[0].ifEmpty { f[1] }, alias = f[1], commands = cmds, enabled = true)
        put(data.aliases, a) { it.id == a.id }
        null
    }

    /**
     * A trigger with saved wizard state reopens in the wizard rather than in this form.
     */
    private fun editTrigger(old: Trigger?) =
        if (old != null && WizardStateStore.contains(activity, s.charName, old.id, suffix)) wizard(old.id) else form(if (old == null) "New trigger" else "Edit trigger",
        listOf("Name" to old?.name.orEmpty(), "Pattern (text, %1 captures or a regex)" to old?.pattern.orEmpty()),
        listOf("Case sensitive" to (old?.caseSensitive ?: false), "Regular expression" to (old?.isRegex ?: false)),
        old?.commands.orEmpty()) { f, c, cmds ->
        if (f[1].isEmpty()) return@form "Enter a pattern."
        // The name may stay empty; the delete prompt then shows the pattern.
        val t = old?.copy(name = f[0], pattern = f[1], commands = cmds, caseSensitive = c[0], isRegex = c[1])
            ?: Trigger(name = f[0], pattern = f[1], commands = cmds, enabled = true, caseSensitive = c[0], isRegex = c[1])
        put(data.triggers, t) { it.id == t.id }
        null
    }

    private fun editTimer(old: Timer?) = form(if (old == null) "New timer" else "Edit timer",
        listOf("Name" to old?.name.orEmpty(), "Seconds" to (old?.intervalSec?.toString() ?: "60")),
        listOf("Repeat" to (old == null || old.type == "repeat")), old?.commands.orEmpty()) { f, c, cmds ->
        val sec = f[1].toIntOrNull()
        if (f[0].isEmpty()) return@form "Enter a name."
        if (sec == null || sec <= 0) return@form "The seconds must be a whole number above 0."
        // An unticked Repeat box makes the timer run once.
        val type = if (c[0]) "repeat" else "once"
        val t = old?.copy(name = f[0], intervalSec = sec, type = type, commands = cmds)
            ?: Timer(name = f[0], intervalSec = sec, type = type, commands = cmds)
        put(data.timers, t) { it.id == t.id }
        // A running timer takes its new body and interval at once.
        if (s.scriptEngine.isTimerRunning(t.id)) s.scriptEngine.startTimer(t)
        null
    }

    private fun editVariable(old: Variable?) = form(if (old == null) "New variable" else "Edit variable",
        listOf("Name" to old?.name.orEmpty(), "Value" to old?.value.orEmpty()), emptyList(), null) { f, _, _ ->
        if (f[0].isEmpty()) return@form "Enter a name."
        // A variable edit is pushed into the engine at once, so scripts see the new value.
        val v = old?.copy(name = f[0], value = f[1]) ?: Variable(name = f[0], value = f[1])
        put(data.variables, v) { it.id == v.id }
        s.syncVarsToEngine()
        null
    }

    /** The trigger wizard, which saves into the session's scripts; [triggerId] opens a trigger it made again. */
    private fun wizard(triggerId: String?) {
        // The result is ignored; the list is rebuilt whether the wizard saved or was cancelled.
        launch(TriggerWizardActivity.newIntent(activity, triggerId)) { _, _ -> select(tab) }
    }

    // ── Results of other screens ──────────────────────────────────────────

    /** Starts [intent] through the activity's result registry; [onResult] gets the result code and data. */
    private fun launch(intent: Intent, onResult: (Int, Intent?) -> Unit) {
        var launcher: ActivityResultLauncher<Intent>? = null
        // Each launch registers under a fresh random key, and the callback unregisters itself, so
        // each registration serves one result; launcher is assigned before any result can arrive.
        launcher = activity.activityResultRegistry.register("tools_${UUID.randomUUID()}", ActivityResultContracts.StartActivityForResult()) {
            launcher?.unregister()
            onResult(it.resultCode, it.data)
        }
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            // No result will come when the launch fails, so the registration is removed here.
            launcher.unregister()
            toast("Nothing on this device can open that.")
        }
    }

    /** A document picked with the system's picker, or null when the picker was cancelled. */
    private fun pick(intent: Intent, onUri: (Uri) -> Unit) = launch(intent.addCategory(Intent.CATEGORY_OPENABLE)) { code, result ->
        result?.data?.takeIf { code == Activity.RESULT_OK }?.let(onUri)
    }

    /**
     * Both an exception and a null stream give null.
     */
    private fun read(uri: Uri): ByteArray? = runCatching { activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()

    // ── Export / import (JSON) ────────────────────────────────────────────

    private fun exportScripts() {
        // The #var values are written into the data and saved first, so the export matches the
        // live state.
        s.flushVarsToData()
        save()
        pick(Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").putExtra(Intent.EXTRA_TITLE, ScriptExporter.suggestedFilename(s))) { uri ->
            val json = ScriptExporter.buildExportJson(activity, s)
            // A null output stream makes !! throw inside runCatching, which is reported as a
            // failed write.
            val ok = runCatching { activity.contentResolver.openOutputStream(uri)!!.use { it.write(json.toByteArray()) } }.isSuccess
            toast(if (ok) "Scripts exported." else "Couldn't write the file.")
        }
    }

    /**
     * An unreadable file and one that does not parse as an export both end in the same toast.
     */
    private fun importScripts() = pick(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")) { uri ->
        val parsed = read(uri)?.let { ScriptExporter.parseExportJson(it.toString(Charsets.UTF_8)) }
            ?: return@pick toast("That file is not a script export.")
        val p = parsed.scripts
        AlertDialog.Builder(activity).setTitle("Import scripts")
            .setMessage("Replace ${s.charName}'s scripts with ${p.aliases.size} aliases, ${p.triggers.size} triggers, " +
                "${p.timers.size} timers, ${p.variables.size} variables and ${parsed.customChannels.size} custom channels " +
                "exported from ${parsed.charName} (${parsed.host}:${parsed.port}) on ${parsed.exportedAt}?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Replace") { _, _ ->
                data.timers.forEach { s.scriptEngine.stopTimer(it.id) }
                val (scripts, channels) = ScriptExporter.applyImport(activity, s.charName, suffix, parsed)
                s.scriptEngine.data = scripts
                s.syncVarsToEngine()
                // Custom channels are replaced under their lock.
                synchronized(s.customChannels) { s.customChannels.clear(); s.customChannels.addAll(channels) }
                select(tab)
                toast("Scripts imported.")
            }
            .show()
    }

    // ── Plugins ───────────────────────────────────────────────────────────

    private fun showPlugins() {
        // The cached plugin folder is reused; otherwise it is synced and stored on the session.
        val dir = s.pluginDir ?: PluginFolderManager.syncToCache(activity).also { s.pluginDir = it }
        body.addView(textRow("Folder: ${PluginFolderManager.describeCurrent(activity)}", Th.textDim))
        val actions = LinearLayout(activity)
        fun action(text: String, run: () -> Unit) = actions.addView(Button(activity).apply { this.text = text; setOnClickListener { run() } })
        action("Reload") { reloadPlugins() }
        action("Choose folder") {
            launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)) { code, result ->
                result?.data?.takeIf { code == Activity.RESULT_OK }?.let { PluginFolderManager.persistChosenTree(activity, it); reloadPlugins() }
            }
        }
        // Shown only while a chosen folder overrides the default.
        if (PluginFolderManager.hasOverride()) action("Default folder") { PluginFolderManager.clearOverride(); reloadPlugins() }
        action("Import CMUD .pkg") { importCmud() }
        body.addView(android.widget.HorizontalScrollView(activity).apply { addView(actions) })

        body.addView(textRow("Lua plugins", Th.accent))
        for ((rel, file) in pluginFiles(dir, ".lua", PluginFolderNameComparator())) {
            // Matched on the full relative path; a turned-off file's row shows "off" in place of
            // this status.
            val p = s.luaPlugins.firstOrNull { it.fileName == rel }
            pluginRow(rel, file, when {
                p == null -> "not loaded"
                p.error != null -> "error: ${p.error}"
                else -> "${p.triggers} triggers, ${p.aliases} aliases, ${p.timers} timers"
            })
        }
        body.addView(textRow("TinTin plugins", Th.accent))
        for ((rel, file) in pluginFiles(dir, ".tt", PluginsRebuildNameComparator())) {
            // TinTin plugins are named after the file without ".tt" or ".TT": "combat.tt" matches
            // "combat".
            val p = s.scriptEngine.plugins.firstOrNull { it.name == rel.removeSuffix(".tt").removeSuffix(".TT") }
            pluginRow(rel, file, if (p == null) "not loaded" else
                "${p.aliases.size} aliases, ${p.triggers.size} triggers, ${p.timers.size} timers, ${p.variables.size} variables" +
                    p.errors.joinToString("") { "\n$it" })
        }
    }

    /** The plugin files of one kind, turned off ones (`.off`, which the loaders skip) too. */
    private fun pluginFiles(dir: File, ext: String, order: Comparator<File>) =
        (LuaPluginStore.collectFiles(dir, ext) + LuaPluginStore.collectFiles(dir, "$ext.off")).sortedWith(compareBy(order) { it.second })

    private fun textRow(text: String, color: Int) = TextView(activity).apply { this.text = text; setTextColor(color); setPadding(0, pad / 2, 0, pad / 2) }

    private fun pluginRow(rel: String, file: File, status: String) {
        // Checked ignoring case, like the ".off" files collected above.
        val off = rel.endsWith(".off", true)
        val row = LinearLayout(activity).apply { gravity = android.view.Gravity.CENTER_VERTICAL }
        row.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(textRow(rel, Th.textBright))
            addView(textRow(if (off) "off" else status, Th.textDim))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(Switch(activity).apply {
            isChecked = !off
            // Turning on drops the four characters ".off" ("a.lua.off" becomes "a.lua"); turning
            // off appends them.
            setOnCheckedChangeListener { _, on -> movePlugin(rel, file, if (on) rel.dropLast(4) else "$rel.off") }
        })
        row.addView(Button(activity).apply { text = "Rename"; setOnClickListener { renamePlugin(rel, file) } })
        row.addView(Button(activity).apply {
            text = "Delete"
            setOnClickListener {
                AlertDialog.Builder(activity).setMessage("Delete $rel?").setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete") { _, _ ->
                        PluginFolderManager.deleteInChosenTree(activity, rel)
                        file.delete()
                        reloadPlugins()
                    }.show()
            }
        })
        body.addView(row)
    }

    /** A new name for the file; its folder and extension stay. */
    private fun renamePlugin(rel: String, file: File) {
        val name = rel.substringAfterLast('/')
        // The longer ".off" forms are tested first: "dir/heal.lua.off" gives 8, the form shows
        // "heal", and "cure" becomes "dir/cure.lua.off".
        val ext = listOf(".lua.off", ".tt.off", ".lua", ".tt").first { name.endsWith(it, true) }.length
        val input = EditText(activity).apply { setSingleLine(); setText(name.dropLast(ext)) }
        val d = AlertDialog.Builder(activity).setTitle("Rename $rel").setView(input)
            .setPositiveButton("Rename", null).setNegativeButton("Cancel", null).show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val base = input.text.toString().trim()
            // A slash would move the file into another folder, so it is refused along with an
            // empty name.
            if (base.isEmpty() || '/' in base) return@setOnClickListener toast("Enter a file name.")
            d.dismiss()
            movePlugin(rel, file, rel.dropLast(name.length) + base + name.takeLast(ext))
        }
    }

    /** Renames in the chosen tree (then mirrored), or the file itself in the default folder. */
    private fun movePlugin(rel: String, file: File, toRel: String) {
        // Only if the rename in the chosen folder succeeds: with a chosen folder that is enough,
        // otherwise the cached file is renamed within its own folder too.
        val ok = PluginFolderManager.renameInChosenTree(activity, rel, toRel) &&
            (PluginFolderManager.hasOverride() || file.renameTo(File(file.parentFile, toRel.substringAfterLast('/'))))
        if (!ok) toast("Couldn't rename $rel.")
        // Reloads even after a failure, so the rows show the files as they are.
        reloadPlugins()
    }

    private fun reloadPlugins() {
        // The folder is synced again on every reload, so renames and deletions in the chosen
        // folder reach the cache.
        val dir = PluginFolderManager.syncToCache(activity)
        s.pluginDir = dir
        // TinTin plugins are loaded first, then the Lua plugins from the synced folder.
        s.loadPlugins()
        s.reloadLuaPlugins(dir)
        // The plugin rows are rebuilt only while that tab is still shown.
        if (tab == R.id.tab_plugins) select(tab)
    }

    /** A CMUD package becomes one Lua file in the plugin folder; the result lists what needs a look. */
    private fun importCmud() = pick(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")) { uri ->
        val bytes = read(uri)
        if (bytes == null || !CmudImporter.looksLikeCmudPkg(bytes)) return@pick toast("That file is not a CMUD package.")
        val dir = s.pluginDir ?: PluginFolderManager.syncToCache(activity)
        // The package file's name is taken from the URI's last segment, or "package.pkg" when
        // there is none.
        val r = CmudImporter.importPkg(bytes, dir, uri.lastPathSegment?.substringAfterLast('/') ?: "package.pkg")
        // Several entities can write the same file, so each file is listed once, and only if it
        // exists.
        val files = r.entities.map { it.file }.distinct().filter { it.exists() }
        // With a chosen tree the file goes there too, or the next mirror would drop it.
        if (PluginFolderManager.hasOverride()) files.forEach { PluginFolderManager.copyIntoChosenTree(activity, it) }
        reloadPlugins()
        AlertDialog.Builder(activity).setTitle("CMUD import")
            .setMessage(buildString {
                // The summary counts come first, then one line per written file, flagged entity
                // and error.
                append("${r.totalEntities} entities, ${r.flaggedEntities.size} flagged, ${r.errors.size} errors.")
                files.forEach { append("\nWritten to ${it.name}") }
                r.flaggedEntities.forEach { append("\n⚑ ${it.type.name.lowercase()} ${it.name}: ${it.flags.joinToString("; ")}") }
                r.errors.forEach { append("\n✗ $it") }
            })
            .setPositiveButton("OK", null)
            .show()
    }
}
