/*
 * Checks the CMUD importer against a small package built on disk with Android's SQLite. It checks
 * that the importer recognises the file, writes one Lua file named after the package's desc entry,
 * and reports the one entry it cannot carry over. makeCmudPkg is also used by LuaSessionTest.
 */
package com.bravitix.client

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Makes a small CMUD package (an SQLite file with the settings and desc tables) for the tests. */
fun makeCmudPkg(dir: File): ByteArray {
    val f = File(dir, "test.pkg")
    val db = SQLiteDatabase.openOrCreateDatabase(f, null)
    // Sixteen untyped columns c0 to c15; each insert below fills seven of them and leaves the rest
    // NULL.
    db.execSQL("CREATE TABLE settings (" + (0..15).joinToString(",") { "c$it" } + ")")
    db.execSQL("CREATE TABLE desc (a, b, c, name)")
    // 'Tiny' in the name column becomes the prefix of the output file, Tiny_cmud.lua.
    db.execSQL("INSERT INTO desc VALUES (1, 2, 3, 'Tiny')")
    val ins = "INSERT INTO settings (c0, c1, c2, c4, c7, c13, c15) VALUES (?, ?, ?, ?, ?, ?, ?)"
    db.execSQL(ins, arrayOf<Any>(1, 2, 0, 0, 1, "hi", "say hello %1"))       // alias
    db.execSQL(ins, arrayOf<Any>(2, 5, 0, 0, 1, "^You are hungry", "eat bread"))  // trigger
    db.execSQL(ins, arrayOf<Any>(3, 2, 0, 0, 1, "bad", "#beep;#frob x"))     // flagged alias
    db.close()
    // The file is read only after close, so every write is in the returned bytes.
    return f.readBytes()
}

@RunWith(RobolectricTestRunner::class)
class CmudImporterTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun importsAliasesAndTriggersToOneLuaFile() {
        val bytes = makeCmudPkg(tmp.root)
        assertTrue(CmudImporter.looksLikeCmudPkg(bytes))
        val r = CmudImporter.importPkg(bytes, tmp.root, "test.pkg")
        // The error list is the failure message, so a failed run shows what the importer reported.
        assertTrue(r.errors.toString(), r.errors.isEmpty())
        val lua = File(tmp.root, "Tiny_cmud.lua").readText()
        assertTrue(lua.contains("mud.alias(") && lua.contains("say hello %1") && lua.contains("eat bread"))
        // Only the row whose commands are "#beep;#frob x" is flagged, and it is reported by its
        // name "bad".
        assertEquals(listOf("bad"), r.flaggedEntities.map { it.name })
    }
}
