package com.bravitix.client

/** Script and plugin errors (engine start, plugin load, imports), written to the diagnostic log. */
object ScriptErrorLog {
    fun log(category: String, message: String) {
        Log.get().log("Script/$category", message)
    }
}
