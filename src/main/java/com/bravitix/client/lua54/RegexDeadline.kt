package com.bravitix.client.lua54

/** Thrown by [DeadlineCharSequence] when a regex match runs past its wall-clock deadline. */
internal class RegexDeadline : RuntimeException("regex match exceeded its deadline")
