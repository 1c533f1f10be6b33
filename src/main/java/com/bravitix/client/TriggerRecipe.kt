package com.bravitix.client

/**
 * Unlike Trigger, recipes default to regex patterns and case-insensitive matching.
 */
data class TriggerRecipe(
    val name: String,
    val description: String,
    val triggerNameTemplate: String,
    val patternTemplate: String,
    val bodyTemplate: String,
    val fields: List<RecipeField>,
    val isRegex: Boolean = true,
    val caseSensitive: Boolean = false
)
