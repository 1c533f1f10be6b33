package com.bravitix.client

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A scrollable picker of common trigger templates. Each recipe declares
 * a list of "fields" (placeholders) the user fills in via simple
 * prompts; the result is a fully-formed Trigger added to the engine.
 */
data class TriggerRecipe(
    val name: String,
    val description: String,
    /** Trigger name template — uses {fieldId} placeholders. */
    val triggerNameTemplate: String,
    /** Pattern template — `{fieldId}` substitutions. */
    val patternTemplate: String,
    /** Body template — `{fieldId}` substitutions. */
    val bodyTemplate: String,
    val fields: List<RecipeField>,
    val isRegex: Boolean = true,
    val caseSensitive: Boolean = false
)

data class RecipeField(
    val id: String,
    val label: String,
    val hint: String,
    /** Initial value of the field. */
    val default: String = "",
    /** Whether the field expects multi-line input (bodies). */
    val multiline: Boolean = false
)

object TriggerRecipes {

    /**
     * List order is the order shown in the picker. Braces that do not match a field id stay
     * literal, such as the #if expression and {flee} in the auto-flee body.
     */
    val ALL: List<TriggerRecipe> = listOf(
        TriggerRecipe(
            name = "Auto-attack mob on arrival",
            description = "When the named mob walks into the room, attack it.",
            triggerNameTemplate = "Auto-attack {mob}",
            patternTemplate = "\\b{mob}\\b arrives\\.",
            bodyTemplate = "kill {mob}",
            fields = listOf(
                RecipeField("mob", "Mob name", "warrior", "warrior")
            )
        ),
        TriggerRecipe(
            name = "Greet a player on enter",
            description = "When the named player enters your room, say hi.",
            triggerNameTemplate = "Greet {player}",
            patternTemplate = "^{player} has arrived\\.",
            bodyTemplate = "say {greeting}, {player}!",
            fields = listOf(
                RecipeField("player", "Player name", "Talmer", "Talmer"),
                RecipeField("greeting", "Greeting", "Welcome back", "Welcome back")
            )
        ),
        TriggerRecipe(
            name = "Auto-reply when someone tells you",
            description = "When a specific player whispers, auto-reply.",
            triggerNameTemplate = "Auto-reply to {player}",
            patternTemplate = "^{player} tells you,",
            bodyTemplate = "tell {player} {reply}",
            fields = listOf(
                RecipeField("player", "Player name", "Talmer", "Talmer"),
                RecipeField("reply", "What to say back", "afk, brb", "afk, brb", multiline = true)
            )
        ),
        TriggerRecipe(
            name = "Loot corpse on kill",
            description = "When something dies, grab everything from its corpse.",
            triggerNameTemplate = "Auto-loot",
            patternTemplate = "is DEAD!!",
            bodyTemplate = "get all corpse\nsac corpse",
            fields = emptyList()
        ),
        TriggerRecipe(
            name = "Auto-flee at low HP",
            description = "Watches the prompt; flees if PL drops below your threshold.",
            triggerNameTemplate = "Auto-flee under {threshold}%",
            patternTemplate = "\\[Pl: [0-9,]+\\s*\\|.*?Fatigue:",
            bodyTemplate = "#if {@msdp.POWERLEVEL * 100 / @msdp.POWERLEVEL_MAX < {threshold}} {flee}",
            fields = listOf(
                RecipeField("threshold", "Flee below this PL %", "20", "20")
            )
        ),
        TriggerRecipe(
            name = "Auto-eat when hungry",
            description = "When the server warns you're hungry, eat from inventory.",
            triggerNameTemplate = "Auto-eat",
            patternTemplate = "You are hungry\\.",
            bodyTemplate = "eat {food}",
            fields = listOf(
                RecipeField("food", "Food item to eat", "bread", "bread")
            )
        ),
        TriggerRecipe(
            name = "Auto-drink when thirsty",
            description = "When the server warns you're thirsty, drink from inventory.",
            triggerNameTemplate = "Auto-drink",
            patternTemplate = "You are thirsty\\.",
            bodyTemplate = "drink {drink}",
            fields = listOf(
                RecipeField("drink", "Drink container", "flask", "flask")
            )
        ),
        TriggerRecipe(
            name = "Capture last tell sender",
            description = "Saves the name of whoever last whispered into @last_tell.",
            triggerNameTemplate = "Track last tell",
            patternTemplate = "^([A-Za-z]+) tells you,",
            bodyTemplate = "#var last_tell %1",
            fields = emptyList()
        ),
        TriggerRecipe(
            name = "Combo break notification",
            description = "Pops a #note when a combo gets broken in combat.",
            triggerNameTemplate = "Combo break ping",
            patternTemplate = "[Cc]ombo (?:broken|break)",
            bodyTemplate = "#note ⚠ Combo broken!",
            fields = emptyList()
        ),
        TriggerRecipe(
            name = "Custom (blank)",
            description = "Start from scratch — empty pattern and body.",
            triggerNameTemplate = "{name}",
            patternTemplate = "{pattern}",
            bodyTemplate = "{body}",
            fields = listOf(
                RecipeField("name", "Trigger name", "My trigger", "My trigger"),
                RecipeField("pattern", "Pattern", "^You are hungry"),
                RecipeField("body", "Commands", "eat bread", multiline = true)
            )
        )
    )

    /**
     * Substitute {fieldId} placeholders. Unknown placeholders are left
     * literal.
     */
    fun expand(template: String, values: Map<String, String>): String {
        // Replaces keys one at a time in map order, so a value that itself contains "{otherId}"
        // can be expanded by a later key. For example, "kill {mob}" with mob=orc gives "kill orc".
        var out = template
        for ((k, v) in values) {
            // Values are inserted as typed, with no regex escaping, so characters like '.' or '('
            // in a field value act as regex syntax in the pattern.
            out = out.replace("{$k}", v)
        }
        return out
    }

    /**
     * Show the recipe picker dialog. On selection, open the field editor
     * for that recipe.
     */
    fun show(activity: GameActivity, eng: ScriptEngine, onSaved: () -> Unit) {
        val pad = dp(activity, 12)
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val scroll = android.widget.ScrollView(activity).apply { isFillViewport = true; addView(col) }
        // The dialog is created before the rows so each row's click listener can dismiss it.
        val dlg = AlertDialog.Builder(activity)
            .setTitle("Pick a recipe")
            .setView(scroll)
            .setNegativeButton("Cancel", null)
            .create()
        for (recipe in ALL) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val ph = dp(activity, 12)
                val pv = dp(activity, 10)
                setPadding(ph, pv, ph, pv)
                background = makeRowBackground(activity)
                isClickable = true
                isFocusable = true
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(activity, 8) }
            }
            row.addView(TextView(activity).apply {
                text = recipe.name
                textSize = 14f
                setTextColor(Th.accent)
            })
            row.addView(TextView(activity).apply {
                text = recipe.description
                textSize = 12f
                setTextColor(Th.textDim)
            })
            // Closes the picker first so only the field editor stays on screen.
            row.setOnClickListener {
                dlg.dismiss()
                showFieldEditor(activity, eng, recipe, onSaved)
            }
            col.addView(row)
        }
        dlg.show()
    }

    private fun showFieldEditor(
        act: GameActivity,
        eng: ScriptEngine,
        recipe: TriggerRecipe,
        onSaved: () -> Unit
    ) {
        // Seeded with every field's default. The field dialogs change this map and Save reads it,
        // so it holds the single current value per id. If two fields share an id, the later
        // default wins.
        val values = recipe.fields.associate { it.id to it.default }.toMutableMap()
        val pad = dp(act, 12)
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // Description header
        col.addView(TextView(act).apply {
            text = recipe.description
            textSize = 12f
            setTextColor(Th.textDim)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(act, 8) }
        })
        // One row per field
        val fieldViews = mutableMapOf<String, Button>()
        for (f in recipe.fields) {
            val btn = Button(act).apply {
                // values already holds every field id, so the default fallback only matters if the
                // map lacks that id.
                text = renderFieldLabel(f, values[f.id] ?: f.default)
                isAllCaps = false
                setTextColor(Th.accent)
                backgroundTintList = ColorStateList.valueOf(Th.bgRaised)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(act, 6) }
            }
            // This listener does not refresh the preview because the preview view does not exist
            // yet. The loop after the dialog is shown replaces it.
            btn.setOnClickListener {
                showFieldDialog(act, f, values[f.id] ?: f.default) { newVal ->
                    values[f.id] = newVal
                    btn.text = renderFieldLabel(f, newVal)
                }
            }
            fieldViews[f.id] = btn
            col.addView(btn)
        }
        // Live preview of the resulting trigger
        col.addView(TextView(act).apply {
            text = "Preview:"
            textSize = 11f
            setTextColor(Th.textDim)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(act, 8) }
        })
        val preview = TextView(act).apply {
            textSize = 11f
            typeface = android.graphics.Typeface.MONOSPACE
            setTextColor(Th.textBright)
            val ph = dp(act, 8)
            val pv = dp(act, 6)
            setPadding(ph, pv, ph, pv)
            background = makeRowBackground(act)
        }
        col.addView(preview)
        refreshPreview(recipe, values, preview)

        AlertDialog.Builder(act)
            .setTitle(recipe.name)
            .setView(ScrollView(act).apply { isFillViewport = true; addView(col) })
            .setPositiveButton("Save Trigger") { _, _ ->
                val name = expand(recipe.triggerNameTemplate, values).ifEmpty { recipe.name }
                val pattern = expand(recipe.patternTemplate, values).trim()
                val body = expand(recipe.bodyTemplate, values).trim()
                // An empty pattern after trimming adds nothing. The click handler returns before
                // adding the trigger or saving.
                if (pattern.isEmpty()) {
                    android.widget.Toast.makeText(act,
                        "Pattern can't be empty — fill in the fields above.",
                        android.widget.Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // New triggers always start enabled, and their case and regex flags come from the
                // recipe, not from the user.
                eng.data.triggers.add(
                    Trigger(name = name, pattern = pattern, commands = body,
                        enabled = true, caseSensitive = recipe.caseSensitive, isRegex = recipe.isRegex)
                )
                // Written to storage only when a session is active. Otherwise the trigger lives
                // only in eng.data.
                SessionManager.getActiveSession()?.let {
                    ScriptStore.save(it.charName, eng.data, it.persistenceKeySuffix())
                }
                android.widget.Toast.makeText(act, "Trigger saved",
                    android.widget.Toast.LENGTH_SHORT).show()
                // Runs only after the trigger has been added and, if possible, persisted.
                onSaved()
            }
            .setNegativeButton("Cancel", null)
            .show()

        // Re-wire field-edit handlers so they also refresh the preview.
        for ((id, btn) in fieldViews) {
            // Each id in fieldViews came from recipe.fields, so first() always finds a match here.
            val f = recipe.fields.first { it.id == id }
            // Replaces the earlier listener so edits also update the preview, which exists by this
            // point.
            btn.setOnClickListener {
                showFieldDialog(act, f, values[f.id] ?: f.default) { newVal ->
                    values[f.id] = newVal
                    btn.text = renderFieldLabel(f, newVal)
                    refreshPreview(recipe, values, preview)
                }
            }
        }
    }

    private fun refreshPreview(recipe: TriggerRecipe, values: Map<String, String>, preview: TextView) {
        // "(empty)" is for display only. Save checks the real expanded text.
        val pattern = expand(recipe.patternTemplate, values).ifEmpty { "(empty)" }
        val body = expand(recipe.bodyTemplate, values).ifEmpty { "(empty)" }
        preview.text = "Pattern: $pattern\n\n$body"
    }

    /**
     * Used for both single-line and multi-line fields. Only the multi-line flag changes the input
     * type, minimum height and top-start alignment.
     */
    private fun showFieldDialog(ctx: Context, field: RecipeField, current: String, onSet: (String) -> Unit) {
        val editText = EditText(ctx).apply {
            setText(current)
            hint = field.hint
            inputType = if (field.multiline)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            else
                InputType.TYPE_CLASS_TEXT
            if (field.multiline) {
                minLines = 3
                gravity = Gravity.TOP or Gravity.START
            }
        }
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val ph = dp(ctx, 16)
            setPadding(ph, ph, ph, 0)
            addView(editText)
        }
        AlertDialog.Builder(ctx)
            .setTitle(field.label)
            .setView(wrap)
            .setPositiveButton("OK") { _, _ -> onSet(editText.text.toString().trim()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun renderFieldLabel(f: RecipeField, value: String): String {
        // Only the button label is shortened. For example, a 50-character value shows its first 40
        // characters plus "…", while the full value stays in the map.
        val short = if (value.length > 40) value.take(40) + "…" else value
        return "${f.label}: $short"
    }

    /**
     * Truncates toward zero. For example, 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()

    private fun makeRowBackground(ctx: Context): android.graphics.drawable.Drawable {
        val d = android.graphics.drawable.GradientDrawable()
        d.setColor(Th.bgRaised)
        // Corner radius of 6 dp, converted to pixels.
        d.cornerRadius = ctx.resources.displayMetrics.density * 6f
        return d
    }
}
