package com.bravitix.client.lua54

import com.bravitix.client.DiagnosticLogger
import com.bravitix.client.MainHandler
import com.bravitix.client.PluginEngine
import java.io.File
import java.io.IOException
import java.util.concurrent.ScheduledExecutorService

/**
 * [PluginEngine] adapter around [Lua54Engine] + [Lua54MudletShim].
 *
 * Wiring notes:
 *  - The shim takes a `(String) -> Unit` sender + `(String) -> Unit` note-printer
 *    in its constructor.
 *  - Shutdown order: close the shim first, then close the engine.
 */
class Lua54EngineAdapter @Throws(IOException::class) constructor(
    sendFn:           (String) -> Unit,
    noteFn:           (String) -> Unit,
    msdp:             Map<String, String>,
    vars:             MutableMap<String, String>,
    executor:         ScheduledExecutorService,
    uiHandler:        MainHandler,
    dbPersistFile:    File? = null,
    pluginsDirProvider: (() -> File?)? = null,
    reloadFn:         (() -> Unit)? = null,
    zsPersistFn:      ((String) -> Unit)? = null,
    zsRestoreFn:      (() -> String?)?  = null,
) : PluginEngine {

    private val engine = Lua54Engine()
    private val shim: Lua54MudletShim

    init {
        // Apply the security sandbox at construction time — by the time
        // Lua54EngineAdapter has handed back to the caller the engine
        // is locked down.
        engine.applySandbox()?.let { err ->
            engine.close()
            // The caller never receives this object, so shutdown() can't run; the engine must be
            // closed here before throwing or its native state would leak.
            throw RuntimeException("Lua54EngineAdapter: sandbox failed: $err")
        }
        // The shim is built only after the sandbox is in place, so nothing it installs runs in an
        // unsandboxed engine.
        shim = Lua54MudletShim(
            engine             = engine,
            // The game reads one command per CRLF; the shim hands over the text as written.
            sendFn             = { cmd -> sendFn(if (cmd.endsWith("\n")) cmd else "$cmd\r\n") },
            noteFn             = noteFn,
            msdpVars           = msdp,
            userVars           = vars,
            timerExecutor      = executor,
            dbPersistFile      = dbPersistFile,
            pluginsDirProvider = pluginsDirProvider,
            reloadFn           = reloadFn,
            zsPersistFn        = zsPersistFn,
            zsRestoreFn        = zsRestoreFn,
        )
        shim.install()?.let { err ->
            engine.close()
            // Same reason as the sandbox failure: close the engine before throwing, since no
            // instance escapes the constructor.
            throw RuntimeException("Lua54EngineAdapter: Mudlet shim install failed: $err")
        }
    }

    override fun runFile(source: String, fileName: String): String? {
        // A Lua chunk name starting with '@' is shown as a file name in Lua error messages and
        // tracebacks.
        val err = shim.runStringSync(source, "@$fileName")
        // _postInit runs only after the script loads cleanly. pcall keeps its failure contained,
        // and its result is ignored, so only the script's own error is returned.
        if (err == null) {
            shim.runStringSync(
                "if type(_postInit) == 'function' then pcall(_postInit) end",
                "@_postInit"
            )
        }
        return err
    }

    override fun reset() { shim.resetHandlers() }

    override fun runTriggers(text: String)                                     { shim.dispatchLine(text) }
    override fun raiseEvent(eventName: String, vararg args: String)            { shim.dispatchEvent(eventName, *args) }
    override fun tryAlias(input: String): Boolean {
        // Wall-clock timing around the Lua alias-fn invocation.  Surfaces:
        //   - slow dispatches (Lua-side lock contention or compute)
        //   - exceptions thrown from the shim
        val t0 = System.currentTimeMillis()
        return try {
            val matched = shim.tryAlias(input)
            // Elapsed time includes any wait for the Lua lock, not just the alias body.
            val elapsed = System.currentTimeMillis() - t0
            // Only log slow ones (>500 ms is the threshold a human notices).
            if (elapsed > 500L) {
                DiagnosticLogger.log(
                    "Lua54",
                    "tryAlias SLOW  input='$input'  matched=$matched  " +
                    "elapsedMs=$elapsed — Lua lock contention or runaway alias body"
                )
            }
            matched
        } catch (t: Throwable) {
            DiagnosticLogger.log(
                "Lua54",
                "tryAlias THREW  input='$input'  ${t::class.simpleName}: ${t.message}"
            )
            // A throw is reported as "no alias matched", so the caller handles the input as if no
            // alias existed.
            false
        }
    }

    override val triggerCount: Int get() = shim.triggerCount()
    override val aliasCount:   Int get() = shim.aliasCount()
    override val timerCount:   Int get() = shim.timerCount()

    override fun shutdown() {
        // Order: shim first, then engine.
        runCatching { shim.close() }
        // Separate runCatching calls make sure the engine is closed even if closing the shim
        // throws. Both failures are swallowed.
        runCatching { engine.close() }
    }
}
