package com.bravitix.client

/**
 * What a [GameSession] tells the screen bound to it (see [GameSession.uiListener]). Called on the
 * main thread.
 */
interface SessionUiListener {
    fun onLoginPrompt()
    fun onNoteReceived(text: String)
    fun onTimerStateChanged()
    fun onGmcp(pkg: String, json: String)
    fun onChannelMessage(channel: String, formatted: String)
    fun onTransformationChanged(state: TransformationState)
    fun onMsdp(data: Map<String, String>)
    fun onVisualText(text: String)
    fun onPromptUpdated(prompt: String)
    fun onLine(text: String)
    fun onConnected()
    fun onDisconnected()
    /** Seconds until the next reconnect attempt, null when none is pending. */
    fun onReconnectStatus(seconds: Int?)
}
