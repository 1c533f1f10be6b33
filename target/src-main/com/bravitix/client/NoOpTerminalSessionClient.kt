package com.bravitix.client

import com.termux.terminal.TerminalSessionClient

/**
 * Every callback is ignored, including the log calls, so terminal errors and warnings are dropped.
 */
class NoOpTerminalSessionClient : TerminalSessionClient {
    override fun onTextChanged(changedSession: Any?) {}
    override fun onTitleChanged(changedSession: Any?) {}
    override fun onSessionFinished(finishedSession: Any?) {}
    override fun onCopyTextToClipboard(session: Any?, text: String?) {}
    override fun onPasteTextFromClipboard(session: Any?) {}
    override fun onBell(session: Any?) {}
    override fun onColorsChanged(session: Any?) {}
    override fun onTerminalCursorStateChange(state: Boolean) {}
    override fun setTerminalShellPid(session: Any?, pid: Int) {}
    /**
     * No cursor style is supplied by this client.
     */
    override fun getTerminalCursorStyle(): Int? = null
    override fun logError(tag: String?, message: String?) {}
    override fun logWarn(tag: String?, message: String?) {}
    override fun logInfo(tag: String?, message: String?) {}
    override fun logDebug(tag: String?, message: String?) {}
    override fun logVerbose(tag: String?, message: String?) {}
    override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
    override fun logStackTrace(tag: String?, e: Exception?) {}
}
