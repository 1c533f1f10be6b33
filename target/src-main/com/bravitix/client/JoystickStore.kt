package com.bravitix.client

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores per-profile left and right joystick configurations.
 * Each joystick has 8 points (positions 1-8).
 */
object JoystickStore {
    /**
     * This file differs from the "bravitix_prefs" file that JoystickSizeStore uses.
     */
    private const val PREFS = "ck_prefs"

    private fun leftKey(charName: String, host: String, port: Int): String =
        "joystick_left_${charName}_${host}_${port}"

    private fun rightKey(charName: String, host: String, port: Int): String =
        "joystick_right_${charName}_${host}_${port}"

    /**
     * The default host and port must stay equal in loadPair, savePair and deletePair, or calls
     * that omit them will address different keys.
     */
    fun loadPair(ctx: Context, charName: String, host: String = "game.example", port: Int = 8500): JoystickPair {
        val left = loadConfig(ctx, leftKey(charName, host, port))
        val right = loadConfig(ctx, rightKey(charName, host, port))
        return JoystickPair(left, right)
    }

    fun savePair(ctx: Context, charName: String, host: String = "game.example", port: Int = 8500, pair: JoystickPair) {
        saveConfig(ctx, leftKey(charName, host, port), pair.left)
        saveConfig(ctx, rightKey(charName, host, port), pair.right)
    }

    private fun loadConfig(ctx: Context, key: String): JoystickConfig {
        val jsonStr = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key, null) ?: return JoystickConfig()

        return try {
            val json = JSONObject(jsonStr)
            val enabled = json.optBoolean("enabled", false)
            // A missing "points" array gives an empty list, which is then padded to 8 default
            // points.
            val pointsArray = json.optJSONArray("points") ?: JSONArray()
            
            val points = mutableListOf<JoystickPoint>()
            for (i in 0 until pointsArray.length()) {
                // getJSONObject throws if an element is not an object, and the catch then discards
                // the whole config.
                val pointObj = pointsArray.getJSONObject(i)
                points.add(
                    JoystickPoint(
                        position = pointObj.optInt("position", i + 1),
                        name = pointObj.optString("name", ""),
                        command = pointObj.optString("command", "")
                    )
                )
            }

            // Ensure we have exactly 8 points
            while (points.size < 8) {
                // Padding continues the numbering, e.g. 3 stored points get default points 4
                // through 8 added.
                points.add(JoystickPoint(position = points.size + 1))
            }

            // take(8) drops stored points beyond the eighth, so a load always yields exactly 8
            // points.
            JoystickConfig(
                enabled = enabled,
                points = points.take(8)
            )
        } catch (e: Exception) {
            // Any parse failure returns the default config and ignores all stored points.
            JoystickConfig()
        }
    }

    private fun saveConfig(ctx: Context, key: String, config: JoystickConfig) {
        val pointsArray = JSONArray()
        // Every point is written as is. The limit of 8 is applied only on load.
        for (point in config.points) {
            pointsArray.put(JSONObject().apply {
                put("position", point.position)
                put("name", point.name)
                put("command", point.command)
            })
        }

        val json = JSONObject().apply {
            put("enabled", config.enabled)
            put("points", pointsArray)
        }

        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key, json.toString())
            .apply()
    }

    /**
     * Deletes both left and right joystick configs for a profile
     */
    fun deletePair(ctx: Context, charName: String, host: String = "game.example", port: Int = 8500) {
        // Both keys are removed in one editor, so a single apply() clears both sides together.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(leftKey(charName, host, port))
            .remove(rightKey(charName, host, port))
            .apply()
    }
}
