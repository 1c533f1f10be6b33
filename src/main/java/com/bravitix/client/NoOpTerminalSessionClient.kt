/*
 * Implements every terminal session client callback as empty. A session given this client ignores
 * text, title, clipboard, bell, colour and cursor events, and all log output is discarded.
 */
package com.bravitix.client

import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient

class NoOpTerminalSessionClient : TerminalSessionClient {
    override fun onTextChanged(changedSession: TerminalSession?) {}
    override fun onTitleChanged(changedSession: TerminalSession?) {}
    override fun onSessionFinished(finishedSession: TerminalSession?) {}
    override fun onCopyTextToClipboard(session: TerminalSession?, text: String?) {}
    override fun onPasteTextFromClipboard(session: TerminalSession?) {}
    override fun onBell(session: TerminalSession?) {}
    override fun onColorsChanged(session: TerminalSession?) {}
    override fun onTerminalCursorStateChange(state: Boolean) {}
    /**
     * The shell pid is not stored anywhere.
     */
    override fun setTerminalShellPid(session: TerminalSession?, pid: Int) {}
    /**
     * Returns null instead of choosing any cursor style.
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
