/*
 * Runs the launcher screen from activity_character_select: a list of stored character profiles
 * with play, edit and delete, plus quick connect, update, account and import buttons. The list is
 * a shared mutable list that reload refills from CharacterStore on each resume and after each
 * change, and every edit saves the whole list back. Opening a game always goes through open, which
 * starts GameActivity only when SessionManager returned a session. On a fresh start, sessions
 * saved at the last stop are recreated and the saved active one is shown.
 */
package com.bravitix.client

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The launcher: character profiles (add, edit, delete), Play/Resume and quick connect. */
class CharacterSelectActivity : AppCompatActivity() {
    /**
     * Request code that onActivityResult matches to recognise the import file picker.
     */
    companion object { private const val REQUEST_IMPORT = 7001 }

    private val characters = mutableListOf<Character>()
    private lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_character_select)
        findViewById<TextView>(R.id.tv_version).text = "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        list = findViewById(R.id.rv_characters)
        list.layoutManager = LinearLayoutManager(this)
        // The adapter shares this list object, so reload refills it in place and only notifies the
        // adapter.
        list.adapter = CharacterAdapter(characters, ::play, { editDialog(it) }, ::delete)
        findViewById<View>(R.id.btn_add).setOnClickListener { editDialog(-1) }
        findViewById<View>(R.id.btn_quick_connect).setOnClickListener {
            val p = Prefs.get()
            // Quick connect uses the stored host and port, or the defaults, with an empty name and
            // password.
            open(SessionManager.createAndActivate("", "", p.getString("game_host", "game.example") ?: "game.example", p.getInt("game_port", 8500)))
        }
        val update = findViewById<View>(R.id.btn_update_available)
        update.setOnClickListener { AppUpdater.promptAndDownload(this) }
        // The callback only reveals the update button; tapping it starts the prompt.
        AppUpdater.checkForUpdate(this) { update.visibility = View.VISIBLE }
        findViewById<View>(R.id.btn_account).setOnClickListener { startActivity(Intent(this, AccountActivity::class.java)) }
        findViewById<View>(R.id.btn_import_android).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_IMPORT)
        }
        PatchNotesUi.autoShowOncePerBuild(this)
        // Only on a fresh create, so rotating the screen does not restore sessions twice.
        if (savedInstanceState == null) restoreSessions()
    }

    /** Sessions that were open when the app last stopped are opened again at its start. */
    private fun restoreSessions() {
        // Sessions that already exist win; the saved set is ignored.
        if (SessionManager.getSessions().isNotEmpty()) return
        val (saved, active) = SessionPersistenceStore.load(this)
        if (saved.isEmpty()) return
        saved.forEach { SessionManager.createAndActivate(it.name, it.password, it.host, it.port, it.mudName) }
        // The saved active index is used only when it falls inside the restored list.
        if (active in saved.indices) SessionManager.switchTo(active)
        open(SessionManager.getActiveSession())
    }

    /** A settings envelope picked by the user: its characters join the profiles, then its settings apply. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || uri == null) return
        // Any read failure or a missing stream gives null, which shows the same toast as bad
        // content.
        val text = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
        val parsed = text?.let { SyncEnvelope.parse(it) }
        if (parsed == null) {
            Toast.makeText(this, "That file is not a settings export.", Toast.LENGTH_SHORT).show()
            return
        }
        val added = AndroidProfileImport.importCharacters(this, parsed)
        // A file import applies only the categories that are on by default.
        SyncEnvelope.apply(AndroidProfileImport.settingsOnly(parsed), SyncEnvelope.Category.entries.filter { it.defaultOn }.toSet(), Prefs.get())
        Toast.makeText(this, "Imported $added character(s).", Toast.LENGTH_SHORT).show()
        reload()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume picks up profiles added elsewhere, such as by a sync download on the
        // account screen.
        reload()
    }

    private fun reload() {
        characters.clear()
        characters.addAll(CharacterStore.load(this))
        list.adapter?.notifyDataSetChanged()
        findViewById<View>(R.id.tv_empty_characters).visibility = if (characters.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun play(c: Character) = open(SessionManager.createAndActivate(c.name, c.password, c.host, c.port, c.mudName))

    private fun open(session: GameSession?) {
        if (session == null) {
            // A null session means SessionManager refused a new one, shown against its
            // MAX_SESSIONS limit.
            Toast.makeText(this, "Too many sessions open (${SessionManager.MAX_SESSIONS}).", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, GameActivity::class.java))
    }

    private fun delete(index: Int) {
        val c = characters.getOrNull(index) ?: return
        AlertDialog.Builder(this)
            .setTitle("Delete ${c.name}?")
            .setPositiveButton("Delete") { _, _ ->
                characters.removeAt(index)
                CharacterStore.save(this, characters)
                // The joystick pair stored for the same name, host and port is deleted with the
                // profile.
                JoystickStore.deletePair(this, c.name, c.host, c.port)
                reload()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Add (index -1) or edit a profile; an empty name or a port that is not a number is refused. */
    private fun editDialog(index: Int) {
        val old = characters.getOrNull(index)
        fun field(hint: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) =
            EditText(this).apply { this.hint = hint; setText(value); inputType = type }
        val name = field("Name", old?.name.orEmpty())
        val password = field("Password", old?.password.orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val host = field("Host", old?.host ?: "game.example")
        val port = field("Port", (old?.port ?: 8500).toString(), InputType.TYPE_CLASS_NUMBER)
        val mud = field("MUD name", old?.mudName.orEmpty())
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(name, password, host, port, mud).forEach { addView(it) }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (old == null) getString(R.string.add_character) else "Edit ${old.name}")
            .setView(form)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val n = name.text.toString().trim()
            // Any integer passes; only text that does not parse as a number is refused.
            val p = port.text.toString().trim().toIntOrNull()
            when {
                n.isEmpty() -> Toast.makeText(this, "Enter a name.", Toast.LENGTH_SHORT).show()
                p == null -> Toast.makeText(this, "The port must be a number.", Toast.LENGTH_SHORT).show()
                else -> {
                    val c = Character(n, password.text.toString(), host.text.toString().trim(), p, mud.text.toString().trim())
                    // Editing replaces the profile at its index; adding appends it.
                    if (old == null) characters.add(c) else characters[index] = c
                    CharacterStore.save(this, characters)
                    dialog.dismiss()
                    reload()
                }
            }
        }
    }
}
