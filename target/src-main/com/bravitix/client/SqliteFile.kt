package com.bravitix.client

/**
 * Object [SqliteFile]: a minimal, **read-only** SQLite database file
 * reader — just enough to pull rows out of a named table.
 *
 * Supports table B-tree pages (leaf and interior), root discovery through
 * the schema table on page 1, the record serial types, and overflow chains.
 * Anything else it meets — other page types, reserved serial types,
 * text encodings other than UTF-8 — throws [SqliteFormatException]
 * rather than silently returning partial data. This is not a
 * general-purpose reader.
 */
object SqliteFile {

    class SqliteFormatException(msg: String) : Exception(msg)

    /** A decoded row. Column values come back as [Long] (integers), [Double]
     *  (floats), [String] (text, UTF-8), [ByteArray] (blobs), or null. */
    class Row(val rowid: Long, private val values: List<Any?>) {
        val size: Int get() = values.size
        operator fun get(i: Int): Any? = values.getOrNull(i)
        fun str(i: Int) = get(i) as? String
        fun int(i: Int): Long? = when (val v = get(i)) { is Long -> v; is Double -> v.toLong(); else -> null }
    }

    /** Read every row of `SELECT * FROM <table>`. */
    fun readTable(bytes: ByteArray, tableName: String): List<Row> {
        val db = Db(bytes)
        val schema = mutableListOf<Row>()
        db.walkTable(1, schema) // page 1 is always the root of sqlite_schema (aka sqlite_master)
        val meta = schema.firstOrNull {
            it.str(0) == "table" && it.str(1).equals(tableName, ignoreCase = true)
        } ?: throw SqliteFormatException("table '$tableName' not found")
        val rootpage = meta.int(3)?.toInt() ?: throw SqliteFormatException("table '$tableName' has no root page")
        val rows = mutableListOf<Row>()
        db.walkTable(rootpage, rows)
        return rows
    }

    /** True if [bytes] looks like a SQLite 3 database (header magic only). */
    fun looksLikeSqlite(bytes: ByteArray): Boolean {
        val magic = "SQLite format 3"
        return bytes.size >= magic.length + 1 &&
            magic.indices.all { bytes[it] == magic[it].code.toByte() } &&
            bytes[magic.length] == 0.toByte()
    }

    private class Db(val b: ByteArray) {
        val pageSize: Int
        val usable: Int
        init {
            if (!looksLikeSqlite(b)) throw SqliteFormatException("not a SQLite database")
            val ps = be16(16)
            pageSize = if (ps == 1) 65536 else ps
            if (pageSize < 512 || b.size < pageSize) throw SqliteFormatException("bad page size $ps")
            usable = pageSize - (b[20].toInt() and 0xff)
            // Text encoding at offset 56: 1 (or unset 0) = UTF-8, all we support.
            val enc = be32(56)
            if (enc != 1 && enc != 0) throw SqliteFormatException("unsupported text encoding $enc (only UTF-8)")
        }

        fun be16(off: Int): Int = ((b[off].toInt() and 0xff) shl 8) or (b[off + 1].toInt() and 0xff)
        fun be32(off: Int): Int =
            ((b[off].toInt() and 0xff) shl 24) or ((b[off + 1].toInt() and 0xff) shl 16) or
            ((b[off + 2].toInt() and 0xff) shl 8) or (b[off + 3].toInt() and 0xff)

        fun pageOff(page: Int): Int {
            val off = (page - 1L) * pageSize
            if (page < 1 || off + pageSize > b.size) throw SqliteFormatException("page $page out of range")
            return off.toInt()
        }

        /** Varint (1..9 bytes, big-endian, 7 bits/byte). Returns (value, bytesRead). */
        fun varint(off: Int): Pair<Long, Int> {
            var v = 0L
            for (i in 0 until 8) {
                val c = b[off + i].toLong() and 0xff
                v = (v shl 7) or (c and 0x7f)
                if (c and 0x80L == 0L) return v to (i + 1)
            }
            v = (v shl 8) or (b[off + 8].toLong() and 0xff) // 9th byte contributes all 8 bits
            return v to 9
        }

        /** Depth-first walk of the B-tree rooted at [page], appending rows to [out]
         *  in rowid order. Handles both leaf (0x0d) and interior (0x05) pages. */
        fun walkTable(page: Int, out: MutableList<Row>) {
            val base = pageOff(page)
            val hdr = base + (if (page == 1) 100 else 0) // page 1 has the 100-byte file header first
            val type = b[hdr].toInt() and 0xff
            val cellCount = be16(hdr + 3)
            when (type) {
                0x0d -> { // table leaf
                    val ptrArray = hdr + 8
                    for (i in 0 until cellCount) {
                        var p = base + be16(ptrArray + i * 2)
                        val (payloadSize, n1) = varint(p); p += n1
                        val (rowid, n2) = varint(p); p += n2
                        out += decodeRecord(rowid, readPayload(p, payloadSize.toInt()))
                    }
                }
                0x05 -> { // table interior: children, then rightmost child
                    val ptrArray = hdr + 12
                    for (i in 0 until cellCount) {
                        val child = be32(base + be16(ptrArray + i * 2))
                        walkTable(child, out)
                    }
                    walkTable(be32(hdr + 8), out)
                }
                else -> throw SqliteFormatException("unexpected b-tree page type $type on page $page")
            }
        }

        /** Reassemble a cell payload, following the overflow chain if it spills
         *  past the local portion. */
        fun readPayload(off: Int, total: Int): ByteArray {
            val maxLocal = usable - 35
            if (total <= maxLocal) return b.copyOfRange(off, off + total)
            val minLocal = (usable - 12) * 32 / 255 - 23
            val surplus = minLocal + (total - minLocal) % (usable - 4)
            val local = if (surplus <= maxLocal) surplus else minLocal
            val out = ByteArray(total)
            System.arraycopy(b, off, out, 0, local)
            var written = local
            var link = be32(off + local)
            while (written < total) {
                if (link == 0) throw SqliteFormatException("overflow chain truncated")
                val p = pageOff(link)
                link = be32(p)
                val chunk = minOf(total - written, usable - 4)
                System.arraycopy(b, p + 4, out, written, chunk)
                written += chunk
            }
            return out
        }

        /** Decode a record into a list of column values. */
        fun decodeRecord(rowid: Long, p: ByteArray): Row {
            fun pvarint(off: Int): Pair<Long, Int> { // same encoding, over a byte[] payload
                var v = 0L
                for (i in 0 until 8) {
                    val c = p[off + i].toLong() and 0xff
                    v = (v shl 7) or (c and 0x7f)
                    if (c and 0x80L == 0L) return v to (off + i + 1)
                }
                v = (v shl 8) or (p[off + 8].toLong() and 0xff)
                return v to (off + 9)
            }
            var (hdrLen, cursor) = pvarint(0)
            val serials = mutableListOf<Long>()
            while (cursor < hdrLen) { val (s, n) = pvarint(cursor); serials += s; cursor = n }
            var pos = hdrLen.toInt()
            val values = ArrayList<Any?>(serials.size)
            for (s in serials) {
                when {
                    s == 0L -> values += null
                    s in 1..6L -> { // big-endian two's-complement int, variable width
                        val size = intArrayOf(0, 1, 2, 3, 4, 6, 8)[s.toInt()]
                        var v = 0L
                        for (i in 0 until size) v = (v shl 8) or (p[pos + i].toLong() and 0xff)
                        if (size < 8 && (v and (1L shl (size * 8 - 1))) != 0L)
                            v = v or (-1L shl (size * 8))
                        values += v; pos += size
                    }
                    s == 7L -> { // IEEE big-endian double
                        var bits = 0L
                        for (i in 0 until 8) bits = (bits shl 8) or (p[pos + i].toLong() and 0xff)
                        values += java.lang.Double.longBitsToDouble(bits); pos += 8
                    }
                    s == 8L -> values += 0L
                    s == 9L -> values += 1L
                    s >= 12 && s % 2L == 0L -> {
                        val len = ((s - 12) / 2).toInt()
                        values += p.copyOfRange(pos, pos + len); pos += len // BLOB
                    }
                    s >= 13 -> {
                        val len = ((s - 13) / 2).toInt()
                        values += String(p, pos, len, Charsets.UTF_8); pos += len // TEXT
                    }
                    else -> throw SqliteFormatException("reserved serial type $s")
                }
            }
            return Row(rowid, values)
        }
    }
}
