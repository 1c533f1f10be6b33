package com.bravitix.client

import java.io.File

/**
 * Case-sensitive char order, so "Zeta" sorts before "alpha".
 */
class PluginsRebuildNameComparator : Comparator<File> {
                    override fun compare(a: File, b: File) = a.name.compareTo(b.name)
                }
