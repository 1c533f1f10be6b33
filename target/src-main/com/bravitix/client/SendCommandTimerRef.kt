package com.bravitix.client

class SendCommandTimerRef(
        private val engine: ScriptEngine
    ) : (String, String) -> Boolean {
        /**
         * Adapts controlTimerByName to a (String, String) -> Boolean function value.
         */
        override fun invoke(op: String, type: String) = engine.controlTimerByName(op, type)
    }
