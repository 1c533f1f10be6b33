// Stand-in replacement for the Termux terminal library (com.termux.terminal), which no registry
// here serves: written for this project from its callers, with only the members they use.
package com.termux.terminal;

/** Callbacks from a terminal session to the app hosting it. */
public interface TerminalSessionClient {
    void onTextChanged(TerminalSession changedSession);
    void onTitleChanged(TerminalSession changedSession);
    void onSessionFinished(TerminalSession finishedSession);
    void onCopyTextToClipboard(TerminalSession session, String text);
    void onPasteTextFromClipboard(TerminalSession session);
    void onBell(TerminalSession session);
    void onColorsChanged(TerminalSession session);
    void onTerminalCursorStateChange(boolean state);
    void setTerminalShellPid(TerminalSession session, int pid);
    Integer getTerminalCursorStyle();
    void logError(String tag, String message);
    void logWarn(String tag, String message);
    void logInfo(String tag, String message);
    void logDebug(String tag, String message);
    void logVerbose(String tag, String message);
    void logStackTraceWithMessage(String tag, String message, Exception e);
    void logStackTrace(String tag, Exception e);
}
