/*
 * Turns the raw bytes read from a telnet server into display text, MSDP variables, GMCP messages
 * and reply bytes, using a byte-at-a-time state machine. Its state lives in fields and survives
 * between process calls, so a command or subnegotiation split across two reads still parses. On
 * IAC SE, process routes each finished subnegotiation payload either to its GMCP branch or to
 * dispatchSb, which hands TTYPE, CHARSET and MSDP to their handlers. Text is decoded only up to
 * the last complete UTF-8 character, and any unfinished tail waits for the next call. cols and
 * rows are read only when a NAWS reply is built.
 */
package com.bravitix.client

import java.io.ByteArrayOutputStream

class TelnetParser(var cols: Int = 80, var rows: Int = 24) {

    private var state: Int = 0 // 0 = normal, 1 = IAC, 2 = IAC+cmd, 3 = SB opt, 4 = SB collect, 5 = IAC in SB
    /**
     * Holds the verb seen in state 1 so that state 2 can pick the matching reply for the option
     * byte that follows.
     */
    private var negotiation: Byte = 0
    private var sbOpt: Byte = 0
    private val sbPayload = ByteArrayOutputStream()
    /**
     * Counts the TTYPE SEND requests answered so far. It picks the next name from TTYPE_RESPONSES
     * and stops at the last one.
     */
    private var ttypeCount = 0
    /**
     * Bytes of an unfinished UTF-8 character held over from the previous call. They are prepended
     * to the next call's text bytes.
     */
    private var partialUtf8: ByteArray = ByteArray(0)
    private var oversized = false // set when SB payload exceeds cap, cleared when a new SB starts

    companion object {
        private const val IAC: Byte = 0xFF.toByte()
        private const val WILL: Byte = 0xFB.toByte()
        private const val WONT: Byte = 0xFC.toByte()
        private const val DO: Byte = 0xFD.toByte()
        private const val DONT: Byte = 0xFE.toByte()
        private const val SB: Byte = 0xFA.toByte()
        private const val SE: Byte = 0xF0.toByte()

        private const val OPT_ECHO: Byte = 1
        private const val OPT_SGA: Byte = 3
        private const val OPT_TTYPE: Byte = 24
        private const val OPT_NAWS: Byte = 31
        private const val OPT_CHARSET: Byte = 42
        private const val OPT_MSDP: Byte = 69
        private const val OPT_GMCP: Byte = 201.toByte()

        private const val MSDP_VAR: Byte = 1
        private const val MSDP_VAL: Byte = 2
        private const val MSDP_TABLE_OPEN: Byte = 3
        private const val MSDP_TABLE_CLOSE: Byte = 4
        private const val MSDP_ARRAY_OPEN: Byte = 5
        private const val MSDP_ARRAY_CLOSE: Byte = 6

        private val TTYPE_RESPONSES = listOf("BraviTix-2D-Android", "XTERM-256COLOR", "MTTS 141")
    }

    /**
     * Clears only the carried state. negotiation and sbOpt need no reset because each is always
     * overwritten before it is read.
     */
    fun reset() {
        state = 0
        ttypeCount = 0
        partialUtf8 = ByteArray(0)
        sbPayload.reset()
        oversized = false
    }

    // TelnetParser.process() → (text, msdp, responses, gmcp)
    fun process(bytes: ByteArray): TelnetResult {
        // Text bytes, MSDP values, replies and GMCP messages are gathered fresh for each call;
        // only the parser state carries over.
        val out = ByteArrayOutputStream()
        val msdp = mutableMapOf<String, String>()
        val responses = mutableListOf<ByteArray>()
        // GMCP subnegotiations are collected separately and surfaced as
        // (package, json-payload) pairs for the caller to dispatch.
        val gmcp = mutableListOf<Pair<String, String>>()

        for (b in bytes) {
            when (state) {
                0 -> {
                    if (b == IAC) {
                        state = 1
                    } else {
                        // Any non-IAC byte, including bytes of 0x80 and above, is passed through
                        // as text for the UTF-8 step at the end.
                        out.write(b.toInt() and 0xFF)
                    }
                }
                1 -> {
                    when (b) {
                        IAC -> {
                            // IAC IAC is an escaped data byte 0xFF, so it goes to the text and is
                            // not treated as a command.
                            out.write(0xFF)
                            state = 0
                        }
                        WILL -> {
                            negotiation = WILL
                            state = 2
                        }
                        WONT, DO, DONT -> {
                            negotiation = b
                            state = 2
                        }
                        SB -> {
                            state = 3
                        }
                        else -> {
                            // Any other command byte after IAC is dropped, and parsing returns to
                            // text.
                            state = 0
                        }
                    }
                }
                2 -> {
                    val opt = b
                    // Example: IAC WILL GMCP (255 251 201) gives the reply 255 253 201. An unknown
                    // option after WILL gets DONT instead.
                    val supported = opt in listOf(OPT_TTYPE, OPT_NAWS, OPT_CHARSET, OPT_SGA, OPT_ECHO, OPT_MSDP, OPT_GMCP)
                    // WONT and DONT match no branch, so they get no reply and only the state is
                    // reset.
                    when (negotiation) {
                        WILL -> {
                            // Server will send — reply DO if supported, DONT if not
                            responses.add(byteArrayOf(IAC, if (supported) DO else DONT, opt))
                        }
                        DO -> {
                            // Server asks us to enable — reply WILL if supported, WONT if not
                            responses.add(byteArrayOf(IAC, if (supported) WILL else WONT, opt))
                            // After IAC DO NAWS, also send our terminal size right away.
                            if (opt == OPT_NAWS) {
                                // With the default 80x24, this sends 255 250 31 0 80 0 24 255 240.
                                responses.add(buildNaws())
                            }
                        }
                    }
                    state = 0
                }
                3 -> {
                    // SB — collect opt byte
                    sbOpt = b
                    // Clearing oversized here means one overlong subnegotiation cannot suppress
                    // the next one.
                    sbPayload.reset()
                    oversized = false
                    state = 4
                }
                4 -> {
                    // collecting SB payload (size-capped in appendToPayload)
                    if (b == IAC) {
                        // An IAC inside a payload is either an escaped 0xFF or the start of IAC
                        // SE, and state 5 decides which.
                        state = 5
                    } else {
                        appendToPayload(b)
                    }
                }
                5 -> {
                    // IAC in SB payload
                    if (b == SE) {
                        // End of subnegotiation — but if the payload exceeded the cap,
                        // skip handling entirely
                        if (!oversized) {
                            // GMCP is handled here; other options go to dispatchSb.
                            if (sbOpt == OPT_GMCP) {
                                // GMCP: UTF-8, "Package JSON" up to the first space.
                                val msg = String(sbPayload.toByteArray(), Charsets.UTF_8)
                                // Example: "Char.Vitals {\"hp\":10}" splits into "Char.Vitals" and
                                // "{\"hp\":10}". "Core.Ping" has no space, so its JSON becomes
                                // "{}".
                                val sp = msg.indexOf(' ')
                                val pkg = if (sp < 0) msg else msg.substring(0, sp)
                                // The package must start with a letter and have at most 101
                                // characters of letters, digits, underscore or dot. Otherwise the
                                // message is silently dropped.
                                if (pkg.matches(Regex("[A-Za-z][A-Za-z0-9_.]{0,100}"))) {
                                    val json = if (sp < 0) "{}" else msg.substring(sp + 1)
                                    gmcp.add(pkg to json)
                                }
                            } else {
                                dispatchSb(sbOpt, sbPayload.toByteArray(), msdp, responses)
                            }
                        }
                        // The payload is cleared whether it was handled or skipped as oversized.
                        sbPayload.reset()
                        state = 0
                    } else if (b == IAC) {
                        // Escaped IAC literal
                        appendToPayload(IAC)
                        state = 4
                    } else {
                        // For IAC followed by any byte other than SE or IAC, the IAC is dropped
                        // and that byte is kept as payload.
                        appendToPayload(b)
                        state = 4
                    }
                }
            }
        }

        // Flush partial UTF-8 — only decode complete byte sequences
        val completeUtf8 = partialUtf8 + out.toByteArray()
        // Example: if the text ends in E2 82, the first two of a three-byte character, those two
        // bytes stay in partialUtf8 and are decoded on the next call.
        val (utf8Bytes, remaining) = splitCompleteUtf8(completeUtf8)
        partialUtf8 = remaining
        val text = String(utf8Bytes, Charsets.UTF_8)
        return TelnetResult(text, msdp, responses, gmcp)
    }

    // Append the byte to sbPayload unless the SB payload is already at the 128KB
    // cap, in which case set `oversized` so the subnegotiation is ignored at IAC SE.
    private fun appendToPayload(b: Byte) {
        // The cap is 131072 bytes (128 KiB). Bytes past it are discarded, but parsing continues so
        // that IAC SE is still found.
        if (sbPayload.size() < 131072) {
            sbPayload.write(b.toInt() and 0xFF)
        } else {
            oversized = true
        }
    }

    // Split a byte array into (complete UTF-8, remainder) to avoid decoding partial sequences
    private fun splitCompleteUtf8(bytes: ByteArray): Pair<ByteArray, ByteArray> {
        if (bytes.isEmpty()) return Pair(bytes, ByteArray(0))
        var trailingCount = 1
        var i = bytes.size - 1
        // Walks back over at most the last four bytes, skipping continuation bytes until it finds
        // a lead byte that gives the expected sequence length.
        while (i >= 0 && i >= bytes.size - 4) {
            val b = bytes[i].toInt()
            if ((b and 0x80) != 0) {
                trailingCount = when {
                    (b and 0xE0) == 0xC0 -> 2
                    (b and 0xF0) == 0xE0 -> 3
                    (b and 0xF8) == 0xF0 -> 4
                    (b and 0xC0) == 0x80 -> {
                        i--
                        continue
                    }
                    else -> 1
                }
            }
            val seqLen = bytes.size - i
            // Example: for ... E2 82 AC, i stops at E2 with trailingCount 3 and seqLen 3, so the
            // whole array counts as complete.
            if (seqLen >= trailingCount) break
            // The sequence is short of its lead byte's length, so it is cut off and returned as
            // the remainder.
            return Pair(bytes.copyOf(i), bytes.copyOfRange(i, bytes.size))
        }
        // Reached when the last four bytes are all continuation bytes; everything is then decoded
        // as is.
        return Pair(bytes, ByteArray(0))
    }

    private fun handleTtypeSb(payload: List<Byte>, responses: MutableList<ByteArray>) {
        // A first byte of 1 means SEND. Example: the first three requests get the three names in
        // order, and every later request repeats "MTTS 141".
        if (payload.firstOrNull() != 1.toByte()) return
        val name = TTYPE_RESPONSES[ttypeCount.coerceAtMost(TTYPE_RESPONSES.size - 1)]
        ttypeCount++
        responses.add(buildTtype(name))
    }

    private fun handleCharsetSb(payload: List<Byte>, responses: MutableList<ByteArray>) {
        if (payload.firstOrNull() != 1.toByte()) return
        // Bytes are mapped one to one to chars and upper-cased, so "UTF-8" matches anywhere in the
        // offered list, whatever its case. No reply is sent unless UTF-8 is offered.
        val names = payload.drop(1).map { (it.toInt() and 0xFF).toChar() }.joinToString("").uppercase()
        if (names.contains("UTF-8")) {
            responses.add(buildCharsetAccepted("UTF-8"))
        }
    }

    /**
     * Subnegotiations for any other option are ignored.
     */
    private fun dispatchSb(opt: Byte, payload: ByteArray, msdp: MutableMap<String, String>, responses: MutableList<ByteArray>) {
        when {
            opt == OPT_TTYPE -> handleTtypeSb(payload.toList(), responses)
            opt == OPT_CHARSET -> handleCharsetSb(payload.toList(), responses)
            opt == OPT_MSDP -> parseMsdp(payload, msdp)
        }
    }

    private fun parseMsdp(payload: ByteArray, msdp: MutableMap<String, String>) {
        var pos = 0
        while (pos < payload.size) {
            // Bytes before a VAR marker are skipped. A name with no VAL after it ends parsing, and
            // a later duplicate name overwrites the earlier value.
            if (payload[pos] != MSDP_VAR) { pos++; continue }
            pos++ // skip VAR
            // Collect variable name until VAL or end
            val nameSb = StringBuilder()
            while (pos < payload.size && payload[pos] != MSDP_VAL) {
                nameSb.append((payload[pos].toInt() and 0xFF).toChar())
                pos++
            }
            if (pos >= payload.size) break
            pos++ // skip VAL

            val (value, newPos) = parseValue(payload, pos)
            pos = newPos
            msdp[nameSb.toString()] = value
        }
    }

    private fun parseValue(payload: ByteArray, startPos: Int): Pair<String, Int> {
        var pos = startPos
        // A VAL at the very end of the payload yields an empty value.
        if (pos >= payload.size) return Pair("", pos)

        when (payload[pos]) {
            MSDP_ARRAY_OPEN -> {
                // Array → values space-joined
                pos++
                val elements = mutableListOf<String>()
                // Example: VAL ARRAY_OPEN VAL "a" VAL "b" ARRAY_CLOSE gives "a b". Empty elements
                // are left out.
                while (pos < payload.size && payload[pos] != MSDP_ARRAY_CLOSE) {
                    if (payload[pos] == MSDP_VAL) {
                        pos++
                        val elemSb = StringBuilder()
                        while (pos < payload.size && payload[pos] != MSDP_VAL && payload[pos] != MSDP_ARRAY_CLOSE) {
                            elemSb.append((payload[pos].toInt() and 0xFF).toChar())
                            pos++
                        }
                        if (elemSb.isNotEmpty()) elements.add(elemSb.toString())
                    } else {
                        pos++
                    }
                }
                if (pos < payload.size && payload[pos] == MSDP_ARRAY_CLOSE) pos++
                return Pair(elements.joinToString(" "), pos)
            }
            MSDP_TABLE_OPEN -> {
                // Table → raw payload for tables
                pos++
                val tableSb = StringBuilder()
                // depth tracks nested tables. Inner open and close markers are kept in the raw
                // string, while the outermost close is dropped. An unterminated table returns the
                // rest of the payload.
                var depth = 1
                while (pos < payload.size && depth > 0) {
                    when (payload[pos]) {
                        MSDP_TABLE_OPEN -> { depth++; tableSb.append((payload[pos].toInt() and 0xFF).toChar()) }
                        MSDP_TABLE_CLOSE -> {
                            depth--
                            if (depth > 0) tableSb.append((payload[pos].toInt() and 0xFF).toChar())
                        }
                        else -> tableSb.append((payload[pos].toInt() and 0xFF).toChar())
                    }
                    pos++
                }
                return Pair(tableSb.toString(), pos)
            }
            else -> {
                // Scalar — collect until VAR or end
                val sb = StringBuilder()
                // A scalar runs to the next VAR, so any other marker bytes before it become part
                // of the value.
                while (pos < payload.size && payload[pos] != MSDP_VAR) {
                    sb.append((payload[pos].toInt() and 0xFF).toChar())
                    pos++
                }
                return Pair(sb.toString(), pos)
            }
        }
    }

    private fun buildNaws(): ByteArray {
        // Width and height are sent as big-endian 16-bit values, so only the low 16 bits of each
        // are kept.
        val w = cols; val h = rows
        // IAC SB NAWS widthHi widthLo heightHi heightLo IAC SE
        return byteArrayOf(
            IAC, SB, OPT_NAWS,
            (w shr 8).toByte(), w.toByte(),
            (h shr 8).toByte(), h.toByte(),
            IAC, SE
        )
    }

    private fun buildTtype(name: String): ByteArray {
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        // IAC SB TTYPE IS(0) name IAC SE
        val out = ByteArray(6 + nameBytes.size)
        var i = 0
        out[i++] = IAC
        out[i++] = SB
        out[i++] = OPT_TTYPE
        out[i++] = 0
        nameBytes.forEach { out[i++] = it }
        out[i++] = IAC
        out[i++] = SE
        return out
    }

    private fun buildCharsetAccepted(charset: String): ByteArray {
        val nameBytes = charset.toByteArray(Charsets.US_ASCII)
        // IAC SB CHARSET ACCEPTED(2) name IAC SE
        val out = ByteArray(6 + nameBytes.size)
        var i = 0
        out[i++] = IAC
        out[i++] = SB
        out[i++] = OPT_CHARSET
        out[i++] = 2 // ACCEPTED
        nameBytes.forEach { out[i++] = it }
        out[i++] = IAC
        out[i++] = SE
        return out
    }
}
