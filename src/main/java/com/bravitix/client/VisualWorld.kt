/*
 * Keeps the current room's info, map grid, characters and items from Room.* JSON messages and
 * answers questions about the map. update replaces one part per message and clears map, characters
 * and items when Room.Info carries a different vnum, so data from the previous room is not kept.
 * grid and cell read the map's per-cell arrays indexed [y][x], and route runs a breadth-first
 * search over them, checking visibleExit on the first step. Direction indices 0 to 3 select dx and
 * dy and the bit tested in the exits, links and closed masks.
 */
package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

// Current-room state built from Room.* updates.
class VisualWorld {
    var info: JSONObject = JSONObject()
        private set
    var map: JSONObject? = null
        private set
    var chars: JSONArray = JSONArray()
        private set
    var items: JSONArray = JSONArray()
        private set

    /**
     * -1 until a Room.Info with a vnum has arrived.
     */
    val vnum: Int get() = info.optInt("vnum", -1)

    // Returns true when a known Room.* protocol consumed this message.
    fun update(name: String, raw: String): Boolean {
        try {
            val data = JSONObject(raw)
            when (name) {
                "Room.Info" -> {
                    // Compared before info is replaced; a message whose vnum is missing reads as
                    // -1 and only clears when a real vnum was held.
                    if (data.optInt("vnum", -1) != vnum) {
                        map = null
                        chars = JSONArray()
                        items = JSONArray()
                    }
                    info = data
                }
                "Room.Map" -> {
                    val w = data.optInt("w")
                    val h = data.optInt("h")
                    val trusted = w in 1..80 &&
                        h in 1..80 &&
                        data.optInt("px") in 0 until w &&
                        data.optInt("py") in 0 until h &&
                        data.getJSONArray("cells").length() == h
                    // A failed check throws, which the catch turns into false, leaving the
                    // previous map in place.
                    require(trusted)
                    map = data
                }
                "Room.Chars" -> chars = data.optJSONArray("chars") ?: JSONArray()
                "Room.Items" -> items = data.optJSONArray("items") ?: JSONArray()
                else -> return false
            }
            return true
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Any missing layer, row or column yields fallback, so callers read -1 as no saved data.
     */
    fun grid(key: String, x: Int, y: Int, fallback: Int = -1): Int =
        map?.optJSONArray(key)?.optJSONArray(y)?.optInt(x, fallback) ?: fallback

    fun cell(x: Int, y: Int): String =
        map?.optJSONArray("cells")?.optJSONArray(y)?.optString(x).orEmpty()

    fun visibleExit(dir: Int): Boolean {
        val exits = info.optJSONArray("exits") ?: return false
        for (i in 0 until exits.length()) {
            val e = exits.optJSONObject(i) ?: continue
            if (e.optInt("dir", -1) == dir && !e.optBoolean("hidden") &&
                !e.optBoolean("closed") && !e.optBoolean("locked")
            ) return true
        }
        return false
    }

    // Breadth-first route across loaded rendered cells. An uncached neighbour is
    // provisionally walkable only from the current cell to the known current exit.
    fun route(tx: Int, ty: Int): List<Int>? {
        val g = map ?: return null
        val w = g.optInt("w")
        val h = g.optInt("h")
        val px = g.optInt("px")
        val py = g.optInt("py")
        if (tx !in 0 until w || ty !in 0 until h) return null
        val queue = ArrayDeque<Triple<Int, Int, List<Int>>>()
        queue.add(Triple(px, py, emptyList()))
        val seen = hashSetOf(px + py * w)
        while (queue.isNotEmpty()) {
            val (x, y, path) = queue.removeFirst()
            if (x == tx && y == ty) return path
            // Routes are capped at 24 steps; longer paths are dropped, but their cells stay in
            // seen.
            if (path.size >= 24) continue
            // On a map of type 0, a cell reached by a move that has no links data is not expanded
            // further.
            if (path.isNotEmpty() && g.optInt("type") == 0 && grid("links", x, y) < 0) {
                continue
            }
            for (dir in dx.indices) {
                val nx = x + dx[dir]
                val ny = y + dy[dir]
                if (nx !in 0 until w || ny !in 0 until h || nx + ny * w in seen) {
                    continue
                }
                if (path.isEmpty() && !visibleExit(dir)) continue
                val saved = grid("exits", x, y)
                val links = grid("links", x, y)
                val closed = grid("closed", x, y, 0)
                // Each mask has one bit per direction: for dir 1 (east) the bit value 2 is tested,
                // so exits 6 allows east and exits 5 does not; a negative value means unknown and
                // allows every direction.
                val saysExit = saved < 0 || saved and (1 shl dir) != 0
                val saysOpen = closed and (1 shl dir) == 0
                val saysLink = links < 0 || links and (1 shl dir) != 0
                // Lets the first step go through a visible exit into a neighbour without links
                // data even when the current cell's links mask lacks that bit.
                val uncached = path.isEmpty() && visibleExit(dir) && grid("links", nx, ny) < 0
                if (!saysExit || !saysOpen || !saysLink && !uncached) {
                    continue
                }
                // Beyond the first step, only cells with saved exit or link data are followed.
                if (path.isNotEmpty() && saved < 0 && links < 0) continue
                // Neighbours with no terrain value and nothing left after stripping colour codes
                // are treated as not drawn and are never entered.
                if (grid("terrain", nx, ny) < 0 && clean(cell(nx, ny)).isBlank()) {
                    continue
                }
                // Marking cells when they are queued rather than when they are taken keeps each
                // cell in the queue once, so the first path found has the fewest steps.
                seen += nx + ny * w
                queue += Triple(nx, ny, path + dir)
            }
        }
        return null
    }

    companion object {
        val dx = intArrayOf(0, 1, 0, -1)
        val dy = intArrayOf(-1, 0, 1, 0)
        val directions = listOf("north", "east", "south", "west", "up", "down")
        /**
         * Removes ampersand codes with two digits and ANSI escapes; the Regex is built again on
         * every call.
         */
        fun clean(s: String): String = Regex("&\\d\\d|\\u001b\\[[0-?]*[ -/]*[@-~]").replace(s, "")
    }
}
