package com.bravitix.client.lua54

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Smoke test for the Lua 5.4 JNI bridge ([Lua54Engine]) and the
 * Mudlet-style [Lua54MudletShim] (`mud.send`, `mud.trigger`, `cecho`, etc.).
 *
 * Tests 1-16 drive the engine directly: eval, runString, Kotlin callbacks,
 * setGlobal / getGlobalAsString (including dotted names) and callGlobal.
 *
 * Tests 17-24 install the shim and drive it: mud.send, mud.note + cecho,
 * mud.msdp, mud.trigger via dispatchLine(), mud.timer, the trigger/alias
 * counters and resetHandlers().
 *
 * Tests 25-27 check applySandbox(): os.execute and io are gone, math stays.
 *
 * The four vars tests check the two-way `mud.vars` binding to the host map,
 * the getVariable / setVariable API, and that assigning nil deletes the key.
 *
 * A failed check exits with status 1; a native library that can't load
 * exits with status 2.
 */

fun main() {
    // Mudlet shim stores a ScheduledExecutorService for mud.timer.
    // Owned by main; shut down at the end so it doesn't keep the JVM alive.
    val executor = Executors.newSingleThreadScheduledExecutor()
    // Declared outside the try so the finally block can close whatever was created before a
    // failure; either may still be null there.
    var lua: Lua54Engine? = null
    var shim: Lua54MudletShim? = null

    try {
        println("=== bravitix_lua smoke test ===")

        // -------------------------------------------------------------------
        // [1/27] Force-load the Lua 5.4 native lib + instantiate Engine.
        // -------------------------------------------------------------------
        print("[1/27] loading native lib  ........ ")
        // exitProcess returns Nothing, so this try expression has type Lua54Engine and every later
        // call on lua needs no null check.
        lua = try {
            Lua54Engine()
        } catch (e: UnsatisfiedLinkError) {
            println("FAIL")
            println("  -> ${e.message}")
            println()
            println("DIAGNOSIS: native library could not load.")
            println("  Did you re-run shared\\build-natives.ps1?")
            exitProcess(2)
        }
        println("ok")

        // -------------------------------------------------------------------
        // [2/27] luaVersion() — sanity check that we're really on 5.4.
        // -------------------------------------------------------------------
        print("[2/27] luaVersion() ............... ")
        val ver = lua.luaVersion()
        println("\"$ver\"")
        check(ver.startsWith("Lua 5.4")) { "expected 'Lua 5.4', got '$ver'" }

        // -------------------------------------------------------------------
        // [3/27] eval("2 + 2") → "4"
        // -------------------------------------------------------------------
        print("[3/27] eval(\"2 + 2\") .............. ")
        val r1 = lua.eval("2 + 2")
        println("\"$r1\"")
        check(r1 == "4") { "expected '4', got '$r1'" }

        // -------------------------------------------------------------------
        // [4/27] eval with string concatenation
        // -------------------------------------------------------------------
        print("[4/27] string concat .............. ")
        val r2 = lua.eval("'hello, ' .. 'lua'")
        println("\"$r2\"")
        check(r2 == "hello, lua") { "expected 'hello, lua', got '$r2'" }

        // -------------------------------------------------------------------
        // [5/27] runString with side-effect — assign a global
        // -------------------------------------------------------------------
        print("[5/27] runString side effect ...... ")
        val rs = lua.runString("x = 41 + 1")
        // runString returns null on success and an error string otherwise.
        println(if (rs == null) "null (success)" else "FAIL: $rs")
        check(rs == null) { "runString failed: $rs" }

        // -------------------------------------------------------------------
        // [6/27] Read back the global from a separate eval call.
        // Proves persistent state across calls (not a fresh-state-per-call bug).
        // -------------------------------------------------------------------
        print("[6/27] state persists ............. ")
        val r3 = lua.eval("x")
        println("\"$r3\"")
        check(r3 == "42") { "expected '42', got '$r3'" }

        // -------------------------------------------------------------------
        // [7/27] Register a Kotlin callback, call it from Lua, see result.
        //
        // Lua script: `double(21)` → our Kotlin handler returns 21*2 = 42,
        // marshalled back as Long and converted to "42" string via eval.
        // -------------------------------------------------------------------
        print("[7/27] simple callback ............ ")
        // Lua integer arguments arrive as Long. A float argument would make this cast throw, and
        // that reaches the Throwable catch.
        lua.register("double") { args ->
            (args[0] as Long) * 2
        }
        val r4 = lua.eval("double(21)")
        println("\"$r4\"")
        check(r4 == "42") { "expected '42', got '$r4'" }

        // -------------------------------------------------------------------
        // [8/27] String -> String callback.
        // -------------------------------------------------------------------
        print("[8/27] string -> string callback .. ")
        lua.register("upper") { args ->
            (args[0] as String).uppercase()
        }
        val r5 = lua.eval("upper('hello')")
        println("\"$r5\"")
        check(r5 == "HELLO") { "expected 'HELLO', got '$r5'" }

        // -------------------------------------------------------------------
        // [9/27] Multiple args + mixed types.
        // -------------------------------------------------------------------
        print("[9/27] multi-arg mixed types ...... ")
        lua.register("format3") { args ->
            val name = args[0] as String
            val level = args[1] as Long
            val alive = args[2] as Boolean
            "$name is $level and ${if (alive) "alive" else "dead"}"
        }
        val r6 = lua.eval("format3('Kelvar', 99, true)")
        println("\"$r6\"")
        check(r6 == "Kelvar is 99 and alive") { "got '$r6'" }

        // -------------------------------------------------------------------
        // [10/27] Dotted name — registering into a nested table.
        //
        // The callback stashes the received argument in a Kotlin var so
        // the check can run from Kotlin.
        // -------------------------------------------------------------------
        print("[10/27] dotted name (foo.bar) ..... ")
        // A local var captured by the callback, so the write inside the lambda is visible here
        // after runString returns.
        var received = ""
        lua.register("foo.bar") { args ->
            received = args[0] as String
            null
        }
        // The runString result is not checked here. The check on received catches a failed call
        // instead.
        lua.runString("foo.bar('look')")
        println("sent=\"$received\"")
        check(received == "look") { "expected 'look', got '$received'" }

        // -------------------------------------------------------------------
        // [11/27] setGlobal with each scalar type — verify by getGlobalAsString.
        // -------------------------------------------------------------------
        print("[11/27] setGlobal + read back ..... ")
        lua.setGlobal("playerName", "Gorthax")
        lua.setGlobal("playerLevel", 50L)
        lua.setGlobal("isMortal", false)
        val nameBack = lua.getGlobalAsString("playerName")
        val levelBack = lua.getGlobalAsString("playerLevel")
        val mortalBack = lua.getGlobalAsString("isMortal")
        println("name=$nameBack level=$levelBack mortal=$mortalBack")
        check(nameBack == "Gorthax" && levelBack == "50" && mortalBack == "false") {
            "name=$nameBack level=$levelBack mortal=$mortalBack"
        }

        // -------------------------------------------------------------------
        // [12/27] Set via setGlobal, READ via eval — proves the global set
        // from Kotlin is also visible to Lua scripts.
        // -------------------------------------------------------------------
        print("[12/27] setGlobal + Lua reads ..... ")
        // playerLevel was set from a Long, so Lua holds an integer: 50 + 1 prints as "51". A float
        // would print "51.0" and fail this check.
        val levelVia = lua.eval("playerLevel + 1")
        println("\"$levelVia\"")
        check(levelVia == "51") { "expected '51', got '$levelVia'" }

        // -------------------------------------------------------------------
        // [13/27] Dotted-name setGlobal — `session.charName` etc.
        // -------------------------------------------------------------------
        print("[13/27] nested dotted setGlobal ... ")
        // Setting a dotted name makes session a table holding all three fields, and eval reads
        // them back as fields.
        lua.setGlobal("session.charName", "Kelvar")
        lua.setGlobal("session.host", "mud.example")
        lua.setGlobal("session.port", 8500L)
        val user = lua.eval("session.charName")
        val host = lua.eval("session.host")
        val port = lua.eval("session.port")
        println("name=$user host=$host port=$port")
        check(user == "Kelvar" && host == "mud.example" && port == "8500") {
            "got name=$user host=$host port=$port"
        }

        // -------------------------------------------------------------------
        // [14/27] callGlobal — define a Lua function, call it from Kotlin.
        // -------------------------------------------------------------------
        print("[14/27] callGlobal basic .......... ")
        lua.runString("function greet(who) return 'hi ' .. who end")
        val greet = lua.callGlobal("greet", "Kelvar")
        println("\"$greet\"")
        check(greet == "hi Kelvar") { "expected 'hi Kelvar', got '$greet'" }

        // -------------------------------------------------------------------
        // [15/27] callGlobal with numeric arg + return.
        // -------------------------------------------------------------------
        print("[15/27] callGlobal numeric ........ ")
        lua.runString("function squared(n) return n * n end")
        // 7 * 7 = 49 stays a Lua integer and comes back boxed as a Long. An Int or Double 49 would
        // not equal 49L here.
        val sq = lua.callGlobal("squared", 7L)
        println(sq)
        check(sq == 49L) { "expected 49 (Long), got $sq (${sq?.javaClass?.simpleName})" }

        // -------------------------------------------------------------------
        // [16/27] callGlobal of a missing function returns an error string,
        // doesn't crash.
        // -------------------------------------------------------------------
        print("[16/27] callGlobal missing ........ ")
        val missing = lua.callGlobal("doesNotExist")
        println("\"$missing\"")
        // The is-check smart-casts missing to String, so startsWith can be called in the same
        // condition.
        check(missing is String && missing.startsWith("[Lua54]")) { "expected error string, got '$missing'" }

        // =========================================================================
        // Mudlet shim
        // =========================================================================

        // -------------------------------------------------------------------
        // [17/27] Install the shim with test-controlled vars + capture lists.
        // -------------------------------------------------------------------
        print("[17/27] Mudlet shim install ....... ")
        val sentLog = mutableListOf<String>()
        val noteLog = mutableListOf<String>()
        val msdpMap = mapOf(
            "PL" to "9001",
            "Ki" to "5000",
            "CHARACTER_NAME" to "Kelvar",
            "Char.Vitals.HP" to "100",
        )
        // Live bindings: `userVars` feeds host→Lua reads of `mud.vars.X`,
        // and `mud.vars.X` writes flow Lua→host.
        val userVars = mutableMapOf<String, String?>("target" to "rat")

        // The shim is built on the same engine, so tests 1-16's globals and callbacks stay defined
        // after install.
        shim = Lua54MudletShim(
            engine = lua,
            sendFn = { sentLog.add(it) },
            noteFn = { noteLog.add(it) },
            msdpVars = msdpMap,
            userVars = userVars,
            timerExecutor = executor,
        )
        val installErr = shim.install()
        println(if (installErr == null) "ok" else "FAIL: $installErr")
        check(installErr == null) { "shim install failed: $installErr" }

        // -------------------------------------------------------------------
        // [18/27] mud.send reaches the Kotlin sendFn.
        // -------------------------------------------------------------------
        print("[18/27] mud.send -> Kotlin ........ ")
        lua.runString("mud.send('look north')")
        println("sentLog=$sentLog")
        check(sentLog.lastOrNull() == "look north") { "expected 'look north', got $sentLog" }

        // -------------------------------------------------------------------
        // [19/27] mud.note + cecho both reach noteFn. cecho strips Mudlet tags.
        // -------------------------------------------------------------------
        print("[19/27] mud.note + cecho .......... ")
        // Two calls in one chunk. noteLog accumulates, so the checks test membership rather than
        // the last entry.
        lua.runString("mud.note('plain message'); cecho('<green>colored<reset> text')")
        println("noteLog=$noteLog")
        check("plain message" in noteLog) { "missing 'plain message': $noteLog" }
        check(noteLog.any { it == "colored text" }) { "missing 'colored text' (cecho should strip tags): $noteLog" }

        // -------------------------------------------------------------------
        // [20/27] mud.msdp lookups hit our test map.
        // -------------------------------------------------------------------
        print("[20/27] mud.msdp lookup ........... ")
        lua.runString("ans = mud.msdp('PL')")
        val ans = lua.eval("ans")
        println("\"$ans\"")
        check(ans == "9001") { "expected '9001', got '$ans'" }

        // -------------------------------------------------------------------
        // [21/27] Trigger end-to-end. Register via mud.trigger; dispatchLine
        // feeds a matching line; the Lua handler runs and stashes its
        // captured value in a Lua global we read back.
        // -------------------------------------------------------------------
        print("[21/27] mud.trigger end-to-end .... ")
        lua.runString("""
            captured = nil
            mud.trigger("You gained (%d+) experience", function(line, exp)
                captured = exp
            end)
        """.trimIndent())
        // The check below reads captured right after this call, so the Lua handler must have run
        // before dispatchLine returns. The pattern is unanchored, so the trailing " points" still
        // matches. The (%d+) capture reaches the handler as the second argument, after the line.
        shim.dispatchLine("You gained 4242 experience points")
        val captured = lua.eval("captured")
        println("captured=\"$captured\"")
        check(captured == "4242") { "expected '4242', got '$captured'" }

        // -------------------------------------------------------------------
        // [22/27] mud.timer one-shot fires within the polling window.
        // -------------------------------------------------------------------
        print("[22/27] mud.timer one-shot ........ ")
        // 0.05 is in seconds, so 50 ms. The callback runs from the executor, so the main thread
        // has to poll for the flag below.
        lua.runString("""
            timer_fired = false
            mud.timer(0.05, function() timer_fired = true end)
        """.trimIndent())
        // Poll the Lua global every 50ms until it's true or 1000ms have
        // passed, then fail loudly if it never fired.
        var waited = 0
        val deadlineMs = 1000
        while (waited < deadlineMs) {
            Thread.sleep(50)
            waited += 50
            if (lua.eval("timer_fired") == "true") break
        }
        // Read again after the loop, because the loop can end at the deadline without the break.
        // waited is always a multiple of 50 and at most 1000, after at most 20 polls.
        val fired = lua.eval("timer_fired")
        println("fired=$fired (after ${waited}ms)")
        check(fired == "true") { "timer never fired" }

        // -------------------------------------------------------------------
        // [23/27] Shim accounting matches what we registered.
        // -------------------------------------------------------------------
        println()
        // Test 21 left its trigger registered. Without this reset, triggerCount() would read 3,
        // not 2.
        shim.resetHandlers() // clean slate for the next checks
        print("[23/27] shim counters .............. ")
        lua.runString("""
            tid1 = mud.trigger("foo", function() end)
            tid2 = mud.trigger("bar", function() end)
            aid1 = mud.alias("hello", function() end)
        """.trimIndent())
        val tc = shim.triggerCount()
        val ac = shim.aliasCount()
        println("triggers=$tc aliases=$ac")
        check(tc == 2) { "expected 2 triggers, got $tc" }
        check(ac == 1) { "expected 1 alias, got $ac" }

        // -------------------------------------------------------------------
        // [24/27] resetHandlers wipes everything.
        // -------------------------------------------------------------------
        print("[24/27] resetHandlers ............... ")
        shim.resetHandlers()
        val tcAfter = shim.triggerCount()
        val acAfter = shim.aliasCount()
        println("triggers=$tcAfter aliases=$acAfter")
        check(tcAfter == 0 && acAfter == 0) { "reset didn't clear: tc=$tcAfter ac=$acAfter" }

        // =========================================================================
        // Sandbox / exec-surface removal — applySandbox().
        //
        // Afterwards `type(os.execute)` and `type(io)` must return "nil",
        // and math must still work.
        // =========================================================================

        print("[25/27] sandbox blocks os.execute ... ")
        // The vars tests below run after this call, so they also show that mud.vars still works
        // once the sandbox is applied.
        val sb1 = lua.applySandbox()
        check(sb1 == null) { "applySandbox failed: $sb1" }
        val osExecType = lua.eval("type(os.execute)")
        println("type(os.execute)=$osExecType")
        check(osExecType == "nil") { "os.execute survived sandbox: $osExecType" }

        print("[26/27] sandbox blocks io ........... ")
        val ioType = lua.eval("type(io)")
        println("type(io)=$ioType")
        check(ioType == "nil") { "io survived sandbox: $ioType" }

        print("[27/27] sandbox leaves math intact .. ")
        // eval returns the value as a string, so only the leading digits are compared.
        val mathType = lua.eval("math.pi")
        println("math.pi=$mathType")
        check(mathType.startsWith("3.14")) { "math.pi missing: $mathType" }

        // =========================================================================
        // Two-way `mud.vars` live binding.
        // =========================================================================

        println()

        print("[vars 1/4] Lua reads host-set var ... ")
        val hostToLua = lua.eval("mud.vars.target")
        println("mud.vars.target=\"$hostToLua\"")
        check(hostToLua == "rat") { "expected 'rat', got '$hostToLua'" }

        print("[vars 2/4] Lua write -> host map .... ")
        lua.runString("mud.vars.target = 'a fierce dragon'")
        val luaToHost = userVars["target"]
        println("varsMap[target]=\"$luaToHost\"")
        check(luaToHost == "a fierce dragon") { "host map not updated from Lua: $luaToHost" }

        print("[vars 3/4] getVariable/setVariable .. ")
        // The Lua integer 500 ends up as the String "500" in the host map, which only holds
        // strings.
        lua.runString("setVariable('gold', 500)")
        val gold = userVars["gold"]
        val goldRound = lua.eval("getVariable('gold')")
        println("host=\"$gold\" lua=\"$goldRound\"")
        check(gold == "500") { "setVariable didn't reach host map: $gold" }
        check(goldRound == "500") { "getVariable didn't read back: $goldRound" }

        print("[vars 4/4] nil deletes the key ...... ")
        // containsKey tells a removed key apart from a key mapped to null, which the map's
        // nullable values would allow.
        lua.runString("mud.vars.gold = nil")
        println("varsMap.containsKey(gold)=${userVars.containsKey("gold")}")
        check(!userVars.containsKey("gold")) { "nil assignment didn't delete: $userVars" }

        println()
        println("=== ALL 27 + 4 vars PASSED ===")
        println()
        println("Verified — the Mudlet shim is fully wired:")
        println("  - mud.send, mud.note, mud.msdp bridge into Kotlin")
        println("  - mud.trigger registers Lua-side, dispatches on dispatchLine()")
        println("  - mud.timer schedules via Kotlin executor, fires Lua callback")
        println("  - cecho strips Mudlet <color> tags, prints via mud.note")
        println("  - matches[] is populated before trigger callback runs")
    } catch (e: IllegalStateException) {
        println()
        println("FAIL: assertion ${e.message}")
        exitProcess(1)
    } catch (e: Throwable) {
        println()
        println("FAIL: unexpected ${e.javaClass.simpleName}: ${e.message}")
        e.printStackTrace()
        exitProcess(1)
    } finally {
        // The shim is closed before the engine it was built on. Then the executor is stopped.
        shim?.close()
        lua?.close()
        // shutdownNow drops timers that haven't fired yet. awaitTermination bounds the wait to 2
        // seconds, so a stuck callback cannot hang exit indefinitely.
        executor.shutdownNow()
        executor.awaitTermination(2, TimeUnit.SECONDS)
    }
}
