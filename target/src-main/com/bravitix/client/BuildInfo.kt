package com.bravitix.client

/** App version constants. */
object BuildInfo {
    const val VERSION_CODE = 2
    const val VERSION_NAME = "0.2.0-beta"
    /**
     * Yields "0.2.0-beta (build 2)" at compile time.
     */
    const val DISPLAY = "$VERSION_NAME (build $VERSION_CODE)"
    const val DISPLAY_LONG = "BraviTix 2D Beta $DISPLAY"
}
