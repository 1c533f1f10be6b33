/*
 * Builds the account and sync screen in code and runs its actions. onCreate lays out a sign-in
 * group and a sync group, and refresh shows only one of them, chosen by WebSyncAuth's login state.
 * Each button reads its inputs on the main thread and passes a job to work, which runs the job on
 * a daemon thread, shows the text it returns in message, then calls refresh. Upload sends the
 * settings envelope to the prefs slot first, then each plugin file to its own slot. Download reads
 * the prefs slot, imports characters, applies the ticked categories, then restores every plugin
 * slot; each server failure goes through failure.
 */
package com.bravitix.client

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Account and profile sync: sign in to the web account ([WebSyncAuth], [ProfileSync]), sign out,
 * open the register page; upload the settings envelope ([SyncEnvelope], the ticked categories) and
 * the plugins to their slots, list and delete slots, download and apply them. Network calls run on
 * a background thread; results and [ProfileSync]'s error texts show in [message].
 */
class AccountActivity : AppCompatActivity() {
    internal lateinit var status: TextView
    internal lateinit var username: EditText
    internal lateinit var password: EditText
    internal lateinit var signIn: Button
    internal lateinit var signOut: Button
    internal lateinit var upload: Button
    internal lateinit var download: Button
    internal lateinit var downloadPrevious: Button
    internal lateinit var message: TextView
    private lateinit var signedOutGroup: LinearLayout
    private lateinit var syncGroup: LinearLayout
    private lateinit var slotList: LinearLayout
    /**
     * One checkbox per SyncEnvelope category, filled in onCreate in the enum's entry order.
     * selected() reads it on the main thread, so a job gets a fixed set even if boxes change while
     * it runs.
     */
    private val categories = mutableMapOf<SyncEnvelope.Category, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screen density, so the padding below is in dp: at density 2.0 the sides get 32 px and
        // the top and bottom 24 px.
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), (12 * d).toInt())
        }
        // Each call creates a TextView and adds it to root at once, so call order sets screen
        // order: status lands above both groups and message below them.
        fun text(size: Float, color: Int, s: String = "") = TextView(this).apply {
            text = s; textSize = size; setTextColor(color); root.addView(this)
        }
        // Unlike text, this helper does not add the button anywhere; each caller places it in a
        // group.
        fun button(label: String, onClick: () -> Unit) = Button(this).apply { text = label; setOnClickListener { onClick() } }

        text(18f, Th.warning, "Account & sync")
        status = text(14f, Th.textBright)
        signedOutGroup = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        username = EditText(this).apply { hint = "Username"; setSingleLine() }
        password = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        signIn = button("Sign in") { signIn() }
        // Register is never stored in a field; it opens the URL from ProfileSync.at in whatever
        // app handles ACTION_VIEW.
        listOf(username, password, signIn, button("Register…") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ProfileSync.at(ProfileSync.REGISTER_URL))))
        }).forEach { signedOutGroup.addView(it) }
        root.addView(signedOutGroup)

        syncGroup = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        signOut = button("Sign out") { signOut() }
        syncGroup.addView(signOut)
        for (cat in SyncEnvelope.Category.entries) {
            categories[cat] = CheckBox(this).apply {
                text = cat.label; isChecked = cat.defaultOn; setTextColor(Th.textBright); syncGroup.addView(this)
            }
        }
        upload = button("Upload settings & plugins") { upload() }
        download = button("Download & apply") { download(previous = false) }
        downloadPrevious = button("Download the previous upload") { download(previous = true) }
        slotList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(upload, download, downloadPrevious, button("List slots") { listSlots() }, slotList)
            .forEach { syncGroup.addView(it) }
        root.addView(syncGroup)
        // Created after syncGroup is added, so job results always show at the bottom of the scroll
        // view.
        message = text(13f, Th.accent)

        setContentView(ScrollView(this).apply { setBackgroundColor(Th.bgDeep); addView(root) })
        // Picks the visible group before the first frame, so a stored session opens straight on
        // the sync controls.
        refresh()
    }

    /**
     * Runs after every job, so a sign-in, sign-out or server-side sign-out switches groups. The
     * slot rows are cleared on sign-out so rows of the previous account do not stay on screen.
     */
    private fun refresh() {
        val signedIn = WebSyncAuth.isLoggedIn(this)
        status.text = if (signedIn) "Signed in as ${WebSyncAuth.username ?: "?"}" else "Not signed in"
        signedOutGroup.visibility = if (signedIn) View.GONE else View.VISIBLE
        syncGroup.visibility = if (signedIn) View.VISIBLE else View.GONE
        if (!signedIn) slotList.removeAllViews()
    }

    /** Runs [job] off the main thread, then shows its text and refreshes the screen. */
    private fun work(job: () -> String) {
        // Shown until the job returns; it is then replaced by the job's own text.
        message.text = "Working…"
        Thread {
            // Any Exception from the job becomes text, for example a lost connection shows as
            // "Failed: " plus the exception's message, so the caller always gets a string to show.
            val result = try { job() } catch (e: Exception) { "Failed: ${e.message}" }
            // Views may only be touched on the main thread, so the result and refresh are posted
            // back there.
            runOnUiThread { message.text = result; refresh() }
        }.apply {
            // A daemon thread does not keep the JVM alive when the app's process is shutting down.
            isDaemon = true
            start()
        }
    }

    /** The error text of a failed [r]; a server-side sign-out also signs out here. */
    private fun failure(r: ProfileSync.Resp): String {
        // A server reply that says the session ended clears the local token too, so the refresh
        // after the job shows the sign-in group.
        if (r.loggedOut) WebSyncAuth.clear(this)
        return r.error ?: "Server error."
    }

    private fun selected(): Set<SyncEnvelope.Category> = categories.filterValues { it.isChecked }.keys

    private fun signIn() {
        // Only the name is trimmed; the password is kept exactly as typed, spaces included.
        val name = username.text.toString().trim()
        val pass = password.text.toString()
        if (name.isEmpty() || pass.isEmpty()) {
            message.text = "Enter your username and password."
            return
        }
        work {
            val r = ProfileSync.login(name, pass, WebSyncAuth.deviceName(), "android", WebSyncAuth.clientVersion(this))
            // A missing token field reads as empty, so a reply with ok set but no token still
            // counts as a failed sign-in.
            val token = r.json?.optString("token").orEmpty()
            if (!r.ok || token.isEmpty()) return@work r.error ?: "Sign-in failed."
            WebSyncAuth.setToken(this, token)
            // The server's spelling of the name wins; a blank or missing one falls back to the
            // typed name.
            WebSyncAuth.username = r.json?.optString("username")?.ifBlank { null } ?: name
            Prefs.get().putString(ProfileSync.KEY_USER_ID, r.json?.optString("userId"))
            // This runs inside the background job, so clearing the field must be posted to the
            // main thread.
            runOnUiThread { password.setText("") }
            "Signed in."
        }
    }

    private fun signOut() = work {
        // The local session ends even when the server cannot be reached.
        WebSyncAuth.token(this)?.let { ProfileSync.logout(it) }
        WebSyncAuth.clear(this)
        "Signed out."
    }

    private fun upload() {
        // Read at click time on the main thread; the job below only uses this copy.
        val chosen = selected()
        work {
            val token = WebSyncAuth.token(this) ?: return@work "Sign in first."
            // Upload time in UTC with a literal Z suffix; Locale.ROOT keeps the digits ASCII
            // whatever the device language.
            val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val envelope = SyncEnvelope.build(Prefs.get().all(), chosen, "android", WebSyncAuth.clientVersion(this), iso.format(Date()))
            // The settings go first; if this slot fails, no plugin is sent.
            val r = ProfileSync.putSlot(token, SyncEnvelope.SLOT_PREFS, envelope)
            if (!r.ok) return@work failure(r)
            // Plugins are gathered from the folder syncToCache returns: .lua files first, then .tt
            // files, as pairs of relative path and file.
            val dir = PluginFolderManager.syncToCache(this)
            val plugins = LuaPluginStore.collectFiles(dir, ".lua") + LuaPluginStore.collectFiles(dir, ".tt")
            for ((rel, file) in plugins) {
                // The payload carries the relative path along with the text, so download can put
                // the file back in the same subfolder.
                val p = ProfileSync.putSlot(token, ProfileSync.slotNameForPlugin(rel), ProfileSync.wrapPluginPayload(rel, file.readText()))
                // The first failed plugin ends the upload; plugins sent before it stay on the
                // server. The message names that plugin's path.
                if (!p.ok) return@work "$rel: ${failure(p)}"
            }
            "Uploaded settings and ${plugins.size} plugin(s)."
        }
    }

    private fun download(previous: Boolean) {
        val chosen = selected()
        work {
            val token = WebSyncAuth.token(this) ?: return@work "Sign in first."
            // With previous set, the server's earlier stored copy of the prefs slot is read
            // instead of the latest.
            val r = if (previous) ProfileSync.getSlotPrev(token, SyncEnvelope.SLOT_PREFS) else ProfileSync.getSlot(token, SyncEnvelope.SLOT_PREFS)
            if (!r.ok) return@work failure(r)
            // Content that cannot be parsed stops here, before anything is applied or imported.
            val parsed = SyncEnvelope.parse(r.json?.optString("content").orEmpty()) ?: return@work "The stored settings cannot be read."
            // Character rows become profiles; the rest applies as settings.
            val added = if (SyncEnvelope.Category.SETTINGS in chosen) AndroidProfileImport.importCharacters(this, parsed) else 0
            // Only the categories ticked in chosen are written into Prefs.
            val settings = AndroidProfileImport.settingsOnly(parsed)
            SyncEnvelope.apply(settings, chosen, Prefs.get())
            // Restoring the earlier upload applies settings and characters only; plugin slots are
            // not touched.
            if (previous) return@work "Applied the previous upload, $added character(s) added."
            // Counts entries present in the chosen categories, not values that changed: two chosen
            // categories with 5 and 3 entries report 8.
            val applied = settings.categories.filterKeys { it in chosen }.values.sumOf { it.size }
            val list = ProfileSync.list(token)
            if (!list.ok) return@work failure(list)
            var plugins = 0
            // Only slots carrying the plugin prefix are plugins, taken in the order the server
            // lists them.
            for (slot in slotNames(list).filter { it.startsWith(SyncEnvelope.SLOT_PLUGIN_PREFIX) }) {
                val p = ProfileSync.getSlot(token, slot)
                if (!p.ok) return@work "$slot: ${failure(p)}"
                val (rel, body) = ProfileSync.unwrapPluginPayload(p.json?.optString("content").orEmpty())
                // The path stored in the payload wins; without one the slot name minus its prefix
                // is used.
                savePlugin(rel ?: slot.removePrefix(SyncEnvelope.SLOT_PLUGIN_PREFIX), body)
                plugins++
            }
            "Applied $applied setting(s), $added character(s) added, $plugins plugin(s) restored."
        }
    }

    /** Writes a plugin into the plugin folder: the chosen folder when there is one, else the default. */
    private fun savePlugin(rel: String, body: String) {
        // With a chosen folder the file is first written under the cache, then copied into that
        // tree; without one it goes straight into the default folder. Parent folders of a nested
        // rel are created first.
        val base = if (PluginFolderManager.hasOverride()) File(cacheDir, "sync_download") else PluginFolderManager.defaultFolder(this)
        val file = File(base, rel).apply { parentFile?.mkdirs(); writeText(body) }
        if (PluginFolderManager.hasOverride()) PluginFolderManager.copyIntoChosenTree(this, file, rel)
    }

    /**
     * A reply without a slots array gives an empty list; entries that are not JSON objects are
     * skipped.
     */
    private fun slotNames(r: ProfileSync.Resp): List<String> {
        val arr = r.json?.optJSONArray("slots") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("slot") }
    }

    private fun listSlots() = work {
        val token = WebSyncAuth.token(this) ?: return@work "Sign in first."
        val r = ProfileSync.list(token)
        if (!r.ok) return@work failure(r)
        val arr = r.json?.optJSONArray("slots")
        // Rows are parsed on the background thread; a missing array gives zero rows.
        val rows = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
        runOnUiThread {
            // Each listing rebuilds all rows, so rows from an earlier listing never pile up.
            slotList.removeAllViews()
            for (row in rows) {
                val slot = row.optString("slot")
                slotList.addView(LinearLayout(this).apply {
                    addView(TextView(context).apply {
                        text = "$slot (${row.optInt("size")} bytes)"; setTextColor(Th.textBright)
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    })
                    // The row is captured so its Delete button removes exactly this row.
                    val line = this
                    // Delete starts its own background job; only a successful delete removes the
                    // row.
                    addView(Button(context).apply { text = "Delete"; setOnClickListener { deleteSlot(slot, line) } })
                })
            }
        }
        "${rows.size} slot(s)."
    }

    private fun deleteSlot(slot: String, line: View) = work {
        val token = WebSyncAuth.token(this) ?: return@work "Sign in first."
        val r = ProfileSync.deleteSlot(token, slot)
        if (!r.ok) return@work failure(r)
        // The row goes only after the server confirms, and the removal is posted to the main
        // thread.
        runOnUiThread { slotList.removeView(line) }
        "Deleted $slot."
    }
}
