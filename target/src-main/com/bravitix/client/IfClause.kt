package com.bravitix.client

/**
 * Pairs an optional condition with its body; cond may be null.
 */
data class IfClause(val cond: String?, val body: String)
