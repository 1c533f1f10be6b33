/*
 * A tabbed settings dialog built entirely in code. show() creates the tab strip and one scrolling
 * page, and select() rebuilds that page from the session, Prefs and the theme and joystick stores
 * on every tab switch, so a page always shows what was last written. Most controls write their
 * value back as soon as they change (a session field followed by saveSettings(), a Prefs key or a
 * store), so nothing waits for a confirm button. Two flags, leftJoystick and themeForCharacter,
 * outlive those rebuilds, and the LinearLayout builder extensions tag and add each control. After
 * each joystick save, the companion's applyJoysticks pushes the stored settings into both wheels
 * on the game screen.
 */
package com.bravitix.client

import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.doOnLayout

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * The game screen's settings (its settings button), for the active session: features and gameplay
 * (tab_features), channel popups and notifications (tab_popup), themes (tab_profile) and the two
 * joysticks (tab_joystick). Every change is saved and applied at once.
 */
class SettingsDialog(private val activity: GameActivity, private val session: GameSession) {
    /**
     * The one container whose content select() swaps out; show() puts it inside a ScrollView so
     * long pages can scroll.
     */
    private val page = FrameLayout(activity)
    private val tabs = LinearLayout(activity)
    private val prefs = Prefs.get()
    /**
     * Which wheel the joystick tab edits; select() only rebuilds views, so this choice survives
     * tab switches for the life of this dialog object.
     */
    private var leftJoystick = true
    /**
     * When true, a theme pick is stored for this session's character (the session is passed to
     * AppThemeStore.setTheme); when false, null is passed so the pick applies everywhere. It is
     * never persisted.
     */
    private var themeForCharacter = true

    /**
     * Opens on the features page, which is built before the dialog shows; the Close button has no
     * listener because every change has already been applied.
     */
    fun show(): AlertDialog {
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        for ((id, label) in listOf(R.id.tab_features to "Features", R.id.tab_popup to "Popups",
                R.id.tab_profile to "Theme", R.id.tab_joystick to "Joystick")) {
            // Each tab gets an equal share of the width and keeps its tab resource id as its view
            // id, which select() later compares against.
            tabs.addView(TextView(activity).apply {
                this.id = id
                text = label
                gravity = Gravity.CENTER
                setPadding(0, dp(10), 0, dp(10))
                setOnClickListener { select(id) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(tabs)
        root.addView(ScrollView(activity).apply { addView(page) })
        val dialog = AlertDialog.Builder(activity).setView(root).setPositiveButton("Close", null).create()
        // The first page is built before show() so the dialog never opens blank.
        select(R.id.tab_features)
        dialog.show()
        return dialog
    }

    /** Shows the page of tab [id], built afresh from the stored settings. */
    private fun select(id: Int) {
        // Colours the chosen tab with the current theme, so after a theme change the re-select in
        // applyTheme recolours the tabs as well.
        for (i in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(i) as TextView
            tab.setTextColor(if (tab.id == id) Th.accent else Th.textDim)
            tab.setBackgroundColor(if (tab.id == id) Th.bgRaised else Th.bgChrome)
        }
        page.setBackgroundColor(Th.bgDeep)
        // The old page and its listeners are dropped, and the new page is read fresh from the
        // stores.
        page.removeAllViews()
        // An unknown id falls back to the features page.
        page.addView(when (id) {
            R.id.tab_popup -> popups()
            R.id.tab_profile -> themes()
            R.id.tab_joystick -> joystick()
            else -> features()
        })
    }

    // ── tab_features: features, gameplay, auto-buff, auto-wish, wait widget, diagnostics ──

    private fun features() = column().apply {
        header("Features")
        // Only the toggles that something in this app reads.
        val shown = listOf(GameFeature.DEFAULT_CHANNELS, GameFeature.DRAGONBALL_AUTO_WISH, GameFeature.FLAME_OVERLAY, GameFeature.DPS_TRACKER)
        // Each row is tagged feature_<name> and labelled with the name and description on two
        // lines; a toggle replaces enabledFeatures with a new set that has the feature added or
        // removed, then saves.
        for (f in shown) check("feature_${f.name}", "${f.displayName}\n${f.description}", session.isFeatureEnabled(f)) { on ->
            session.enabledFeatures = if (on) session.enabledFeatures + f else session.enabledFeatures - f
            session.saveSettings()
        }
        header("Gameplay")
        check("gag_prompt", "Hide the prompt line in the output", session.gagPrompt) { session.gagPrompt = it; session.saveSettings() }
        // This setting is only written to Prefs; nothing on this page reacts to it.
        check("collapse_blanks", "Collapse runs of blank lines", prefs.getBoolean("pref_collapse_blanks", false)) {
            prefs.putBoolean("pref_collapse_blanks", it)
        }
        // Defaults to on; the background service starts or stops at the moment the box is toggled.
        check("background_connection", "Keep connected in the background", prefs.getBoolean("pref_background_connection", true)) {
            prefs.putBoolean("pref_background_connection", it)
            if (it) BackgroundConnectionService.start(activity) else BackgroundConnectionService.stop(activity)
        }

        header("Auto-buff")
        // The flag is saved before the checker starts or stops, so the stored setting matches the
        // checker's state.
        check("auto_buff", "Focus buff skills that are not active", session.autoBuffEnabled) {
            session.autoBuffEnabled = it
            session.saveSettings()
            if (it) session.startAutoBuffChecker() else session.stopAutoBuffChecker()
        }
        // Copies and sorts the set while holding that set's own monitor, so the rows come from a
        // snapshot in alphabetical order.
        val skills = synchronized(session.knownBuffSkills) { session.knownBuffSkills.sorted() }
        if (skills.isEmpty()) note("No buff skills reported by the game yet.")
        // Each row is tagged buff_<skill>; a toggle edits autoBuffSkills in place and saves it.
        for (skill in skills) check("buff_$skill", skill, skill in session.autoBuffSkills) {
            if (it) session.autoBuffSkills.add(skill) else session.autoBuffSkills.remove(skill)
            session.saveSettings()
        }

        header("Dragonball auto-wish")
        addView(RadioGroup(activity).apply {
            for (w in DragonballWish.entries) addView(RadioButton(activity).apply {
                id = View.generateViewId()
                tag = "wish_${w.name}"
                text = w.displayName
                setTextColor(Th.textBright)
                isChecked = w == session.autoWishSelection
                // A tap stores and saves the wish; DISABLED stops the auto-wish checker and any
                // other wish starts it.
                setOnClickListener {
                    session.autoWishSelection = w
                    session.saveSettings()
                    if (w == DragonballWish.DISABLED) session.stopAutoWishChecker() else session.startAutoWishChecker()
                }
            })
        })

        header("Wait widget")
        // note() returns the label so the slider's listener can rewrite it; the bar runs from 0 to
        // 60 seconds.
        val waitLabel = note("Wait widget min seconds: ${WaitWidgetView.minSeconds}s")
        addView(SeekBar(activity).apply {
            tag = "wait_min_seconds"
            max = 60
            progress = WaitWidgetView.minSeconds
            setOnSeekBarChangeListener(WaitSliderListener(waitLabel))
        })

        header("Diagnostic log")
        check("diagnostics", "Record the diagnostic log", DiagnosticLogger.isEnabled()) { DiagnosticLogger.setEnabled(it) }
        addView(LinearLayout(activity).apply {
            addView(button("View log") { showLog() }.apply { tag = "diagnostic_view" })
            addView(button("Clear log") {
                DiagnosticLogger.clearLogs()
                Toast.makeText(activity, "Diagnostic log cleared", Toast.LENGTH_SHORT).show()
            })
        })
    }

    /**
     * The viewer shows the log as it was when opened. Clear empties the stored log and, like any
     * AlertDialog button, closes the viewer.
     */
    private fun showLog() {
        val text = TextView(activity).apply {
            tag = "diagnostic_text"
            text = DiagnosticLogger.getLogContents()
            typeface = Typeface.MONOSPACE
            textSize = 11f
            setTextIsSelectable(true)
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        AlertDialog.Builder(activity)
            .setTitle("Diagnostic log")
            .setView(ScrollView(activity).apply { addView(text) })
            .setPositiveButton("Close", null)
            .setNeutralButton("Clear") { _, _ -> DiagnosticLogger.clearLogs() }
            .show()
    }

    // ── tab_popup: which channels pop up and notify, popup fade ──

    private fun popups() = column().apply {
        header("Channels")
        // The union of logged channels and channels flagged for popup or notify, so a flagged
        // channel with no log yet still gets a row; the sorted set removes duplicates and orders
        // the rows by name.
        val names = (session.channelLogs.keys + session.popupChannels + session.notifChannels).toSortedSet()
        for (name in names) addView(LinearLayout(activity).apply {
            tag = "channel_$name"
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(activity).apply { text = name; setTextColor(Th.textBright) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Passing the property reference lets one loop build both boxes: flags.get() reads the
            // current set, and setChannelFlag gets the reference so it can update that particular
            // set.
            for ((boxId, label, flags) in listOf(Triple(R.id.cb_popup, "Popup", session::popupChannels),
                    Triple(R.id.cb_notif, "Notify", session::notifChannels))) addView(CheckBox(activity).apply {
                id = boxId
                text = label
                setTextColor(Th.textDim)
                isChecked = name in flags.get()
                setOnCheckedChangeListener { _, on -> session.setChannelFlag(flags, name, on) }
            })
        })
        // Popup fade runs from 1 to 30 seconds and is saved on every move.
        slider("Popup fade", 1, 30, session.popupFadeSeconds, { "${it}s" }, { session.popupFadeSeconds = it; session.saveSettings() })
    }

    // ── tab_profile: built-in and custom themes, globally or for this character ──

    private fun themes() = column().apply {
        header("Theme")
        // Only flips the in-memory flag, which the next theme pick or custom-theme save reads.
        check("theme_per_character", "Only for ${session.charName}", themeForCharacter) { themeForCharacter = it }
        val custom = CustomThemeStore.loadAll()
        // Built-in themes come first, then custom specs converted by fromSpec. Each row draws its
        // own chrome colour, four swatches and its name in that theme's text colour, so it
        // previews itself. The active theme is marked by matching Th.theme.id.
        for (t in AppThemes.ALL + custom.map { AppThemes.fromSpec(it) }) {
            addView(LinearLayout(activity).apply {
                tag = "theme_${t.id}"
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(6), dp(6), dp(6), dp(6))
                setBackgroundColor(t.bgChrome)
                for (c in listOf(t.bgDeep, t.accent, t.secondary, t.terminalFg)) {
                    addView(View(activity).apply { setBackgroundColor(c) }, LinearLayout.LayoutParams(dp(14), dp(14)).apply { marginEnd = dp(3) })
                }
                addView(TextView(activity).apply {
                    text = (if (t.id == Th.theme.id) "✓ " else "") + t.displayName
                    setTextColor(t.textBright)
                    setPadding(dp(8), 0, 0, 0)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Only rows whose id matches a stored custom spec get an Edit button.
                custom.firstOrNull { it.id == t.id }?.let { spec -> addView(button("Edit") { editCustom(spec) }) }
                setOnClickListener {
                    AppThemeStore.setTheme(t, if (themeForCharacter) session else null)
                    applyTheme()
                }
            })
        }
        addView(button("New custom theme") { editCustom(null) }.apply { tag = "theme_new" })
    }

    /**
     * The terminal is invalidated so it redraws in the new colours, and the theme tab is rebuilt
     * so the check mark, tab colours and the list of custom themes are current.
     */
    private fun applyTheme() {
        activity.findViewById<View>(R.id.tv_terminal).invalidate()
        select(R.id.tab_profile)
    }

    /** The custom theme editor: hue/saturation wheels and three sliders, previewed live. */
    private fun editCustom(old: CustomThemeStore.Spec?) {
        // A new theme starts from these hues and saturations with an empty name; the name is taken
        // from the field only when Save is pressed.
        var spec = old ?: CustomThemeStore.Spec("", bgHue = 220f, bgSat = 0.35f, accentHue = 45f, accentSat = 0.9f,
            promptHue = 45f, promptSat = 0.1f)
        // The dismiss listener reads this to decide whether the preview must be reverted.
        var saved = false
        val col = column()
        val name = EditText(activity).apply { tag = "theme_name"; hint = "Name"; setText(old?.name ?: "") }
        col.addView(name)
        val sample = TextView(activity).apply {
            text = "[Hp:100/100]> look"
            typeface = Typeface.MONOSPACE
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        col.addView(sample)
        // Rebuilds a theme from the current spec, paints the sample line, previews it app-wide
        // through AppThemeStore.preview and redraws the terminal. Every wheel calls this after a
        // change.
        val live = {
            val t = AppThemes.fromSpec(spec)
            sample.setBackgroundColor(t.terminalBg)
            sample.setTextColor(t.terminalFg)
            AppThemeStore.preview(t)
            activity.findViewById<View>(R.id.tv_terminal).invalidate()
        }
        // Each wheel's setter replaces spec with an edited copy, since the spec is never changed
        // in place, and then calls live().
        fun wheel(label: String, hue: Float, sat: Float, set: (Float, Float) -> Unit) {
            col.header(label)
            col.addView(HueSaturationWheelView(activity).apply {
                setHueSat(hue, sat)
                onChanged = { h, s -> set(h, s); live() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)))
        }
        wheel("Background", spec.bgHue, spec.bgSat) { h, s -> spec = spec.copy(bgHue = h, bgSat = s) }
        wheel("Accent", spec.accentHue, spec.accentSat) { h, s -> spec = spec.copy(accentHue = h, accentSat = s) }
        wheel("Prompt", spec.promptHue, spec.promptSat) { h, s -> spec = spec.copy(promptHue = h, promptSat = s) }
        // When the terminal background has no hue or saturation of its own, the wheel starts at
        // the general background values; moving it stores explicit ones.
        wheel("Terminal background", spec.termBgHue ?: spec.bgHue, spec.termBgSat ?: spec.bgSat) { h, s ->
            spec = spec.copy(termBgHue = h, termBgSat = s)
        }
        // A holder passed to the three sliders and filled with live only after they are built.
        val applyLive = Ref.ObjectRef<() -> Unit>()
        // Percent on the bar, fraction in the spec: brightness 1.0 shows as 100 within 50–200, and
        // moving to 150 stores 1.5.
        col.slider("Brightness", 50, 200, (spec.brightness * 100).roundToInt(), { "$it%" }, { spec = spec.copy(brightness = it / 100f) }, applyLive)
        col.slider("Vibrance", 0, 150, (spec.vibrance * 100).roundToInt(), { "$it%" }, { spec = spec.copy(vibrance = it / 100f) }, applyLive)
        col.slider("Glow", 55, 100, (spec.glow * 100).roundToInt(), { "$it%" }, { spec = spec.copy(glow = it / 100f) }, applyLive)
        applyLive.element = live
        // Shows the starting spec at once, before the user touches anything.
        live()

        val b = AlertDialog.Builder(activity)
            .setTitle(if (old == null) "New custom theme" else "Edit ${old.name}")
            .setView(ScrollView(activity).apply { addView(col) })
            .setPositiveButton("Save") { _, _ ->
                val n = name.text.toString().trim().take(40)
                if (n.isEmpty()) {
                    Toast.makeText(activity, "A custom theme needs a name", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val s = spec.copy(name = n)
                // Custom themes are deleted by name, so a rename removes the entry under the old
                // name before the new one is saved.
                if (old != null && old.name != n) CustomThemeStore.delete(old.name)
                CustomThemeStore.save(s)
                // The saved theme is applied with the same per-character or global scope as a row
                // tap.
                AppThemeStore.setTheme(AppThemes.fromSpec(s), if (themeForCharacter) session else null)
                saved = true
            }
            .setNegativeButton("Cancel", null)
        // Delete does not set saved, so on dismiss the session's stored theme is reloaded over the
        // preview.
        if (old != null) b.setNeutralButton("Delete") { _, _ -> CustomThemeStore.delete(old.name) }
        // Runs after Save, Cancel, Delete or back. Without a save, loadFor(session) replaces the
        // live preview with the stored theme; applyTheme then redraws and relists the themes so
        // added, renamed or deleted ones show up.
        b.setOnDismissListener {
            if (!saved) AppThemeStore.loadFor(session)
            applyTheme()
        }
        b.show()
    }

    // ── tab_joystick: the eight points, size, position, opacity, style and font of each wheel ──

    private fun joystick() = column().apply {
        header("Joysticks")
        // Index 0 of the selector array means the left wheel. Tapping the side already shown does
        // nothing; the other side flips leftJoystick and rebuilds this tab.
        val sides = activity.resources.getStringArray(R.array.joystick_selectors)
        addView(RadioGroup(activity).apply {
            orientation = RadioGroup.HORIZONTAL
            sides.forEachIndexed { i, label ->
                addView(RadioButton(activity).apply {
                    id = View.generateViewId()
                    tag = "joystick_side_$i"
                    text = label
                    setTextColor(Th.textBright)
                    isChecked = (i == 0) == leftJoystick
                    setOnClickListener { if ((i == 0) != leftJoystick) { leftJoystick = i == 0; select(R.id.tab_joystick) } }
                })
            }
        })
        addView(ImageView(activity).apply {
            setImageResource(R.drawable.joystick_wheel_diagram)
            contentDescription = "Point positions of the wheel"
        }, LinearLayout.LayoutParams(dp(96), dp(96)).apply { gravity = Gravity.CENTER_HORIZONTAL })

        // Copied into locals so this page's closures keep editing the wheel it was built for.
        val left = leftJoystick
        val s = session
        // This wheel's config. Each edit replaces it with a copy and calls save().
        var config = JoystickStore.loadPair(activity, s.charName, s.host, s.port).let { if (left) it.left else it.right }
        // Reloads the stored pair and replaces only this side, so the other wheel's settings are
        // written back as stored rather than from an old copy, then applies both wheels to the
        // screen.
        fun save() {
            val pair = JoystickStore.loadPair(activity, s.charName, s.host, s.port)
            JoystickStore.savePair(activity, s.charName, s.host, s.port, pair = if (left) pair.copy(left = config) else pair.copy(right = config))
            applyJoysticks(activity, s)
        }
        check("joystick_enabled", "Show this joystick", config.enabled) { config = config.copy(enabled = it); save() }

        val labels = activity.resources.getStringArray(R.array.joystick_points)
        // One row for each of the eight points, labelled from joystick_points; the fields are
        // tagged 1 to 8, and every keystroke rewrites that point and saves.
        for (i in 0 until 8) {
            note(labels[i])
            val point = config.points[i]
            addView(LinearLayout(activity).apply {
                addView(field("joystick_name_${i + 1}", "Label", point.name) { v ->
                    config = config.copy(points = config.points.mapIndexed { j, p -> if (j == i) p.copy(name = v) else p }); save()
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(field("joystick_command_${i + 1}", "Command", point.command) { v ->
                    config = config.copy(points = config.points.mapIndexed { j, p -> if (j == i) p.copy(command = v) else p }); save()
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
            })
        }

        // Size is shown in percent from 50 to 200 and stored as a fraction; applyJoysticks is
        // passed to the slider as its live action.
        val size = JoystickSizeStore.loadSize(activity, s.charName, s.host, s.port, left)
        slider("Size", 50, 200, (size * 100).roundToInt(), { "$it%" }, {
            JoystickSizeStore.saveSize(activity, s.charName, s.host, s.port, left, it / 100f)
        }, Ref.ObjectRef<() -> Unit>().apply { element = { applyJoysticks(activity, s) } })
        val pos = JoystickSizeStore.loadPosition(activity, s.charName, s.host, s.port, left)
        // The bar runs from 0 to 400 and is shifted by 200, so offsets from -200 to 200 fit: an
        // offset of -50 starts at progress 150. The listener classes receive the value label.
        seek("Horizontal offset", "${pos.offsetX.toInt()}", 400, pos.offsetX.toInt() + 200) { JoystickOffsetXListener(activity, s, left, it) }
        seek("Vertical offset", "${pos.offsetY.toInt()}", 400, pos.offsetY.toInt() + 200) { JoystickOffsetYListener(activity, s, left, it) }
        val opacity = (JoystickSizeStore.loadOpacity(activity, s.charName, s.host, s.port, left) * 100).roundToInt()
        // Opacity is stored as a fraction and shown as 0–100 percent.
        seek("Opacity", "$opacity%", 100, opacity) { JoystickOpacityListener(activity, s, left, it) }

        val styles = JoystickSizeStore.JoystickStyle.entries
        note("Style")
        // Enum names are lowercased with underscores turned into spaces, so GLOSSY_ORB is listed
        // as "glossy orb".
        addView(spinner(styles.map { it.name.lowercase().replace('_', ' ') },
            styles.indexOf(JoystickSizeStore.loadStyle(activity, s.charName, s.host, s.port, left)),
            StyleSelectListener(styles, activity, s, left)))
        val font = JoystickSizeStore.loadFontSize(activity, s.charName, s.host, s.port, left).toInt()
        // The stored size is added to the presets so it can always be selected: a stored 18 gives
        // [16, 18, 20, 26, 32, 40] with index 1 selected.
        val fonts = (listOf(16, 20, 26, 32, 40) + font).distinct().sorted()
        note("Font size")
        addView(spinner(fonts.map { "$it px" }, fonts.indexOf(font), FontSizeSelectListener(fonts, activity, s, left)))
    }

    // ── small builders ──

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    private fun column() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), dp(4), dp(12), dp(12))
    }

    private fun LinearLayout.header(text: String) = addView(TextView(activity).apply {
        this.text = text
        textSize = 15f
        setTextColor(Th.accent)
        setPadding(0, dp(12), 0, dp(4))
    })

    /**
     * Returns the label so a caller can rewrite it later.
     */
    private fun LinearLayout.note(text: String) = TextView(activity).apply {
        this.text = text
        textSize = 12f
        setTextColor(Th.textDim)
    }.also { addView(it) }

    /**
     * The listener is attached after isChecked is set, so building the box does not fire onChange.
     */
    private fun LinearLayout.check(tag: String, label: String, on: Boolean, onChange: (Boolean) -> Unit) = CheckBox(activity).apply {
        this.tag = tag
        text = label
        setTextColor(Th.textBright)
        isChecked = on
        setOnCheckedChangeListener { _, checked -> onChange(checked) }
    }.also { addView(it) }

    private fun button(label: String, onClick: () -> Unit) = Button(activity).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    /**
     * setText runs before the watcher is added, so filling the field does not trigger a save;
     * after that, every edit passes the whole text to onChange.
     */
    private fun field(tag: String, hint: String, value: String, onChange: (String) -> Unit) = EditText(activity).apply {
        this.tag = tag
        this.hint = hint
        setText(value)
        setTextColor(Th.textBright)
        setSingleLine()
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onChange(s.toString())
        })
    }

    /**
     * The SeekBar starts at 0, so the range is shifted: a 1–30 slider at 5 gets max 29 and
     * progress 4, and the listener is given min to shift back. By default applyLive holds a no-op.
     */
    private fun LinearLayout.slider(label: String, min: Int, max: Int, value: Int, format: (Int) -> String,
                                    onChange: (Int) -> Unit, applyLive: Ref.ObjectRef<() -> Unit> = Ref.ObjectRef<() -> Unit>().apply { element = {} }) {
        val lbl = note("$label: ${format(value)}")
        addView(SeekBar(activity).apply {
            this.max = max - min
            progress = value - min
            setOnSeekBarChangeListener(SliderChangeListener(min, lbl, label, format, onChange, applyLive))
        })
    }

    /** A caption, its value label and a seek bar whose listener writes that label. */
    private fun LinearLayout.seek(caption: String, value: String, max: Int, progress: Int, listener: (TextView) -> SeekBar.OnSeekBarChangeListener) {
        val valueLabel = TextView(activity).apply { text = value; setTextColor(Th.textBright) }
        addView(LinearLayout(activity).apply {
            addView(TextView(activity).apply { text = "$caption: "; setTextColor(Th.textDim) })
            addView(valueLabel)
        })
        addView(SeekBar(activity).apply {
            this.max = max
            this.progress = progress
            setOnSeekBarChangeListener(listener(valueLabel))
        })
    }

    /**
     * indexOf returns -1 when the stored value is not in the list; in that case the first item is
     * selected.
     */
    private fun spinner(items: List<String>, selected: Int, listener: AdapterView.OnItemSelectedListener) = Spinner(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, items)
        setSelection(selected.coerceAtLeast(0))
        onItemSelectedListener = listener
    }

    companion object {
        /** Sets both wheels of the game screen from [s]'s stored joystick settings. */
        fun applyJoysticks(a: GameActivity, s: GameSession) {
            val pair = JoystickStore.loadPair(a, s.charName, s.host, s.port)
            val container = a.findViewById<View>(R.id.terminal_container)
            // Runs the same setup for each wheel, pairing it with its side flag.
            for ((wheel, left) in listOf(a.joystickLeft to true, a.joystickRight to false)) {
                val config = if (left) pair.left else pair.right
                val pos = JoystickSizeStore.loadPosition(a, s.charName, s.host, s.port, left)
                wheel.setConfig(config)
                wheel.setSizeAndPosition(JoystickSizeStore.loadSize(a, s.charName, s.host, s.port, left), pos.offsetX, pos.offsetY)
                wheel.opacity = JoystickSizeStore.loadOpacity(a, s.charName, s.host, s.port, left)
                wheel.joystickStyle = JoystickSizeStore.loadStyle(a, s.charName, s.host, s.port, left)
                // The orb look is derived from the style rather than stored separately.
                wheel.orbStyle = wheel.joystickStyle == JoystickSizeStore.JoystickStyle.GLOSSY_ORB
                wheel.textFontSize = JoystickSizeStore.loadFontSize(a, s.charName, s.host, s.port, left)
                wheel.visibility = if (config.enabled) View.VISIBLE else View.GONE
                // Both wheels cover the terminal; each is centred in the lower part of its half.
                val place = { wheel.setWheelCenter(container.width * (if (left) 0.25f else 0.75f), container.height * 0.7f) }
                // Before the first layout the container's width is 0, so placement waits for
                // doOnLayout. For a 1080×2000 container the centres fall at x 270 and 810, y 1400.
                if (container.width > 0) place() else container.doOnLayout { place() }
            }
        }
    }
}
