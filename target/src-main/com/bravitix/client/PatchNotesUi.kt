package com.bravitix.client

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Renders `assets/patch_notes.md` into a scrollable dialog using plain framework widgets.
 */
object PatchNotesUi {
  fun show(activity: Activity) {
    // Any failure, such as a missing asset, shows the fallback text instead of throwing.
    val md = runCatching { activity.assets.open("patch_notes.md").use { it.readBytes().toString(Charsets.UTF_8) } }
      .getOrDefault("# Patch notes\n\n- (no notes bundled in this build)")

    val d = activity.resources.displayMetrics.density
    val content = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      // Values are dp scaled to pixels. Example: density 2.0 turns 16 into 32 px.
      setPadding((16 * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), (12 * d).toInt())
    }

    for (raw in md.lines()) {
      val line = raw.trimEnd()
      val tv = TextView(activity)
      when {
        // "## " lines never match "# ", because their second character is '#', so the order of
        // these branches is safe.
        line.startsWith("# ") -> {
          tv.text = line.removePrefix("# ")
          tv.textSize = 17f
          tv.setTextColor(Th.warning)
          tv.setTypeface(tv.typeface, Typeface.BOLD)
          tv.setPadding(0, 0, 0, (6 * d).toInt())
        }
        line.startsWith("## ") -> {
          tv.text = line.removePrefix("## ")
          tv.textSize = 14f
          tv.setTextColor(Th.accent)
          tv.setTypeface(tv.typeface, Typeface.BOLD)
          tv.setPadding(0, (10 * d).toInt(), 0, (2 * d).toInt())
        }
        line.startsWith("- ") -> {
          tv.text = bold(activity, "•  " + line.removePrefix("- "))
          tv.textSize = 12f
          tv.setTextColor(Th.textBright)
          tv.setPadding((4 * d).toInt(), (2 * d).toInt(), 0, 0)
        }
        line.isBlank() -> {
          tv.text = ""
          // A blank line becomes a small 4sp spacer.
          tv.textSize = 4f
        }
        else -> {
          tv.text = bold(activity, line.trim())
          tv.textSize = 12f
          tv.setTextColor(Th.textBright)
          tv.setPadding((16 * d).toInt(), 0, 0, 0)
        }
      }
      content.addView(tv)
    }

    val scroll = ScrollView(activity).apply {
      addView(content)
      setBackgroundColor(Th.bgDeep)
    }
    AlertDialog.Builder(activity)
      .setTitle("📰 What's new")
      .setView(scroll)
      .setPositiveButton("Close", null)
      .show()
  }

  /** Auto-open the notes once per build, so an update pops them the first time it's installed. */
  fun autoShowOncePerBuild(activity: Activity) {
    val code = runCatching {
      val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
      // longVersionCode needs API 28. toInt() keeps only the low 32 bits.
      if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    }.getOrElse { return }
    val s = Prefs.get()
    // The default 0 makes the first install show the notes too. The build is recorded before
    // showing, so a crash in show() won't repeat the dialog.
    if (s.getInt("patch_notes_seen_build", 0) < code) {
      s.putInt("patch_notes_seen_build", code)
      show(activity)
    }
  }

  /** `**word**` → bold + accent colour. A simple subset of markdown, no HTML. */
  private fun bold(activity: Activity, s: String): CharSequence {
    val sb = SpannableStringBuilder()
    var i = 0
    while (i < s.length) {
      val start = s.indexOf("**", i)
      if (start < 0) { sb.append(s.substring(i)); break }
      val end = s.indexOf("**", start + 2)
      // An unpaired "**" is kept literally. Example: "a **b" renders unchanged, while "a **b** c"
      // renders "a b c" with b bold.
      if (end < 0) { sb.append(s.substring(i)); break }
      sb.append(s.substring(i, start))
      val st = sb.length
      sb.append(s.substring(start + 2, end))
      sb.setSpan(StyleSpan(Typeface.BOLD), st, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      sb.setSpan(ForegroundColorSpan(Th.accent), st, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      i = end + 2
    }
    return sb
  }
}
