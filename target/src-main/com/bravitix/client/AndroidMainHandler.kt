package com.bravitix.client

import android.os.Handler
import android.os.Looper

/**
 * The default handler uses the main looper, so runnables run on the UI thread.
 */
class AndroidMainHandler(private val handler: Handler = Handler(Looper.getMainLooper())) : MainHandler {
    override fun post(runnable: () -> Unit): Boolean = handler.post { runnable() }
    override fun postDelayed(delayMs: Long, runnable: () -> Unit): Boolean =
        handler.postDelayed({ runnable() }, delayMs)
}
