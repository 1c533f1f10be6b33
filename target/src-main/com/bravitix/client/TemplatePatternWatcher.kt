package com.bravitix.client

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

class TemplatePatternWatcher(private val etPattern: EditText, private val templates: List<Pair<String, (String) -> String>>, private val selectedTemplate: Ref.IntRef) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            /**
             * Meant for the name field; attached to etPattern, setText would fire this callback
             * again endlessly.
             */
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val name = s?.toString()?.trim() ?: ""
                // Clearing the name keeps the last pattern rather than blanking it.
                if (name.isNotEmpty()) etPattern.setText(templates[selectedTemplate.element].second(name))
            }
            override fun afterTextChanged(s: Editable?) {}
        }
