// STAND-IN for the game's server, which is not part of this project: a small telnet server on
// localhost so the client's own code can be run and tested against it. It offers MSDP, GMCP, NAWS
// and TTYPE, asks for a name and a password (unknown names are created on first login), and holds
// a few rooms with exits and items, a "[Hp:" prompt line, look, moves, say, tell, rest and quit,
// MSDP variables and GMCP Room.Info / Room.Map / Room.Chars / Room.Items; "get dragonballs" and
// "wish <what>" drive the MSDP HAS_ALL_DRAGONBALLS, "focus '<skill>'" the buff skills (BUFF_MASTERY,
// AFFECTS); a training dummy to attack (damage lines "[1,019]" out, "**65**" in, experience on a
// kill) and powerup/revert.
// By hand: main(port [name:password ...]).
package com.bravitix.stub

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

fun main(args: Array<String>) {
    val accounts = args.drop(1).map { it.split(':', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
    val port = GameServerStub(accounts).start(args.firstOrNull()?.toInt() ?: 4000)
    println("Game server stand-in listening on localhost:$port")
    Thread.currentThread().join()
}

class GameServerStub(accounts: Map<String, String> = emptyMap()) {
    private class Room(val vnum: Int, val name: String, val x: Int, val y: Int, val sector: Int, val desc: String, val exits: Map<Int, Int>, val items: List<String> = emptyList())

    private val accounts = ConcurrentHashMap(accounts.mapKeys { canonical(it.key) })
    private val rooms = listOf(
        Room(3001, "Town Square", 1, 1, 1, "Cobbled streets meet around a dry stone fountain.", mapOf(0 to 3002, 1 to 3003, 2 to 3004, 3 to 3005), listOf("a training dummy", "a stone fountain")),
        Room(3002, "North Road", 1, 0, 2, "A dusty road leads north out of town.", mapOf(2 to 3001)),
        Room(3003, "Market Street", 2, 1, 1, "Empty stalls line both sides of the street.", mapOf(3 to 3001), listOf("an empty stall")),
        Room(3004, "South Gate", 1, 2, 1, "A heavy wooden gate stands open to the fields.", mapOf(0 to 3001)),
        Room(3005, "Old Well", 0, 1, 1, "A mossy well sits in a quiet corner.", mapOf(1 to 3001), listOf("a wooden bucket")),
    ).associateBy { it.vnum }
    private var server: ServerSocket? = null
    private var acceptor: Thread? = null

    /** Every connection accepted so far (tests read the negotiated terminal type and size). */
    val clients: MutableList<Client> = CopyOnWriteArrayList()

    /** Listens on localhost; [port] 0 takes a free one. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = socket
        acceptor = thread(isDaemon = true, name = "game-stub-accept") {
            while (!socket.isClosed) {
                try {
                    val client = Client(socket.accept()).also { clients += it }
                    thread(isDaemon = true, name = "game-stub-client") { client.run() }
                } catch (e: IOException) {}
            }
        }
        return socket.localPort
    }

    fun stop() {
        server?.close()
        acceptor?.join()
        clients.forEach { it.close() }
    }

    inner class Client(private val socket: Socket) {
        @Volatile var ttype: String? = null
        @Volatile var cols = 0
        @Volatile var rows = 0
        var name = ""
        private var stage = "name"
        private var pending = ""
        private var tries = 0
        private var room = rooms.getValue(3001)
        private var hunger = 100
        private var thirst = 100
        private var fatigue = 100
        private var dragonballs = 0
        private val affects = mutableSetOf<String>()
        private var dummy = DUMMY_HP
        private var msdp = false
        private var gmcp = false
        private val reported = mutableSetOf<String>()
        private val lastSent = mutableMapOf<String, String>()
        private val line = ByteArrayOutputStream()
        private val sb = ByteArrayOutputStream()
        private var state = 0
        private var command = 0
        private var option = 0

        fun run() {
            try {
                write(byteArrayOf(IAC, WILL, MSDP, IAC, WILL, GMCP, IAC, DO, NAWS, IAC, DO, TTYPE))
                write("Welcome to the stand-in game server.\r\n\r\nBy what name do you wish to be known? ")
                val input = socket.getInputStream()
                while (true) {
                    val b = input.read()
                    if (b < 0) break
                    synchronized(this@GameServerStub) { feed(b) }
                }
            } catch (e: IOException) {}
            close()
        }

        fun close() {
            val left = playing()
            stage = "gone"
            clients -= this
            try { socket.close() } catch (e: IOException) {}
            if (left) others().filter { it.room == room }.forEach { it.roomContents() }
        }

        private fun playing() = stage == "playing" && !socket.isClosed

        private fun feed(b: Int) {
            when (state) {
                0 -> when (b) {
                    0xFF -> state = 1
                    '\n'.code -> { command(String(line.toByteArray(), Charsets.UTF_8).trim('\r', ' ')); line.reset() }
                    else -> line.write(b)
                }
                1 -> state = when (b) { 0xFF -> { line.write(b); 0 }; 0xFA -> 3; in 0xFB..0xFE -> { command = b; 2 }; else -> 0 }
                2 -> { negotiated(command, b); state = 0 }
                3 -> { option = b; sb.reset(); state = 4 }
                4 -> if (b == 0xFF) state = 5 else sb.write(b)
                5 -> if (b == 0xF0) { subnegotiation(option, sb.toByteArray()); state = 0 } else { sb.write(b); state = 4 }
            }
        }

        private fun negotiated(command: Int, opt: Int) {
            val yes = command == 0xFB || command == 0xFD
            when (opt) {
                MSDP.toInt() -> { msdp = yes; if (yes) sendMsdp("REPORTABLE_VARIABLES", variables().keys.toList()) }
                GMCP.toInt() and 0xFF -> gmcp = yes
                TTYPE.toInt() -> if (command == 0xFB) write(byteArrayOf(IAC, SB, TTYPE, 1, IAC, SE))
            }
        }

        private fun subnegotiation(opt: Int, data: ByteArray) {
            when (opt) {
                NAWS.toInt() -> if (data.size >= 4) {
                    cols = (data[0].toInt() and 0xFF) * 256 + (data[1].toInt() and 0xFF)
                    rows = (data[2].toInt() and 0xFF) * 256 + (data[3].toInt() and 0xFF)
                }
                TTYPE.toInt() -> if (data.firstOrNull() == 0.toByte()) ttype = String(data, 1, data.size - 1)
                MSDP.toInt() -> {
                    // VAR command VAL name [VAL name ...]; array markers are skipped.
                    val parts = String(data, Charsets.UTF_8).split('\u0001', '\u0002').map { it.trim('\u0005', '\u0006') }.filter { it.isNotEmpty() }
                    val names = parts.drop(1).filter { it in variables() }
                    when (parts.firstOrNull()) {
                        "REPORT" -> { reported += names; names.forEach { lastSent.remove(it) }; report() }
                        "UNREPORT" -> reported -= names.toSet()
                        "SEND" -> names.forEach { sendMsdp(it, variables().getValue(it)) }
                        "LIST" -> if ("REPORTABLE_VARIABLES" in parts) sendMsdp("REPORTABLE_VARIABLES", variables().keys.toList())
                    }
                }
            }
        }

        private fun variables() = linkedMapOf(
            "CHARACTER_NAME" to if (stage == "playing") name else "", "ROOM_VNUM" to "${room.vnum}",
            "ROOM_NAME" to room.name, "AREA_NAME" to AREA, "HUNGER" to "$hunger", "THIRST" to "$thirst",
            "FATIGUE" to "$fatigue", "FATIGUE_MAX" to "$FATIGUE_MAX",
            "HAS_ALL_DRAGONBALLS" to if (dragonballs == 7) "1" else "0", "BUFF_MASTERY" to BUFFS.joinToString(","),
            "AFFECTS" to affects.joinToString(","),
        )

        private fun command(text: String) {
            when (stage) {
                "name" -> {
                    val wanted = canonical(text)
                    name = wanted
                    when {
                        !wanted.matches(Regex("[A-Z][a-z]{1,15}")) -> write("Illegal name, try another.\r\nBy what name do you wish to be known? ")
                        accounts.containsKey(wanted) -> { stage = "password"; write("Password: ") }
                        else -> { stage = "confirm"; write("Did I get that right, $wanted (Y/N)? ") }
                    }
                }
                "confirm" -> when (text.lowercase().firstOrNull()) {
                    'y' -> { stage = "newpassword"; write("Give me a password for $name: ") }
                    'n' -> { stage = "name"; write("Okay, what IS it, then? ") }
                    else -> write("Please type Yes or No: ")
                }
                "newpassword" -> if (text.isEmpty()) write("Give me a password for $name: ") else {
                    pending = text; stage = "retype"; write("Please retype $name's password: ")
                }
                "retype" -> if (text == pending) { accounts[name] = text; enter() } else {
                    stage = "newpassword"; write("Passwords don't match... start over.\r\nGive me a password for $name: ")
                }
                "password" -> when {
                    accounts[name] == text -> enter()
                    ++tries >= 3 -> { write("Wrong password.\r\n"); close() }
                    else -> write("Wrong password.\r\nPassword: ")
                }
                "playing" -> play(text)
            }
        }

        private fun enter() {
            stage = "playing"
            write("\r\nWelcome, $name.\r\n")
            others().forEach { it.say("$name has entered the game.") }
            look()
            moved()
            prompt()
        }

        private fun play(text: String) {
            // The answer starts on a line of its own, not after the prompt the command was typed at.
            write("\r\n")
            val verb = text.substringBefore(' ').lowercase()
            val rest = text.substringAfter(' ', "").trim()
            val dir = DIRECTIONS.indexOfFirst { verb.isNotEmpty() && it.startsWith(verb) }
            when {
                verb.isEmpty() -> {}
                "look".startsWith(verb) -> look()
                verb == "say" -> if (rest.isEmpty()) write("Yes, but WHAT do you want to say?\r\n") else {
                    write("You say, '$rest'\r\n")
                    others().filter { it.room == room }.forEach { it.say("$name says, '$rest'") }
                }
                verb == "tell" -> {
                    val who = rest.substringBefore(' ')
                    val message = rest.substringAfter(' ', "").trim()
                    val target = others().firstOrNull { it.name.equals(who, true) }
                    when {
                        message.isEmpty() -> write("Who do you wish to tell what??\r\n")
                        target == null -> write("There is no one by that name playing.\r\n")
                        else -> { write("You tell ${target.name}, '$message'\r\n"); target.say("$name tells you, '$message'") }
                    }
                }
                verb == "rest" -> { fatigue = FATIGUE_MAX; write("You lie back to rest.\r\n") }
                verb == "get" && rest == "dragonballs" -> { dragonballs = 7; write("You gather the seven dragonballs.\r\n"); report() }
                verb == "wish" -> if (dragonballs < 7) write("You need all seven dragonballs.\r\n") else {
                    dragonballs = 0
                    write("The dragon grants your wish: $rest.\r\n")
                    report()
                }
                verb == "focus" -> {
                    val skill = rest.trim('\'', ' ').lowercase()
                    if (skill !in BUFFS) write("You do not know that skill.\r\n") else { affects += skill; write("You focus on $skill.\r\n"); report() }
                }
                verb == "attack" -> attack()
                verb == "powerup" -> write("You power up, flaming with a golden aura!\r\n")
                verb == "revert" -> write("You power down and revert from your form.\r\n")
                verb == "quit" -> { write("Goodbye, friend.\r\n"); close(); return }
                dir >= 0 -> {
                    val to = room.exits[dir]
                    if (to == null) write("Alas, you cannot go that way...\r\n") else {
                        val from = room
                        room = rooms.getValue(to)
                        hunger = (hunger - 1).coerceAtLeast(0)
                        thirst = (thirst - 1).coerceAtLeast(0)
                        fatigue = (fatigue - 5).coerceAtLeast(0)
                        look()
                        moved(from)
                    }
                }
                else -> write("Huh?!?\r\n")
            }
            prompt()
        }

        /** A line from someone else, followed by this player's prompt. */
        private fun say(text: String) {
            if (!playing()) return
            write("\r\n$text\r\n")
            prompt()
        }

        private fun others() = clients.filter { it !== this && it.playing() }

        private fun look() {
            val exits = room.exits.keys.sorted().joinToString(" ") { DIRECTIONS[it].take(1) }
            write("\u001b[1;36m${room.name}\u001b[0m\r\n   ${room.desc}\r\n[ Exits: $exits ]\r\n")
            others().filter { it.room == room }.forEach { write("${it.name} is standing here.\r\n") }
        }

        private fun prompt() = write("[Hp:100/100 Fat:$fatigue/$FATIGUE_MAX]> ")

        /** One round against the training dummy: a hit on it, its kick back, experience when it falls. */
        private fun attack() {
            val dealt = minOf(dummy, 1019)
            dummy -= dealt
            write(String.format(java.util.Locale.US, "You punch the training dummy [%,d].\r\n", dealt))
            if (dummy == 0) {
                dummy = DUMMY_HP
                write("The training dummy falls apart.\r\nYou gain 250 experience points.\r\n")
                return
            }
            write("The training dummy kicks you **65**.\r\n")
        }

        /** After an arrival: this player's room data, and the room contents of the players it left or joined. */
        private fun moved(from: Room? = null) {
            report()
            others().filter { it.room == room || it.room == from }.forEach { it.roomContents() }
            if (!gmcp) return
            val exits = room.exits.entries.joinToString(",") { "{\"dir\":${it.key},\"vnum\":${it.value}}" }
            sendGmcp("Room.Info", "{\"vnum\":${room.vnum},\"name\":\"${room.name}\",\"zone\":\"$AREA\",\"sector\":${room.sector},\"indoors\":false,\"exits\":[$exits]}")
            val w = rooms.values.maxOf { it.x } + 1
            val h = rooms.values.maxOf { it.y } + 1
            fun grid(value: (Room?) -> String) = (0 until h).joinToString(",", "[", "]") { y ->
                (0 until w).joinToString(",", "[", "]") { x -> value(rooms.values.firstOrNull { it.x == x && it.y == y }) }
            }
            val mask = { r: Room? -> r?.exits?.keys?.filter { it < 4 }?.sumOf { 1 shl it }?.toString() ?: "-1" }
            sendGmcp(
                "Room.Map",
                "{\"w\":$w,\"h\":$h,\"px\":${room.x},\"py\":${room.y},\"type\":0,\"planet\":0," +
                    "\"cells\":${grid { if (it == null) "\"\"" else "\"#\"" }},\"terrain\":${grid { it?.sector?.toString() ?: "-1" }}," +
                    "\"exits\":${grid(mask)},\"links\":${grid(mask)},\"closed\":${grid { "0" }}}",
            )
            roomContents()
        }

        /** GMCP Room.Chars (the other players here) and Room.Items (this room's items). */
        private fun roomContents() {
            if (!gmcp || !playing()) return
            fun names(list: List<String>) = list.joinToString(",", "[", "]") { "{\"name\":\"$it\"}" }
            sendGmcp("Room.Chars", "{\"chars\":${names(others().filter { it.room == room }.map { it.name })}}")
            sendGmcp("Room.Items", "{\"items\":${names(room.items)}}")
        }

        /** Sends the reported variables whose values changed since they were last sent (once playing). */
        private fun report() {
            if (!msdp || stage != "playing") return
            variables().filter { it.key in reported && lastSent[it.key] != it.value }.forEach { (k, v) ->
                lastSent[k] = v
                sendMsdp(k, v)
            }
        }

        private fun sendMsdp(variable: String, value: Any) {
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(IAC, SB, MSDP, 1)); out.write(variable.toByteArray()); out.write(2)
            if (value is List<*>) {
                out.write(5)
                value.forEach { out.write(byteArrayOf(2) + it.toString().toByteArray()) }
                out.write(6)
            } else out.write(value.toString().toByteArray())
            out.write(byteArrayOf(IAC, SE))
            write(out.toByteArray())
        }

        private fun sendGmcp(pkg: String, json: String) =
            write(byteArrayOf(IAC, SB, GMCP) + "$pkg $json".toByteArray() + byteArrayOf(IAC, SE))

        private fun write(text: String) = write(text.toByteArray())

        private fun write(bytes: ByteArray) {
            try {
                socket.getOutputStream().apply { write(bytes); flush() }
            } catch (e: IOException) {
                close()
            }
        }
    }

    private companion object {
        const val IAC = 0xFF.toByte()
        const val SB = 0xFA.toByte()
        const val SE = 0xF0.toByte()
        const val WILL = 0xFB.toByte()
        const val DO = 0xFD.toByte()
        const val TTYPE: Byte = 24
        const val NAWS: Byte = 31
        const val MSDP: Byte = 69
        const val GMCP = 0xC9.toByte()
        const val AREA = "Starter Town"
        const val FATIGUE_MAX = 100
        const val DUMMY_HP = 3000
        val DIRECTIONS = listOf("north", "east", "south", "west", "up", "down")
        val BUFFS = listOf("barrier", "zanzoken")

        fun canonical(name: String) = name.trim().lowercase().replaceFirstChar { it.uppercase() }
    }
}
