package com.bravitix.client

import org.json.JSONObject

// Tracks posture and camp state from game output lines and merges it into room data.
class VisualPosture {
    private var pos: Int? = null
    private var camp: Boolean? = null
    private var tail = ""

    @Synchronized
    fun reset() {
        pos = null
        camp = null
        tail = ""
    }

    @Synchronized
    fun feed(chunk: String) {
        // The carried-over tail is joined before stripping, so a line or an escape sequence split
        // across two chunks is matched or removed whole.
        val clean = ANSI.replace(tail + chunk, "")
        val lines = clean.split('\n')
        // The last piece has no newline yet and waits for the next chunk; only its final 4096
        // characters are kept, so an endless unterminated line cannot grow without bound.
        tail = lines.last().takeLast(4096)

        for (line in lines.dropLast(1)) {
            val s = line.trim()
            val p = when {
                s.matches(SLEEP) -> 4
                s.matches(REST) -> 5
                s.matches(SIT) || s == "You're sitting already." -> 6
                s.matches(STAND) -> 8
                else -> null
            }
            // A line matching no posture leaves pos unchanged, so the last matching line in the
            // chunk wins.
            if (p != null) pos = p
            if (s == "You start a small fire and open camp to rest." ||
                s == "You are camping."
            ) {
                camp = true
            } else if (s == "You put out the campfire and leave your camp." ||
                s == "Your camp gets destroyed in all the commotion."
            ) {
                camp = false
            }
        }
    }

    // Values present in the room data override what was parsed from output.
    @Synchronized
    fun room(data: String): String =
        runCatching {
            val o = JSONObject(data)
            if (o.has("pos") && !o.isNull("pos")) pos = o.getInt("pos")
            if (o.has("camped") && !o.isNull("camped")) {
                camp = o.getBoolean("camped")
            }
            // Keys missing from the room data are then filled from parsed output; on unparsable
            // data the input is returned unchanged.
            restore(data)
        }.getOrDefault(data)

    @Synchronized
    fun restore(data: String): String =
        runCatching {
            val o = JSONObject(data)
            // Null means nothing seen yet, so the key is left as sent.
            pos?.let { o.put("pos", it) }
            camp?.let { o.put("camped", it) }
            o.toString()
        }.getOrDefault(data)

    private companion object {
        val ANSI = Regex("\\u001B\\[[0-?]*[ -/]*[@-~]")
        val SLEEP = Regex("^You (?:lie (?:down|back) and drift into slumber\\.|slowly drift into slumber\\.|stop .+, and lie down (?:and fall asleep|to sleep)\\.|are already sound asleep\\.)$")
        val REST = Regex("^You (?:(?:sit down and )?lie back to rest\\.|wake up and rest\\.|are already resting\\.|stop .+, and lie down to rest\\.)$")
        val SIT = Regex("^You (?:sit down\\.|drop your guard and sit down\\.|stop floating around, and stop to rest your tired bones\\.|stop .+, and sit (?:up|down)\\.?\\.?|are awakened by [A-Za-z][A-Za-z '-]*\\.)$")
        val STAND = Regex("^You (?:(?:stop resting,|wake up,) and quickly move to your feet\\.?|awaken, and stand up\\.|stand up\\.|quickly move to your feet\\.|stop floating around, and put your feet on the ground\\.|are already standing\\.)$")
    }
}
