package com.bravitix.client

/** Canonical registry of gating-condition types. */
object WizardConditionType {
    /**
     * These ids are the values the generator matches against `type`. Renaming one makes stored
     * conditions report as unsupported.
     */
    const val VAR_EQUALS = "var_equals"
    const val VAR_GREATER = "var_greater"
    const val VAR_LESS = "var_less"

    /** Ordered list of the available condition types. */
    val ALL: List<Entry> = listOf(
        Entry(VAR_EQUALS,   "Variable equals",       "Fire only when a session variable matches a specific value."),
        Entry(VAR_GREATER,  "Variable greater than", "Numeric comparison — fire only when the variable is above N."),
        Entry(VAR_LESS,     "Variable less than",    "Numeric comparison — fire only when the variable is below N.")
    )

    data class Entry(val id: String, val label: String, val description: String)
}
