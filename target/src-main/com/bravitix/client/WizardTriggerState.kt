package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * The complete resumable state of a wizard-authored trigger.
 *
 * [examples] are the raw game lines the user entered.
 *
 * [conditions] / [conditionLogic] hold optional condition rows and
 * the any/all combinator.
 *
 * [name] / [oneShot] hold the trigger's name and whether it fires only once.
 */
data class WizardTriggerState(
    val version: Int = SCHEMA_VERSION,
    val examples: List<String>,
    val tokens: List<WizardPatternToken>,
    val actions: List<WizardAction>,
    val conditions: List<WizardCondition> = emptyList(),
    val conditionLogic: String = "all",
    val name: String = "",
    val oneShot: Boolean = false
) {
    companion object {
        const val SCHEMA_VERSION = 1

        /**
         * Missing arrays read as empty and missing scalars take the constructor defaults, so
         * partial JSON still loads.
         */
        fun fromJson(json: JSONObject): WizardTriggerState {
            val examplesArr = json.optJSONArray("examples") ?: JSONArray()
            val examples = (0 until examplesArr.length()).map { examplesArr.getString(it) }

            val tokensArr = json.optJSONArray("tokens") ?: JSONArray()
            val tokens = (0 until tokensArr.length()).map {
                // getJSONObject throws when an element isn't an object, which fails the whole
                // state. WizardStateStore.loadAll then skips just this entry.
                WizardPatternToken.fromJson(tokensArr.getJSONObject(it))
            }

            val actionsArr = json.optJSONArray("actions") ?: JSONArray()
            val actions = (0 until actionsArr.length()).map {
                WizardAction.fromJson(actionsArr.getJSONObject(it))
            }

            val conditionsArr = json.optJSONArray("conditions") ?: JSONArray()
            val conditions = (0 until conditionsArr.length()).map {
                WizardCondition.fromJson(conditionsArr.getJSONObject(it))
            }

            return WizardTriggerState(
                version = json.optInt("version", 1),
                examples = examples,
                tokens = tokens,
                actions = actions,
                conditions = conditions,
                conditionLogic = json.optString("conditionLogic", "all"),
                name = json.optString("name", ""),
                oneShot = json.optBoolean("oneShot", false)
            )
        }
    }

    fun toJson(): JSONObject {
        val examplesArr = JSONArray()
        examples.forEach { examplesArr.put(it) }

        val tokensArr = JSONArray()
        tokens.forEach { tokensArr.put(it.toJson()) }

        val actionsArr = JSONArray()
        actions.forEach { actionsArr.put(it.toJson()) }

        val conditionsArr = JSONArray()
        conditions.forEach { conditionsArr.put(it.toJson()) }

        // Every field that fromJson reads is written, even empty lists and default values, so a
        // saved state reloads with the same fields.
        return JSONObject().apply {
            put("version", version)
            put("examples", examplesArr)
            put("tokens", tokensArr)
            put("actions", actionsArr)
            put("conditions", conditionsArr)
            put("conditionLogic", conditionLogic)
            put("name", name)
            put("oneShot", oneShot)
        }
    }
}
