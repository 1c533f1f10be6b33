package com.bravitix.client

/** Logger that drops everything; [Log]'s default until a real one is installed. */
object NoopLogger : Logger {
    override fun log(tag: String, message: String) {}
    override fun logException(tag: String, message: String, throwable: Throwable) {}
    override val enabled: Boolean = false
}
