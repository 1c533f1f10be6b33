package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * User-made palettes. A spec holds a background, accent and prompt hue +
 * saturation, and every palette colour is derived from those.
 *
 * Three global sliders adjust the whole palette:
 *   - Vibrance: scales every saturation (clamped to 0..1).
 *   - Brightness: scales the lightness of the background ramp.
 *   - Glow: sets the value of the accent, secondary and prompt colours.
 */
object CustomThemeStore {

    data class Spec(
        val name: String,
        val bgHue: Float,      // 0..360
        val bgSat: Float,      // 0..1
        val accentHue: Float,
        val accentSat: Float,
        val promptHue: Float,
        val promptSat: Float,
        val brightness: Float = 1f,   // 0.5..2.0 — background lightness
        val vibrance: Float = 1f,     // 0.0..1.5 — scales every chroma
        val glow: Float = 1f,         // 0.55..1.0 — value of accent/prompt colours
        val termBgHue: Float? = null, // null = backdrop follows the chrome
        val termBgSat: Float? = null,
    ) {
        val id: String get() = ID_PREFIX + name
    }

    data class Palette(
        val bgDeep: Int,
        val bgChrome: Int,
        val bgRaised: Int,
        val bgInput: Int,
        val accent: Int,
        val accentDim: Int,
        val secondary: Int,
        val good: Int,
        val danger: Int,
        val warning: Int,
        val textBright: Int,
        val textDim: Int,
        val textMuted: Int,
        val border: Int,
        val terminalFg: Int,
        val terminalBg: Int,
    )

    const val ID_PREFIX = "custom:"
    private const val PREF_KEY = "custom_themes_v1"

    // -- colour math ---------------------------------------------------

    /** HSV → opaque ARGB (h: degrees, wrapped into 0..360; s/v: 0..1). */
    fun hsv(h: Float, s: Float, v: Float): Int {
        // Double modulo wraps negative and oversized hues, so -30 becomes 330 and 400 becomes 40,
        // keeping i in 0..5.
        val f = ((h % 360f) + 360f) % 360f / 60f
        val i = f.toInt()
        val frac = f - i
        val p = (1f - s) * v
        val q = (1f - frac * s) * v
        val t = (1f - (1f - frac) * s) * v
        val (r, g, b) = when (i % 6) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        // Clamp, then round to nearest: 0.5 gives 128 rather than 127.
        fun ch(x: Float) = (x.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return (0xFF shl 24) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }

    // -- derivation ----------------------------------------------------

    /**
     * Expand a spec into the 16-slot palette. good/danger/warning are fixed
     * colours so status lines read the same under every palette; the other
     * slots follow the spec's hues.
     */
    fun derive(spec: Spec): Palette {
        val sat = spec.vibrance.coerceIn(0f, 1.5f)
        val b = spec.brightness.coerceIn(0.5f, 2f)
        val glow = spec.glow.coerceIn(0.55f, 1f)
        // Vibrance is applied before the clamp, so 0.8 at vibrance 1.5 gives 1.0, not 1.2.
        fun s(raw: Float) = (raw * sat).coerceIn(0f, 1f)
        // Brightness scales only the fixed background lightness levels; at 2.0, bgRaised goes from
        // 0.23 to 0.46.
        fun light(v: Float) = (v * b).coerceIn(0f, 1f)

        val accent = hsv(spec.accentHue, s(spec.accentSat), glow)
        val accentDim = hsv(spec.accentHue, s(spec.accentSat), 0.45f * glow)
        // Accent hue turned 40 degrees; hsv wraps it, so 340 gives 20.
        val secondary = hsv(spec.accentHue + 40f, s(spec.accentSat), glow)

        val good = 0xFF4CD97B.toInt()
        val danger = 0xFFFF5C6C.toInt()
        val warning = 0xFFFFC857.toInt()

        val bgDeep = hsv(spec.bgHue, s(spec.bgSat) * 0.9f, light(0.06f))
        val bgChrome = hsv(spec.bgHue, s(spec.bgSat), light(0.14f))
        val bgRaised = hsv(spec.bgHue, s(spec.bgSat), light(0.23f))
        // The input field is the darkest shade of the background ramp.
        val bgInput = hsv(spec.bgHue, s(spec.bgSat) * 0.9f, light(0.045f))

        // Text colours take only the background hue, at fixed saturations and values, so
        // brightness does not change them.
        val textBright = hsv(spec.bgHue, s(0.08f), 0.95f)
        val textDim = hsv(spec.bgHue, s(0.18f), 0.62f)
        val textMuted = hsv(spec.bgHue, s(0.24f), 0.38f)
        // Keeps accentDim's RGB and replaces its alpha with 0x66, about 40% opacity.
        val border = (accentDim and 0x00FFFFFF) or 0x66000000

        val terminalFg = hsv(spec.promptHue, s(spec.promptSat), glow)
        // A custom terminal hue/sat overrides the backdrop independently of
        // the chrome (null = follow the chrome).
        val termH = spec.termBgHue ?: spec.bgHue
        val termS = s(spec.termBgSat ?: spec.bgSat)
        val terminalBg = hsv(termH, termS * 0.9f, light(0.06f))

        return Palette(
            bgDeep, bgChrome, bgRaised, bgInput,
            accent, accentDim, secondary,
            good, danger, warning,
            textBright, textDim, textMuted, border,
            terminalFg, terminalBg,
        )
    }

    // -- persistence ---------------------------------------------------

    fun toJson(spec: Spec): String = JSONObject().apply {
        put("v", 2)
        put("name", spec.name)
        put("bg", JSONObject().put("h", spec.bgHue.toDouble()).put("s", spec.bgSat.toDouble()))
        put("accent", JSONObject().put("h", spec.accentHue.toDouble()).put("s", spec.accentSat.toDouble()))
        put("prompt", JSONObject().put("h", spec.promptHue.toDouble()).put("s", spec.promptSat.toDouble()))
        // Written only when both are set; a spec with just one set reads back with both null.
        if (spec.termBgHue != null && spec.termBgSat != null) {
            put("termbg", JSONObject().put("h", spec.termBgHue.toDouble()).put("s", spec.termBgSat.toDouble()))
        }
        put("brightness", spec.brightness.toDouble())
        put("vibrance", spec.vibrance.toDouble())
        put("glow", spec.glow.toDouble())
    }.toString(2)

    /**
     * A missing bg, accent or prompt object, or a missing or non-numeric h or s, even inside
     * termbg, makes the whole result null. Hues are not clamped because hsv wraps them.
     */
    fun fromJson(raw: String): Spec? = runCatching {
        val o = JSONObject(raw)
        val name = o.optString("name").trim()
        if (name.isEmpty()) return null
        val bg = o.getJSONObject("bg")
        val accent = o.getJSONObject("accent")
        val prompt = o.getJSONObject("prompt")
        val termbg = o.optJSONObject("termbg")
        Spec(
            name = name.take(40),
            bgHue = bg.getDouble("h").toFloat(),
            bgSat = bg.getDouble("s").toFloat().coerceIn(0f, 1f),
            accentHue = accent.getDouble("h").toFloat(),
            accentSat = accent.getDouble("s").toFloat().coerceIn(0f, 1f),
            promptHue = prompt.getDouble("h").toFloat(),
            promptSat = prompt.getDouble("s").toFloat().coerceIn(0f, 1f),
            // Missing → 1; out-of-range values are clamped, same as the
            // saturations above.
            brightness = o.optDouble("brightness", 1.0).toFloat().coerceIn(0.5f, 2f),
            vibrance = o.optDouble("vibrance", 1.0).toFloat().coerceIn(0f, 1.5f),
            glow = o.optDouble("glow", 1.0).toFloat().coerceIn(0.55f, 1f),
            termBgHue = termbg?.getDouble("h")?.toFloat(),
            termBgSat = termbg?.getDouble("s")?.toFloat()?.coerceIn(0f, 1f),
        )
    }.getOrNull()

    fun loadAll(): List<Spec> {
        val raw = Prefs.get().getString(PREF_KEY, "") ?: ""
        if (raw.isBlank()) return emptyList()
        // Entries that fromJson rejects are dropped, but an array element that is not an object,
        // or unparseable text, gives an empty list.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { fromJson(arr.getJSONObject(it).toString()) }
        }.getOrDefault(emptyList())
    }

    fun find(name: String): Spec? = loadAll().firstOrNull { it.name == name }

    fun save(spec: Spec) {
        // Names are the key: a spec with the same exact name is replaced and moved to the end.
        val updated = loadAll().filterNot { it.name == spec.name } + spec
        persist(updated)
    }

    fun delete(name: String) = persist(loadAll().filterNot { it.name == name })

    private fun persist(specs: List<Spec>) {
        val arr = JSONArray()
        // Re-parsed so each entry is stored as a nested object, not as a quoted string.
        specs.forEach { arr.put(JSONObject(toJson(it))) }
        Prefs.get().putString(PREF_KEY, arr.toString())
    }
}
