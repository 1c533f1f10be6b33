package com.bravitix.client

/**
 * Prompt stripping for chat lines.
 */
object ChatPrompt {
    private val escapes = Regex("")
    private const val number = ""
    private val field  = StringBuilder("").append("").toString()
    private val prompt = Regex(
        "" + field + "" + field + "",
        RegexOption.IGNORE_CASE
    )

    /**
     * If the visible text contains a prompt, drops as many visible characters from the start of
     * [raw] as the prompt has, keeping selected escape sequences found in that part and the
     * rest of the line untouched.
     */
    fun strip(raw: String): String {
        val visibleStripped = escapes.replace(raw, "")
        val match = prompt.find(visibleStripped) ?: return raw
        val kept = StringBuilder()
        var rawIndex = 0
        var visibleIndex = 0
        while (rawIndex < raw.length && visibleIndex < match.value.length) {
            val esc = escapes.matchAt(raw, rawIndex)
            if (esc != null) {
                if (esc.value.startsWith("") && esc.value.endsWith("")) {
                    kept.append(esc.value)
                }
                rawIndex = esc.range.last + 1
            } else {
                rawIndex++
                visibleIndex++
            }
        }
        return kept.toString() + raw.substring(rawIndex)
    }
}
