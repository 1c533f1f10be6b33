package com.bravitix.client

class SendCommandNestedTimerRef(private val engine: ScriptEngine) : (String, String) -> Boolean {
                /**
                 * Adapts controlTimerByName to a (String, String) -> Boolean function value.
                 */
                override fun invoke(op: String, type: String): Boolean = engine.controlTimerByName(op, type)
            }
