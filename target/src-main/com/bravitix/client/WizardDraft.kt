package com.bravitix.client

/**
 * Mutable session holder for the wizard screen.
 */
internal class WizardDraft {
    var examples: MutableList<String> = mutableListOf()
    var tokens: MutableList<WizardPatternToken> = mutableListOf()
    var actions: MutableList<WizardAction> = mutableListOf()
    var conditions: MutableList<WizardCondition> = mutableListOf()
    var conditionLogic: String = "all"
    var name: String = ""
    var oneShot: Boolean = false

    /**
     * `oneShot` and `conditionLogic` are ignored, so a draft with only those changed still counts
     * as empty.
     */
    fun isEmpty(): Boolean = examples.isEmpty() && tokens.isEmpty()
        && actions.isEmpty() && conditions.isEmpty() && name.isBlank()

    /**
     * The lists are copied, so the returned state does not change with later draft edits.
     */
    fun toState(): WizardTriggerState = WizardTriggerState(
        examples = examples.toList(),
        tokens = tokens.toList(),
        actions = actions.toList(),
        conditions = conditions.toList(),
        conditionLogic = conditionLogic,
        name = name,
        oneShot = oneShot
    )

    /**
     * The lists are copied into new mutable lists, so editing the draft never changes the
     * passed-in state.
     */
    fun loadFrom(state: WizardTriggerState) {
        examples = state.examples.toMutableList()
        tokens = state.tokens.toMutableList()
        actions = state.actions.toMutableList()
        conditions = state.conditions.toMutableList()
        conditionLogic = state.conditionLogic
        name = state.name
        oneShot = state.oneShot
    }
}
