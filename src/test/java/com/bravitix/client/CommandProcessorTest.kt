/*
 * Unit tests of CommandProcessor.process and processGroup. Sends go to the sent list, notes to the
 * notes list, and variables to the vars map. JUnit makes a new instance for each test, so these
 * start empty each time. A test that sets aliasExpander removes it in a finally block, so no
 * expander is left for the tests that follow.
 */
package com.bravitix.client

import org.junit.Assert.assertEquals
import org.junit.Test

class CommandProcessorTest {
    private val sent = mutableListOf<String>()
    private val notes = mutableListOf<String>()
    private val vars = mutableMapOf<String, String>()

    /**
     * Passes the same vars map on every call, so values set by #math or #var carry over to later
     * commands in the same test.
     */
    private fun run(cmd: String, captures: List<String> = emptyList(), msdp: Map<String, String> = emptyMap()) =
        CommandProcessor.process(cmd, captures, vars, msdp, { sent += it }, { notes += it })

    @Test fun mathIfElseAndSubstitution() {
        run("#math hp 40+2")
        assertEquals("42", vars["hp"])
        // hp is 42, so the first body runs and sends "say big 42".
        run("#if {@hp > 40} {say big @hp} {say small}")
        // The condition is false, so the else body runs, with %1 replaced by the first capture,
        // "cap".
        run("#if {@hp < 40} {say big} {say small %1}", captures = listOf("cap"))
        run("drink @msdp.THIRST", msdp = mapOf("THIRST" to "7"))
        assertEquals(listOf("say big 42\r\n", "say small cap\r\n", "drink 7\r\n"), sent)
    }

    @Test fun repeatCountSendsEachTime() {
        run("#3 north")
        // The "#3" prefix sends the command three times, each with "\r\n" appended.
        assertEquals(List(3) { "north\r\n" }, sent)
    }

    @Test fun consumedAliasIsNotAlsoSent() {
        // An expander answering an empty list consumed the command (a Lua alias did).
        CommandProcessor.aliasExpander.set { c -> if (c == "lua") emptyList() else null }
        try { run("lua"); run("look") } finally { CommandProcessor.aliasExpander.remove() }
        assertEquals(listOf("look\r\n"), sent)
    }

    @Test fun aliasesInsideIfBodiesExpandOnceAndStopAtTheCap() {
        var luaCalls = 0
        // "foo" expands to an #if whose body is foo again; the expected "foo\r\n" shows that the
        // inner foo is sent as it stands instead of expanding again. "lua" reaches the expander
        // exactly once and sends nothing.
        CommandProcessor.aliasExpander.set { c -> when (c) { "foo" -> listOf("#if {1==1} {foo}"); "lua" -> { luaCalls++; emptyList() }; else -> null } }
        try { run("foo"); run("#if {1==1} {lua}") } finally { CommandProcessor.aliasExpander.remove() }
        assertEquals(listOf("foo\r\n"), sent)
        assertEquals(1, luaCalls)
    }

    @Test fun ifChainBodiesKeepTheirNestedBlocks() {
        // Each #if and #else is a separate list entry, and processGroup treats them as one chain;
        // the nested #if blocks inside the bodies must stay whole for "say b" and "say f" to be
        // sent.
        CommandProcessor.processGroup(listOf("#if {1==1} {#if {1==1} {say b};say c}", "#else {say d}"), emptyList(), vars, emptyMap(), { sent += it }, { notes += it })
        CommandProcessor.processGroup(listOf("#if {1==0} {say a}", "#else {#if {1==1} {say f};say g}"), emptyList(), vars, emptyMap(), { sent += it }, { notes += it })
        assertEquals(listOf("say b\r\n", "say c\r\n", "say f\r\n", "say g\r\n"), sent)
    }

    @Test fun breakAndContinueInsideIfReachTheLoop() {
        run("#var i 0")
        // Trace: i=1 sends "say w1"; i=2 hits #continue and skips the say; i=3 sends "say w3"; i=4
        // hits #break, so nothing more is sent.
        run("#while {@i<10} {#math i @i+1;#if {@i==2} {#continue};#if {@i==4} {#break};say w@i}")
        run("#var i 0")
        // The same loop with #elseif gives v1 and v3, so #break inside an elseif body also reaches
        // the loop.
        run("#while {@i<10} {#math i @i+1;#if {@i==2} {#continue};#elseif {@i==4} {#break};say v@i}")
        assertEquals(listOf("say w1\r\n", "say w3\r\n", "say v1\r\n", "say v3\r\n"), sent)
    }
}
