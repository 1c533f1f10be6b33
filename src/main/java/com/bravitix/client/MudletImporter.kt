package com.bravitix.client

import java.io.File

/** Result types of a script package import ([CmudImporter] builds them). */
object MudletImporter {
    enum class Type { SCRIPT, ALIAS, TRIGGER, TIMER }

    /** One imported piece, the Lua file it went to, and anything that needs the user's eye. */
    data class ImportedEntity(val type: Type, val name: String, val file: File, val flags: List<String> = emptyList())

    data class ImportResult(val sourcePath: String, val entities: List<ImportedEntity>, val errors: List<String>) {
        val totalEntities: Int get() = entities.size
        val flaggedEntities: List<ImportedEntity> get() = entities.filter { it.flags.isNotEmpty() }
    }
}
