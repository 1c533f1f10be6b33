package com.bravitix.client

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import kotlin.jvm.internal.Ref

class TemplateSelectListener(private val selectedTemplate: Ref.IntRef, private val etName: EditText, private val etPattern: EditText, private val templates: List<Pair<String, (String) -> String>>) : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
                // Recorded even for a blank name, so the pattern watcher uses this template once a
                // name is typed.
                selectedTemplate.element = pos
                val name = etName.text.toString().trim()
                // A blank name leaves the pattern as it is.
                if (name.isNotEmpty()) etPattern.setText(templates[pos].second(name))
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
