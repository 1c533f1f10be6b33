/*
 * Checks a remote version file for a build number higher than the installed one, downloads the APK
 * into the app cache and hands it to the system package installer. checkAndUpdate and
 * checkForUpdate share the isChecking flag so that only one check runs at a time. Both go straight
 * to the install step when a cached APK newer than the last install already exists. Network work
 * runs on daemon threads, and its results reach the UI by posting to the main looper. The full
 * path is checkVersion, showUpdateAvailableDialog, startDownload, downloadApk, then
 * showInstallDialog or sendReadyNotification, and finally installCachedUpdate; initialize must be
 * called before any download can proceed.
 */
package com.bravitix.client

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A singleton, so its mutable fields are shared by every caller and by the worker threads it
 * starts.
 */
object AppUpdater {

    private const val VERSION_URL = "https://updates.example/files/2d/android/version.json"
    private const val APK_URL = "https://updates.example/files/2d/android/client-2d.apk"
    private const val CACHED_APK_FILENAME = "update_pending.apk"
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 10000
    private const val BUFFER_SIZE = 8192
    /**
     * This is the minimum gain, in whole percentage points, before the progress dialog is
     * refreshed, so one download posts at most 20 progress updates.
     */
    private const val PROGRESS_UPDATE_THRESHOLD = 5
    /**
     * Serves as both the notification id and the PendingIntent request code. This lets
     * installCachedUpdate cancel that notification, and a repeat notify replaces it rather than
     * adding another.
     */
    private const val NOTIF_READY_ID = 8888
    private const val NOTIF_CHANNEL_UPDATE = "ck_update"
    /** Setting: another server address in place of https://updates.example (a local stand-in). */
    const val KEY_SERVER = "update_server_url"

    /**
     * Set only by initialize. downloadApk reads it to find the cache file and returns at once when
     * it is null.
     */
    private var context: Context? = null
    /**
     * Blocks overlapping checks. It is cleared in each check's finally block, after a download
     * succeeds or fails, and by the dialog buttons.
     */
    private var isChecking: Boolean = false
    private var lastActivity: Activity? = null
    /**
     * Created by startDownload and dismissed on the main thread when downloadApk ends, whether it
     * succeeded or failed.
     */
    private var progressDialog: ProgressDialog? = null

    fun initialize(ctx: Context) {
        context = ctx
    }

    /**
     * Returns at once while a check is running. notifyResult makes checkVersion show toasts for
     * the up-to-date and failure outcomes; otherwise those outcomes are only logged.
     */
    fun checkAndUpdate(activity: Activity, notifyResult: Boolean = false) {
        if (isChecking) return
        lastActivity = activity
        isChecking = true

        // If an update was already downloaded, prompt install now.
        if (hasCachedApk(activity)) {
            // Posting shows the dialog on the main thread whatever thread the caller is on.
            // isChecking is cleared right away because no network work follows.
            Handler(Looper.getMainLooper()).post { showInstallDialog(activity) }
            isChecking = false
            return
        }

        // Marked as a daemon thread so a pending check does not hold up process exit.
        Thread { checkVersion(activity, notifyResult) }.apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Quick version check: if an update is found, runs onUpdateAvailable on the
     * UI thread instead of showing a dialog.
     */
    fun checkForUpdate(activity: Activity, onUpdateAvailable: () -> Unit) {
        if (isChecking) return
        lastActivity = activity
        isChecking = true

        if (hasCachedApk(activity)) {
            Handler(Looper.getMainLooper()).post { onUpdateAvailable() }
            isChecking = false
            return
        }

        // Makes the same request and does the same parse as checkVersion, but failures and the
        // up-to-date case are only logged. The callback runs only when the server build is higher.
        Thread {
            try {
                val url = URL(at(VERSION_URL))
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.requestMethod = "GET"
                connection.connect()

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    DiagnosticLogger.log("AppUpdater", "HTTP error: ${connection.responseCode}")
                    connection.disconnect()
                    // return@Thread still runs the finally block, so isChecking is cleared on this
                    // path too.
                    return@Thread
                }

                val body = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()

                // Takes the first digits after a "buildNumber" key, so {"buildNumber": 42} gives
                // 42. No match, or a value too large for Int, gives 0, which counts as no update
                // for any positive installed build.
                val match = Regex(""""buildNumber"\s*:\s*(\d+)""").find(body)
                val serverBuild = match?.groupValues?.get(1)?.toIntOrNull() ?: 0
                val currentBuild = getCurrentBuildNumber(activity)
                DiagnosticLogger.log("AppUpdater", "Version check: server=$serverBuild, current=$currentBuild")

                if (serverBuild > currentBuild) {
                    DiagnosticLogger.log("AppUpdater", "Update available: $serverBuild > $currentBuild")
                    Handler(Looper.getMainLooper()).post { onUpdateAvailable() }
                } else {
                    DiagnosticLogger.log("AppUpdater", "No update needed")
                }
            } catch (e: Exception) {
                DiagnosticLogger.log("AppUpdater", "Version check failed: ${e.message}")
            } finally {
                isChecking = false
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Shows download confirmation, then downloads the update.
     */
    fun promptAndDownload(activity: Activity) {
        // Skips the download prompt when a valid cached APK exists. Unlike the check methods, this
        // does not read or set isChecking.
        if (hasCachedApk(activity)) {
            showInstallDialog(activity)
            return
        }

        AlertDialog.Builder(activity)
            .setTitle("Update Available")
            .setMessage("An update is available. Download and install now?")
            .setNegativeButton("Not Now", null)
            .setPositiveButton("Download") { _, _ ->
                startDownload(activity)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * The toast is posted to the main thread and skipped if the activity is destroyed or finishing
     * by the time the post runs.
     */
    private fun updateMessage(activity: Activity, message: String) {
        Handler(Looper.getMainLooper()).post {
            if (!activity.isDestroyed && !activity.isFinishing) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs on the worker thread started by checkAndUpdate. Any exception, including a bad URL
     * built from the server setting, lands in the catch block. The finally block clears isChecking
     * as soon as the check ends, before the user answers any dialog.
     */
    private fun checkVersion(activity: Activity, notifyResult: Boolean) {
        try {
            val url = URL(at(VERSION_URL))
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                DiagnosticLogger.log("AppUpdater", "HTTP error: ${connection.responseCode}")
                if (notifyResult) updateMessage(activity, "Unable to check for updates. Try again later.")
                connection.disconnect()
                return
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            // Parse just the buildNumber field
            val match = Regex(""""buildNumber"\s*:\s*(\d+)""").find(body)
            val serverBuild = match?.groupValues?.get(1)?.toIntOrNull() ?: 0

            val currentBuild = getCurrentBuildNumber(activity)

            DiagnosticLogger.log("AppUpdater", "Version check: server=$serverBuild, current=$currentBuild")

            // For example, server build 42 against installed build 41 shows the dialog, while a
            // server build of 41 or lower does not.
            if (serverBuild > currentBuild) {
                DiagnosticLogger.log("AppUpdater", "Update available: $serverBuild > $currentBuild")
                Handler(Looper.getMainLooper()).post {
                    showUpdateAvailableDialog(activity)
                }
            } else {
                DiagnosticLogger.log("AppUpdater", "No update needed")
                if (notifyResult) {
                    updateMessage(activity, "You have the latest Android APK. Visual features update when the interface reloads.")
                }
            }
        } catch (e: Exception) {
            DiagnosticLogger.log("AppUpdater", "Version check failed: ${e.message}")
            if (notifyResult) {
                updateMessage(activity, "Unable to check for updates. Check your connection.")
            }
        } finally {
            isChecking = false
        }
    }

    private fun showUpdateAvailableDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Update Available")
            .setMessage("A new update is available. Would you like to download it now?")
            .setNegativeButton("No") { _, _ -> isChecking = false }
            .setPositiveButton("Yes") { _, _ -> startDownload(activity) }
            .setCancelable(false)
            .show()
    }

    /**
     * Creates and shows a dialog, so it must be called on the main thread; both callers are dialog
     * button handlers.
     */
    private fun startDownload(activity: Activity) {
        progressDialog = ProgressDialog(activity).apply {
            setTitle("Downloading Update")
            setMessage("Downloading update... 0%")
            isIndeterminate = false
            max = 100
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            show()
        }

        Thread { downloadApk(activity) }.apply {
            isDaemon = true
            start()
        }
    }

    private fun downloadApk(activity: Activity) {
        val ctx = context ?: return
        // The cache file is located through the context saved by initialize, not through the
        // activity.
        val cachedApk = getCachedApkFile(ctx)
        // Written under another name and renamed when complete, so a partial file never counts as ready.
        val partialApk = File(cachedApk.path + ".part")

        try {
            val url = URL(at(APK_URL))
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Handler(Looper.getMainLooper()).post {
                    progressDialog?.dismiss()
                    Toast.makeText(activity, "Failed to download update (HTTP ${connection.responseCode})", Toast.LENGTH_SHORT).show()
                    isChecking = false
                }
                connection.disconnect()
                return
            }

            // contentLength is -1 when the server sends no length. In that case the percentage is
            // never computed and the dialog stays at 0% until it is dismissed.
            val totalBytes = connection.contentLength
            val inputStream = connection.inputStream
            FileOutputStream(partialApk).use { outputStream ->
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int
                var totalRead = 0L
                var lastReportedPercent = 0

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    totalRead += bytesRead

                    if (totalBytes > 0) {
                        // totalRead is a Long, so totalRead * 100 cannot overflow for large files.
                        // For example, 3,000,000 of 10,000,000 bytes gives 30.
                        val percent = (totalRead * 100 / totalBytes).toInt()
                        // Starting from 0, the first update is posted once the download reaches 5%
                        // or more, and the next not until it is at least 5 points above the value
                        // last reported.
                        if (percent - lastReportedPercent >= PROGRESS_UPDATE_THRESHOLD) {
                            lastReportedPercent = percent
                            // percent is a new val on each loop pass, so every posted lambda shows
                            // the value computed for that pass.
                            Handler(Looper.getMainLooper()).post {
                                progressDialog?.setProgress(percent)
                                progressDialog?.setMessage("Downloading update... $percent%")
                            }
                        }
                    }
                }
            }

            inputStream.close()
            connection.disconnect()
            // The file gets the name hasCachedApk looks for only after the stream has been fully
            // read and the output closed.
            partialApk.renameTo(cachedApk)

            // Download complete — show install dialog if the activity still exists, otherwise notify
            Handler(Looper.getMainLooper()).post {
                progressDialog?.dismiss()
                // If the activity was destroyed during the download, a notification offers the
                // install instead of a dialog.
                if (!activity.isDestroyed) {
                    showInstallDialog(activity)
                } else {
                    sendReadyNotification(ctx)
                }
                isChecking = false
            }

        } catch (e: Exception) {
            // Deletes the half-written file so no partial data remains in the cache after a
            // failure.
            partialApk.delete()
            Handler(Looper.getMainLooper()).post {
                progressDialog?.dismiss()
                Toast.makeText(activity, "Failed to download update: ${e.message}", Toast.LENGTH_SHORT).show()
                isChecking = false
            }
        }
    }

    /**
     * A dialog needs a live activity, so a destroyed one falls back to the ready notification.
     */
    private fun showInstallDialog(activity: Activity) {
        if (activity.isDestroyed) {
            sendReadyNotification(activity)
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Ready to Install")
            .setMessage("Update downloaded. Install now?")
            .setNegativeButton("Later") { _, _ -> isChecking = false }
            .setPositiveButton("Install") { _, _ ->
                installCachedUpdate(activity)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * This install step needs the unknown-apps permission. Without it, the user is sent to
     * settings and must trigger the install again; the cached APK is kept for that.
     */
    fun installCachedUpdate(ctx: Context) {
        try {
            // Without the "Install unknown apps" permission, send the user to settings
            if (!ctx.packageManager.canRequestPackageInstalls()) {
                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${ctx.packageName}")
                    // Needed when ctx is not an Activity (the notification's UpdateInstallReceiver).
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(settingsIntent)
                // Don't clean up cached apk yet — user needs to come back and trigger install again
                return
            }

            val cachedApk = getCachedApkFile(ctx)
            if (!cachedApk.exists()) {
                Toast.makeText(ctx, "Update file not found", Toast.LENGTH_SHORT).show()
                return
            }

            // getUriForFile throws unless a FileProvider with this authority, the package name
            // plus .fileprovider, covers the cache directory. Such an exception reaches the catch
            // block and is shown as a toast.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", cachedApk)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Gives the installer read access to this content URI only.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(installIntent)

            // The installer reads the cached APK for as long as it needs; hasCachedApk drops it once
            // the app has been updated.
            Handler(Looper.getMainLooper()).postDelayed({
                // Dismiss the ready notification
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // Cancels the ready notification one second after the installer has been started.
                nm?.cancel(NOTIF_READY_ID)
            }, 1000)

            isChecking = false
        } catch (e: Exception) {
            Toast.makeText(ctx, "Failed to install update: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tapping the notification sends a broadcast to UpdateInstallReceiver. FLAG_IMMUTABLE
     * satisfies the mutability flag that newer Android versions require, and FLAG_UPDATE_CURRENT
     * updates any existing PendingIntent with the same request code.
     */
    private fun sendReadyNotification(ctx: Context) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            val installIntent = Intent(ctx, UpdateInstallReceiver::class.java).apply {
                action = "com.bravitix.client.ACTION_INSTALL_UPDATE"
            }
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getBroadcast(ctx, NOTIF_READY_ID, installIntent, pendingFlags)

            // Posts to the channel with this id. On Android 8 and later, nothing appears unless
            // that channel has been created.
            val notification = Notification.Builder(ctx, NOTIF_CHANNEL_UPDATE)
                .setSmallIcon(R.drawable.ic_stat_bravitix_2d)
                .setContentTitle("BraviTix Update Ready")
                .setContentText("Tap to install the update")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            nm.notify(NOTIF_READY_ID, notification)
        } catch (_: Exception) {
            // Notification posting failed — not critical
        }
    }

    /**
     * Replaces only the first occurrence of the default origin with the KEY_SERVER setting,
     * keeping the path after it. With no setting stored, the URL is returned unchanged.
     */
    private fun at(url: String): String =
        Prefs.get().getString(KEY_SERVER, null)?.let { url.replaceFirst("https://updates.example", it) } ?: url

    private fun getCachedApkFile(ctx: Context): File {
        // Uses one fixed name in the cache directory, so each download overwrites the previous
        // one.
        return File(ctx.cacheDir, CACHED_APK_FILENAME)
    }

    private fun hasCachedApk(ctx: Context): Boolean {
        val apk = getCachedApkFile(ctx)
        // Downloaded before the app was last installed or updated: that update is in, so it goes.
        if (apk.exists() && apk.lastModified() < ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime) apk.delete()
        return apk.exists()
    }

    /**
     * longVersionCode combines the major version code with versionCode, and toInt keeps the low 32
     * bits, which hold versionCode. Any lookup failure returns 0.
     */
    private fun getCurrentBuildNumber(ctx: Context): Int {
        return try {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            0
        }
    }
}
