package com.bravitix.client

/**
 * Accumulates raw text chunks and emits complete lines (split on \n, with \r removed).
 * Handles partial lines that span multiple chunks.
 */
class LineAccumulator(private val onLine: (String) -> Unit) {

    private val buffer = StringBuilder()

    /** Feed raw text. Emits complete lines via the onLine callback. */
    fun append(text: String) {
        buffer.append(text)
        while (true) {
            val idx = buffer.indexOf('\n')
            if (idx < 0) break
            // Every \r in the line is removed, not only a trailing one, e.g. "a\r\nb" emits "a"
            // and keeps "b" buffered.
            val line = buffer.substring(0, idx).replace("\r", "")
            // The delete also takes out the \n, so the next search starts on the following line.
            buffer.delete(0, idx + 1)
            onLine(line)
        }
    }

    /** Flush any remaining partial line. */
    fun flush() {
        if (buffer.isNotEmpty()) {
            // Like append(), every \r is removed.
            onLine(buffer.toString().replace("\r", ""))
            buffer.clear()
        }
    }
}
