package com.bravitix.client

/** Pure, Android-free folder logic for aliases/triggers/timers. [ScriptData] stores folders as per-kind
 *  registries plus a folder assignment on each item; an empty assignment means the item sits at the top
 *  level (root). A *declared* folder (in the registry) may have no contents; a name that is only on an item
 *  still shows up — [names] is the union, so Move can offer any in-use name. Mutates [data] in place; the
 *  caller persists the profile. */
class ScriptFolders(private val data: ScriptData, val kind: String) {
    /**
     * Each when below treats any other kind as timer, so only these three values may get through.
     */
    init { require(kind in listOf("alias", "trigger", "timer")) }

    /** (itemId, folder) for this kind. */
    fun entries(): List<Pair<String, String>> = when (kind) {
        "alias" -> data.aliases.map { it.id to it.folder }
        "trigger" -> data.triggers.map { it.id to it.folder }
        else -> data.timers.map { it.id to it.folder }
    }

    /** Distinct folder names (declared + in-use), non-empty, alphabetical. */
    fun names(): List<String> {
        val declared = data.folders[kind] ?: emptyList()
        val inUse = entries().map { it.second }
        // distinct() is case-sensitive, so two names that differ only in case, both present on
        // items, both appear. Only the sort ignores case.
        return (declared + inUse).filter { it.isNotEmpty() }.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER)
    }

    /** Register a new (possibly empty) folder. The name is trimmed, length-checked and must not match an
     *  existing folder (ignoring case). */
    fun create(raw: String): String {
        val name = raw.trim()
        if (name.isEmpty()) throw IllegalArgumentException("Enter a folder name.")
        if (name.length > 60) throw IllegalArgumentException("Use 60 characters or fewer.")
        if (names().any { it.equals(name, ignoreCase = true) }) {
            throw IllegalArgumentException("That folder already exists.")
        }
        data.folders.getOrPut(kind) { mutableListOf() }.add(name)
        return name
    }

    /** Assign [id] to [folder] (empty = root). Returns false if the target folder doesn't exist or no item
     *  has [id]. */
    fun move(id: String, folder: String): Boolean {
        if (folder.isNotEmpty() && folder !in names()) return false
        when (kind) {
            "alias" -> {
                val alias = data.aliases.firstOrNull { it.id == id } ?: return false
                alias.folder = folder
            }
            "trigger" -> {
                val trigger = data.triggers.firstOrNull { it.id == id } ?: return false
                trigger.folder = folder
            }
            else -> {
                val timer = data.timers.firstOrNull { it.id == id } ?: return false
                timer.folder = folder
            }
        }
        return true
    }

    /** Rename a folder, cascading the new name onto every item that carried the old one. A no-op when
     *  unchanged. */
    fun rename(old: String, raw: String) {
        require(old in names())
        val name = raw.trim()
        if (old == name) return
        if (name.isEmpty() || name.length > 60) throw IllegalArgumentException("Use a folder name of 1–60 characters.")
        // The old name is excluded so a case-only rename such as "Mobs" to "mobs" is allowed. The
        // equality check above is case-sensitive, so such a rename reaches this point.
        if (names().any { it != old && it.equals(name, ignoreCase = true) }) {
            throw IllegalArgumentException("That folder already exists.")
        }
        data.folders.getOrPut(kind) { mutableListOf() }.apply { remove(old); add(name) }
        // This runs after the registry update because move rejects a folder that is not in
        // names(). Reversing the two steps would leave every item still tagged with the old name.
        entries().filter { it.second == old }.forEach { (id, _) -> move(id, name) }
    }

    /** Remove a folder, moving its items to the top level. */
    fun remove(name: String) {
        require(name.isNotEmpty())
        // An empty target skips move's existence check, so the items reach root whether or not the
        // name is also declared.
        entries().filter { it.second == name }.forEach { (id, _) -> move(id, "") }
        data.folders[kind]?.remove(name)
    }
}
