/*
 * Drives profile sync, sign-in and app updates against an HttpServerStub that knows Bob with
 * password secret, reports build 33 and serves the bytes "APK-33". Every test starts from a fresh
 * in-memory Prefs store whose ProfileSync and AppUpdater server keys point at that server.
 * freshPrefs is rerun mid-test to wipe local data while keeping that address. waitFor idles the
 * main looper on each pass, so posted UI updates run while it polls the watched text or flag.
 * Import is checked without the server, by building and parsing a SyncEnvelope directly.
 */
package com.bravitix.client

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.bravitix.stub.HttpServerStub
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SyncAndUpdateTest {
    private val server = HttpServerStub(mapOf("Bob" to "secret"), buildNumber = 33, apk = "APK-33".toByteArray())
    /**
     * server.start() runs once per test instance, when JUnit builds it, so the address is fixed
     * before the before step uses it.
     */
    private val base = "http://localhost:${server.start()}"
    private val app = RuntimeEnvironment.getApplication()

    @Before fun pointAtStandIn() = freshPrefs()
    @After fun tearDown() = server.stop()

    private fun freshPrefs() {
        Prefs.install(InMemoryKeyValueStore())
        Prefs.get().putString(ProfileSync.KEY_SERVER, base)
        Prefs.get().putString(AppUpdater.KEY_SERVER, base)
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun account() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    private fun signIn(a: AccountActivity, password: String, expect: String) {
        a.username.setText("Bob"); a.password.setText(password); a.signIn.performClick()
        waitFor(expect) { a.message.text.toString() == expect }
    }

    @Test fun higherBuildIsFoundDownloadedAndInstalledFromTheNotificationReceiver() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUpdater.initialize(app)
        var found = false
        AppUpdater.checkForUpdate(activity) { found = true }
        waitFor("update found (server 33 > manifest 32)") { found }
        AppUpdater.promptAndDownload(activity)
        // Confirms the prompt, which starts the download; the next dialog's title shows that it
        // finished.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("install prompt") { shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title == "Ready to Install" }
        assertEquals("APK-33", File(app.cacheDir, "update_pending.apk").readText())
        // Lets the shadow package manager allow installs before the receiver is triggered.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        app.sendBroadcast(Intent(UpdateInstallReceiver.ACTION_INSTALL_UPDATE).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The receiver starts an activity whose intent carries the APK MIME type and a
        // FileProvider content URI for the cached file.
        assertEquals("content://com.bravitix.client.fileprovider/updates/update_pending.apk", install.data.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the installer may still be reading it
        assertTrue(File(app.cacheDir, "update_pending.apk").exists())
    }

    @Test fun signInRefusesEmptyFieldsAndWrongPasswordThenShowsTheUserAndRotates() {
        val a = account()
        a.signIn.performClick()
        assertEquals("Enter your username and password.", a.message.text.toString())
        // A wrong password leaves the status at "Not signed in".
        signIn(a, "wrong", "Wrong username or password.")
        assertEquals("Not signed in", a.status.text.toString())
        signIn(a, "secret", "Signed in.")
        assertEquals("Signed in as Bob", a.status.text.toString())
        val old = WebSyncAuth.token(app)!!
        // Rotation replaces the stored token with a new 64-character one, and the server then
        // treats the old token as logged out.
        WebSyncAuth.rotateOnLaunch(app)
        assertEquals(64, WebSyncAuth.token(app)!!.length)
        assertNotEquals(old, WebSyncAuth.token(app))
        assertTrue(ProfileSync.whoami(old).loggedOut)
    }

    @Test fun uploadThenDownloadOnACleanStoreRestoresSettingsCharactersAndPlugins() {
        val a = account()
        signIn(a, "secret", "Signed in.")
        // Sets up three kinds of local data (an alias setting, a font size and the sessions list)
        // plus one plugin file under the default plugin folder.
        Prefs.get().putString("tools_aliases_Bob", "[\"k\"]")
        Prefs.get().putInt("font_size_Bob", 14)
        Prefs.get().putString("sessions_list", """[{"name":"Zed","password":"p","host":"localhost","port":4000}]""")
        val plugin = File(PluginFolderManager.defaultFolder(app), "war/heal.lua").apply { parentFile!!.mkdirs(); writeText("-- heal") }
        a.upload.performClick()
        waitFor("upload") { a.message.text.toString() == "Uploaded settings and 1 plugin(s)." }
        // Wipes Prefs and the plugin file, so the download alone must restore them.
        freshPrefs()
        plugin.delete()
        a.download.performClick()
        waitFor("download") { a.message.text.startsWith("Applied") }
        assertEquals("Applied 1 setting(s), 1 character(s) added, 1 plugin(s) restored.", a.message.text.toString())
        assertEquals("[\"k\"]", Prefs.get().getString("tools_aliases_Bob", null))
        // After download the font size is absent, and the sessions list is not restored as a
        // setting; its one row, Zed, comes back as a character instead.
        assertFalse(Prefs.get().contains("font_size_Bob"))
        assertFalse(Prefs.get().contains("sessions_list"))
        assertEquals("Zed", CharacterStore.load(app).single().name)
        assertEquals("-- heal", plugin.readText())
    }

    @Test fun callAfterTheServerEndedTheSessionSaysSessionExpired() {
        val a = account()
        signIn(a, "secret", "Signed in.")
        // Ends the session on the server while the app still holds the token.
        ProfileSync.logout(WebSyncAuth.token(app)!!)
        a.upload.performClick()
        waitFor("refusal") { a.message.text.toString() == "Session expired — please log in again." }
        assertEquals("Not signed in", a.status.text.toString())
    }

    @Test fun importAddsNewValidCharactersOnly() {
        CharacterStore.save(app, listOf(Character("Ann", "x", "game.example", 8500, "")))
        // Walks the rows: "ann" differs from the stored Ann only in letter case and is skipped,
        // and Cid is new. A blank name and port 70000 are rejected, and "cid" repeats Cid, so one
        // character is added.
        val rows = """[{"name":"ann","host":"GAME.example","port":8500},{"name":"Cid","host":"h","port":23},""" +
            """{"name":" ","host":"h","port":23},{"name":"Dee","host":"h","port":70000},{"name":"cid","host":"h","port":23}]"""
        val env = SyncEnvelope.build(mapOf("sessions_list" to rows), setOf(SyncEnvelope.Category.SETTINGS), "android", "1", "now")
        val parsed = SyncEnvelope.parse(env)!!
        assertEquals(1, AndroidProfileImport.importCharacters(Robolectric.buildActivity(Activity::class.java).get(), parsed))
        assertEquals(listOf("Ann", "Cid"), CharacterStore.load(app).map { it.name })
        // Once sessions_list is taken as characters, settingsOnly leaves every category empty.
        assertTrue(AndroidProfileImport.settingsOnly(parsed).categories.values.all { it.isEmpty() })
    }
}
