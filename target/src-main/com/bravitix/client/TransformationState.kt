package com.bravitix.client

/**
 * Reordering these constants changes their ordinal values.
 */
enum class TransformationState { NONE, SSJ1, SSJ2 }
