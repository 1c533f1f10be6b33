package com.bravitix.client

import android.content.Context
import org.json.JSONObject

/**
 * Stores per-profile left and right joystick settings:
 * size, position offset, opacity, orb style, style and font size.
 * Each profile can have different values for the left and right joystick.
 */
object JoystickSizeStore {
    /**
     * This preferences file is separate from the "ck_prefs" file that JoystickStore uses, so the
     * keys here and there can never overwrite each other.
     */
    private const val PREFS = "bravitix_prefs"

    /**
     * Keys join side, character, host and port, e.g. "hero", "h", 4000 gives
     * "joystick_size_left_hero_h_4000", so each profile and side has its own value.
     */
    private fun leftKey(charName: String, host: String, port: Int): String =
        "joystick_size_left_${charName}_${host}_${port}"

    private fun rightKey(charName: String, host: String, port: Int): String =
        "joystick_size_right_${charName}_${host}_${port}"

    /**
     * Loads the joystick size for a specific profile and side.
     * Returns 1.0 by default.
     */
    fun loadSize(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): Float {
        // A side that was never saved gets 1.0, and no range check is made on a stored value.
        val key = if (isLeft) leftKey(charName, host, port) else rightKey(charName, host, port)
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getFloat(key, 1f)
    }

    /**
     * Saves the joystick size for a specific profile and side.
     */
    fun saveSize(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, size: Float) {
        val key = if (isLeft) leftKey(charName, host, port) else rightKey(charName, host, port)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after this save already sees the new size.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putFloat(key, size)
            .apply()
    }

    // Position storage for moveable joysticks
    data class JoystickPosition(val offsetX: Float = 0f, val offsetY: Float = 0f)

    private fun positionLeftKey(charName: String, host: String, port: Int): String =
        "joystick_position_left_${charName}_${host}_${port}"

    private fun positionRightKey(charName: String, host: String, port: Int): String =
        "joystick_position_right_${charName}_${host}_${port}"

    /**
     * Loads the joystick position offset for a specific profile and side.
     * Returns (0, 0) by default (no offset from original position).
     */
    fun loadPosition(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): JoystickPosition {
        val key = if (isLeft) positionLeftKey(charName, host, port) else positionRightKey(charName, host, port)
        // A missing key returns the zero offset without trying to parse anything.
        val jsonStr = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key, null) ?: return JoystickPosition()
        // Malformed JSON falls back to (0, 0) instead of throwing, and a single missing field
        // defaults to 0 on its own.
        return try {
            val json = JSONObject(jsonStr)
            JoystickPosition(
                json.optDouble("offsetX", 0.0).toFloat(),
                json.optDouble("offsetY", 0.0).toFloat()
            )
        } catch (e: Exception) {
            JoystickPosition()
        }
    }

    /**
     * Saves the joystick position offset for a specific profile and side.
     */
    fun savePosition(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, position: JoystickPosition) {
        val key = if (isLeft) positionLeftKey(charName, host, port) else positionRightKey(charName, host, port)
        // Offsets are stored as a JSON object. Float-to-Double widening is exact, so toFloat() on
        // load gives back the saved value.
        val json = JSONObject().apply {
            put("offsetX", position.offsetX.toDouble())
            put("offsetY", position.offsetY.toDouble())
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key, json.toString())
            .apply()
    }

    // Opacity storage (default 0.3)
    private fun opacityLeftKey(charName: String, host: String, port: Int) =
        "joystick_opacity_left_${charName}_${host}_${port}"
    private fun opacityRightKey(charName: String, host: String, port: Int) =
        "joystick_opacity_right_${charName}_${host}_${port}"

    /**
     * Any stored value is returned as is. 0.3 applies only when this side has never been saved.
     */
    fun loadOpacity(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): Float {
        val key = if (isLeft) opacityLeftKey(charName, host, port) else opacityRightKey(charName, host, port)
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(key, 0.3f)
    }

    fun saveOpacity(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, opacity: Float) {
        val key = if (isLeft) opacityLeftKey(charName, host, port) else opacityRightKey(charName, host, port)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat(key, opacity).apply()
    }

    // Orb style storage (default false)
    private fun orbStyleLeftKey(charName: String, host: String, port: Int) =
        "joystick_orb_style_left_${charName}_${host}_${port}"
    private fun orbStyleRightKey(charName: String, host: String, port: Int) =
        "joystick_orb_style_right_${charName}_${host}_${port}"

    fun loadOrbStyle(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): Boolean {
        val key = if (isLeft) orbStyleLeftKey(charName, host, port) else orbStyleRightKey(charName, host, port)
        // The orb style is off until it is saved for this side.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false)
    }

    fun saveOrbStyle(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, enabled: Boolean) {
        val key = if (isLeft) orbStyleLeftKey(charName, host, port) else orbStyleRightKey(charName, host, port)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, enabled).apply()
    }

    // Style preference storage (JoystickStyle enum value)
    private fun styleLeftKey(charName: String, host: String, port: Int) =
        "joystick_style_left_${charName}_${host}_${port}"
    private fun styleRightKey(charName: String, host: String, port: Int) =
        "joystick_style_right_${charName}_${host}_${port}"

    /**
     * Loads the joystick style preference for a specific profile and side.
     * Returns CLASSIC by default or when the stored value is unknown.
     */
    fun loadStyle(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): JoystickStyle {
        val key = if (isLeft) styleLeftKey(charName, host, port) else styleRightKey(charName, host, port)
        // A non-null default is passed, so the elvis only satisfies the nullable return type of
        // getString.
        val styleName = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key, JoystickStyle.CLASSIC.name) ?: JoystickStyle.CLASSIC.name
        // valueOf throws for a name that is not a constant of the enum, and such a stored value
        // reads back as CLASSIC.
        return try {
            JoystickStyle.valueOf(styleName)
        } catch (e: Exception) {
            JoystickStyle.CLASSIC
        }
    }

    /**
     * Saves the joystick style preference for a specific profile and side.
     */
    fun saveStyle(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, style: JoystickStyle) {
        // The style is stored by constant name. Reordering the enum keeps saved values, but
        // renaming a constant makes old values load as CLASSIC.
        val key = if (isLeft) styleLeftKey(charName, host, port) else styleRightKey(charName, host, port)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key, style.name)
            .apply()
    }

    // Font size storage (default 26)
    private fun fontSizeLeftKey(charName: String, host: String, port: Int) =
        "joystick_font_size_left_${charName}_${host}_${port}"
    private fun fontSizeRightKey(charName: String, host: String, port: Int) =
        "joystick_font_size_right_${charName}_${host}_${port}"

    /**
     * Loads the joystick text font size for a specific profile and side.
     * Returns 26 by default.
     */
    fun loadFontSize(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean): Float {
        val key = if (isLeft) fontSizeLeftKey(charName, host, port) else fontSizeRightKey(charName, host, port)
        // A side with no stored font size gets 26.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(key, 26f)
    }

    /**
     * Saves the joystick text font size for a specific profile and side.
     */
    fun saveFontSize(ctx: Context, charName: String, host: String, port: Int, isLeft: Boolean, fontSize: Float) {
        val key = if (isLeft) fontSizeLeftKey(charName, host, port) else fontSizeRightKey(charName, host, port)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat(key, fontSize).apply()
    }

    /**
     * Enum representing the available joystick style options.
     */
    enum class JoystickStyle {
        /**
         * The constant names are persisted by saveStyle, so they act as stored keys.
         */
        MINIMALIST,
        GLOSSY_ORB,
        RADAR,
        WARP_GATE,
        CLASSIC
    }
}
