/*
 * Builds whatever activity the manifest marks as launcher, optionally after saving character
 * profiles taken from a system property. The window's decor view is then measured and laid out by
 * hand at exactly 1080x1920 and drawn into a bitmap of the same size, so every run writes a PNG
 * with identical dimensions. Finally it walks the view tree and prints the visible non-blank
 * texts.
 */
package com.bravitix.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test; left out of `mvn test`): launches the app the way Android does (manifest,
 * Application, launcher activity), writes a PNG of the window to target/start.png and prints the
 * texts on screen. `-Dstart.profiles=Name:password@host:port,...` puts profiles on the "device" first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("start.profiles")?.split(",")?.filter { it.isNotBlank() }?.map {
            // For example "Name:pw@localhost:4000" becomes ("Name", "pw", "localhost", 4000); an
            // entry without "@" fails the destructuring, and a missing port fails toInt.
            val (login, address) = it.split("@")
            Character(login.substringBefore(":"), login.substringAfter(":", ""), address.substringBefore(":"), address.substringAfter(":").toInt())
        }?.let { CharacterStore.save(app, it) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().visible().get()
        val root = activity.window.decorView
        // EXACTLY specs force the 1080x1920 size whatever the views ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A view that is not VISIBLE hides its whole subtree, and TextView is tested before
        // ViewGroup, so a view that is both yields only its own text.
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("Screen ${cls.simpleName}: " + texts(root).joinToString(" | "))
        println("Wrote target/start.png")
    }
}
