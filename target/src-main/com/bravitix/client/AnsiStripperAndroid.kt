package com.bravitix.client

import android.text.SpannableString
import android.text.Spanned

/** Strip ANSI codes from [text] and wrap the result as a [Spanned]. */
fun AnsiStripper.toSpanned(text: String): Spanned = SpannableString(strip(text))
