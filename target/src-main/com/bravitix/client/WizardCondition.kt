package com.bravitix.client

import org.json.JSONObject

/**
 * Optional gating condition for a wizard trigger.  The conditions are
 * combined with AND or OR (per the trigger's condition logic) at
 * trigger-fire time to decide whether the actions run.
 *
 * Params by type:
 *  - VAR_EQUALS    : name, value        → `@NAME == VALUE`
 *  - VAR_GREATER   : name, value        → `@NAME > VALUE`
 *  - VAR_LESS      : name, value        → `@NAME < VALUE`
 */
data class WizardCondition(
    val type: String,
    val params: Map<String, String> = emptyMap()
) {
    /**
     * Params are written as a nested object, which `fromJson` reads back key by key.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        put("params", JSONObject(params))
    }

    companion object {
        fun fromJson(json: JSONObject): WizardCondition {
            // A missing params object yields an empty map, and a missing type yields "".
            val paramsJson = json.optJSONObject("params") ?: JSONObject()
            val params = mutableMapOf<String, String>()
            // `optString` turns non-string JSON values into their string form.
            for (k in paramsJson.keys()) params[k] = paramsJson.optString(k, "")
            return WizardCondition(
                type = json.optString("type", ""),
                params = params
            )
        }
    }
}
