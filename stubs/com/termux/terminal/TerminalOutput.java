// Stand-in replacement for the Termux terminal library (com.termux.terminal), which no registry
// here serves: written for this project from its callers, with only the members they use.
package com.termux.terminal;

/** Receives what the emulator sends back (replies to status queries) and its notifications. */
public abstract class TerminalOutput {
    public abstract void write(byte[] data, int offset, int count);
    public abstract void titleChanged(String oldTitle, String newTitle);
    public abstract void onCopyTextToClipboard(String text);
    public abstract void onPasteTextFromClipboard();
    public abstract void onBell();
    public abstract void onColorsChanged();
}
