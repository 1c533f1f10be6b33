package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/** Which GMCP packets the visual page may send: a dotted package name and small structured data. */
object StructuredGmcpPolicy {
    private val NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    const val MAX_NAME = 64
    const val MAX_DATA = 4096

    fun valid(name: String, data: Any?): Boolean {
        if (name.length > MAX_NAME || !NAME.matches(name)) return false
        val text = when (data) {
            null, JSONObject.NULL -> return true
            is JSONObject, is JSONArray -> data.toString()
            else -> return false
        }
        return text.length <= MAX_DATA
    }
}
