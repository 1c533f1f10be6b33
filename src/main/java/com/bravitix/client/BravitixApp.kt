package com.bravitix.client

import android.app.Application
import android.content.Context

/**
 * The start: installs what the code reads through [Prefs], [Main], [Log] and [Notifications],
 * runs the one-shot migrations and loads the theme.
 */
class BravitixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.install(AndroidKeyValueStore(getSharedPreferences("ck_prefs", Context.MODE_PRIVATE)))
        Main.install(AndroidMainHandler())
        Log.install(DiagnosticLogger)
        NotificationManager.initialize(this)
        Notifications.install(NotificationManager)
        // Migrations and AndroidMigrations do the same job under one flag; one run is enough.
        Migrations.runAll()
        AppThemeStore.load()
        AppUpdater.initialize(this)
        // Blocking network calls: off the main thread.
        Thread { WebSyncAuth.rotateOnLaunch(this) }.apply { isDaemon = true; start() }
    }
}
