package com.bravitix.client

import org.json.JSONObject

/**
 * A single side effect a wizard fires, identified by `type`.
 */
data class WizardAction(
    val type: String,
    /** String-valued params. JSON numbers/bools are coerced to their
     *  textual representation on import. */
    val params: Map<String, String> = emptyMap(),
) {
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("type", type)
        // Params are always strings, so toJson and fromJson round-trip them unchanged.
        o.put("params", JSONObject(params))
        return o
    }
    companion object {
        /**
         * A missing params object gives an empty map, and a missing type gives "". LinkedHashMap
         * keeps the JSON key iteration order.
         */
        fun fromJson(json: JSONObject): WizardAction {
            val pObj = json.optJSONObject("params") ?: JSONObject()
            val keys = pObj.keys()
            val m = LinkedHashMap<String, String>()
            for (k in keys.asSequence()) m[k] = pObj.optString(k, "")
            return WizardAction(json.optString("type", ""), m)
        }
    }
}
