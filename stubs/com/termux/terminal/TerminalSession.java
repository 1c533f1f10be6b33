// Stand-in replacement for the Termux terminal library (com.termux.terminal), which no registry
// here serves: written for this project from its callers, with only the members they use.
package com.termux.terminal;

/** The session type that {@link TerminalSessionClient} callbacks name; this project runs none. */
public class TerminalSession {
}
