package com.bravitix.client

import java.io.File
import java.util.Collections

/**
 * Singleton registry of all open GameSessions.
 *
 * Rules enforced here:
 *   • Each session maps to exactly one (charName, host, port) triple.
 *   • Creating a session for a triple that already exists switches to the existing one.
 *   • Maximum 16 simultaneous sessions.
 */
object SessionManager {

    /** Maximum number of simultaneous character sessions. */
    const val MAX_SESSIONS = 16

    /**
     * Plugin directory applied to newly-created sessions.
     * Per-session overrides can be applied via [GameSession.pluginDir] afterwards.
     */
    @Volatile
    var defaultPluginDir: File? = null

    /** Client-wide flag for shared helper ownership. */
    @Volatile var sharedHelperOwnership: Boolean = false

    /**
     * Callback invoked with a session and a password once the password is
     * accepted. Passing null clears it.
     */
    @Volatile var passwordAccepted: ((GameSession, String) -> Unit)? = null

    /**
     * Each single call is locked, but compound steps such as checking size and then indexing need
     * synchronized(sessions).
     */
    private val sessions = Collections.synchronizedList(mutableListOf<GameSession>())

    /** Index of the currently visible session inside [sessions]. */
    @Volatile var activeIndex = -1
        /**
         * This changes only through switchTo, close, clear and createAndActivate. A value of -1
         * means no session is active.
         */
        private set

    @Volatile
    private var anonCounter = 0

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun generateAnonymousName(): String {
        // This produces, for example, "Anonymous_<millis>_0". The counter separates names made in
        // the same millisecond. The "Anonymous_" prefix is what SessionPersistenceStore uses to
        // skip saving.
        return "Anonymous_${System.currentTimeMillis()}_${anonCounter++}"
    }

    /** Immutable snapshot list for safe iteration. */
    fun getSessions(): List<GameSession> = sessions.toList()

    /** Currently visible session, or null if nothing is open. */
    fun getActiveSession(): GameSession? =
        synchronized(sessions) {
            val size = sessions.size
            // The size and index are read under one lock so the check still holds when indexing.
            if (activeIndex in 0..<size) sessions[activeIndex] else null
        }

    // ── Public interface ──────────────────────────────────────────────────────

    /**
     * Create a new session, start its connection, and make it the active session.
     *
     * - An empty [charName] gets a generated anonymous name.
     * - If a session with the same (charName, host, port) exists, it is made
     *   active and returned instead of creating a duplicate.
     * - Returns null if [MAX_SESSIONS] is reached.
     */
    fun createAndActivate(
        charName: String,
        charPassword: String,
        host: String = "game.example",
        port: Int = 8500,
        mudName: String = ""
    ): GameSession? {
        // A generated name never matches an existing session, so every anonymous request creates a
        // new one.
        val effectiveCharName = if (charName.isEmpty()) {
            generateAnonymousName()
        } else {
            charName
        }

        // Return existing session instead of creating any duplicate.
        val existingIdx = findSessionIndex(effectiveCharName, host, port)
        // The capacity check comes after this, so reopening an existing triple still works with 16
        // sessions open.
        if (existingIdx >= 0) {
            switchTo(existingIdx)
            return getActiveSession()
        }

        // Enforce capacity limit
        if (sessions.size >= MAX_SESSIONS) return null

        val session = GameSession(effectiveCharName, charPassword, host, port, mudName)
        session.pluginDir = defaultPluginDir
        // With 3 sessions open, the new one gets sessionIndex 3 and becomes activeIndex 3.
        session.sessionIndex = sessions.size   // set before add, sessionIndex starts 0
        sessions.add(session)
        activeIndex = sessions.size - 1
        // The connection starts only after the session is listed and active.
        session.connection.connect()
        return session
    }

    /**
     * Switch the visible session to [index].
     * Does NOT disconnect or stop any session.
     */
    fun switchTo(index: Int) {
        if (index in 0..<sessions.size) {
            activeIndex = index
        }
    }

    /**
     * Close and permanently remove the session at [index].
     * Destroys the session; the session object is discarded.
     * Returns true if no sessions remain.
     */
    fun close(index: Int): Boolean {
        // An out-of-range index changes nothing.
        if (index < 0 || index >= sessions.size) return sessions.isEmpty()
        synchronized(sessions) {
            sessions[index].destroy()
            sessions.removeAt(index)

            // Re-number all sessions to match their new positions (O(n) but n ≤ 16)
            sessions.forEachIndexed { newIndex, session -> session.sessionIndex = newIndex }

            // Adjust active index after removal
            when {
                // Example with [A,B,C,D] and active 2. Closing 0 gives active 1, still C. Closing
                // active 3 leaves size 3, so active becomes 2, the new last session. Closing
                // active 1 keeps 1, which is now the following session.
                index < activeIndex -> activeIndex--
                index == activeIndex && sessions.isNotEmpty() ->
                    activeIndex = if (index >= sessions.size) sessions.size - 1 else index
                index == activeIndex && sessions.isEmpty() -> activeIndex = -1
                // index > activeIndex → activeIndex unaffected
            }
        }
        return sessions.isEmpty()
    }

    /**
     * Destroy all sessions and reset state.
     */
    fun clear() {
        // Each session is destroyed before the list is emptied. With -1, getActiveSession returns
        // null.
        sessions.forEach { it.destroy() }
        sessions.clear()
        activeIndex = -1
    }

    // ── Extra helpers ─────────────────────────────────────────────────────────

    /**
     * Look up the index of the existing session with the given (charName, host, port), or -1.
     */
    fun findSessionIndex(charName: String, host: String = "game.example", port: Int = 8500): Int =
        sessions.indexOfFirst {
            // The match is exact and case-sensitive on name and host.
            it.charName == charName && it.host == host && it.port == port
        }

    /**
     * All sessions that are currently not disconnected, paired with their index.
     */
    fun getConnectedSessions(): List<Pair<Int, GameSession>> =
        synchronized(sessions) {
            // Pairs are built under the lock so the indices reflect one state. The connection
            // checks run afterwards on the copy, outside the lock.
            sessions.mapIndexed { i, s -> i to s }
        }.filter { !it.second.connection.isDisconnected }
}
