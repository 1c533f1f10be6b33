package com.bravitix.client

import org.json.JSONObject

/**
 * Validation for locally hosted Canvas Casino messages: allowed game commands, request ids and
 * UI requests.
 */
object CasinoRuntimePolicy {
    /**
     * Used with matches(), so the whole string must be one listed lowercase command with single
     * spaces. Trailing text such as "pull 3 x" fails.
     */
    private val command = Regex(
        "(?:pull (?:max|[1-5])|roulette (?:black|set1|7|17|29|00)|" +
            "blackjack (?:join|bet|hit|stand|double|split)|" +
            "cwar (?:join|bet|surrender|battle|tie)|" +
            "choldem (?:join|ante|call|fold)|" +
            "baccarat (?:join|banker|player|tie|ppair|bpair)|" +
            "vpoker (?:deal (?:max|[1-5])|hold [1-5]|draw)|" +
            "craps (?:join|pass|dp|field|roll|odds [1-5]))"
    )
    /**
     * 1 to 100 characters from letters, digits, and _ . : -. An empty id fails.
     */
    private val requestId = Regex("[A-Za-z0-9_.:-]{1,100}")
    private val methods = setOf("state", "select", "end", "start", "stop", "configure", "ackReport")

    fun allowedCommand(value: String): Boolean = command.matches(value)

    fun allowedRequestId(value: String): Boolean = requestId.matches(value)

    /**
     * Every check must pass. "args", if present, must be a JSON array, and the whole message must
     * serialize to at most 8192 characters.
     */
    fun validUiRequest(value: JSONObject, profile: String, owner: String): Boolean =
        value.optString("profile") == profile && value.optString("owner") == owner &&
            value.optString("method") in methods &&
            allowedRequestId(value.optString("request")) && (!value.has("args") || value.optJSONArray("args") != null) &&
            value.toString().length <= 8192
}
