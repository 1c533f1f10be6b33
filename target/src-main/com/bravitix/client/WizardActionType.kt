package com.bravitix.client

/**
 * Registry of wizard action types, grouped by category for the picker.
 */
object WizardActionType {
    /**
     * These ids travel as the plain `type` string of a WizardAction. Changing a value means
     * actions created with the old string no longer match it.
     */
    const val SEND_COMMAND = "send_command"
    const val SEND_FOCUS = "send_focus"
    const val SEND_TELL = "send_tell"
    const val SEND_CHANNEL = "send_channel"
    const val NOTIFICATION = "notification"
    const val SET_VARIABLE = "set_variable"
    const val INCREMENT_COUNTER = "increment_counter"

    /**
     * The id is one of the constants above. The label and description are the picker's display
     * text.
     */
    data class Entry(
        val id: String,
        val label: String,
        val description: String,
    )

    data class Group(
        val title: String,
        val types: List<Entry>,
    )

    /**
     * The picker shows groups and entries in list order. Each type constant appears exactly once
     * across all groups.
     */
    val GROUPS: List<Group> = listOf(
        Group(
            "Send to MUD",
            listOf(
                Entry(SEND_COMMAND, "Send command",
                    "Type any command the way you'd type it in the input bar."),
                Entry(SEND_FOCUS, "Send focus",
                    "Pick a skill from your learned list, send `focus 'skill'`."),
                Entry(SEND_TELL, "Send tell",
                    "Pick a recipient, type a message."),
                Entry(SEND_CHANNEL, "Send to channel",
                    "Pick a channel (OOC, Group, etc.), type a message."),
            ),
        ),
        Group(
            "Tell me",
            listOf(
                Entry(NOTIFICATION, "Notification",
                    "Pops a system notification with a title and body."),
            ),
        ),
        Group(
            "Remember",
            listOf(
                Entry(SET_VARIABLE, "Set variable",
                    "Save a value into a session variable."),
                Entry(INCREMENT_COUNTER, "Increment counter",
                    "Bump a counter variable by N (default 1)."),
            ),
        ),
    )
}
