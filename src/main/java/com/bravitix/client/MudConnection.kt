package com.bravitix.client

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The telnet connection to a game server. The socket is opened and read on a thread of its own and
 * written by a single writer thread, so [connect] and [send] never block the caller. Incoming bytes
 * pass through a [TelnetParser] (reset on each connect); its negotiation replies go back to the
 * server, and text, MSDP and GMCP are posted to the callbacks through [mainHandler].
 */
class MudConnection(
    private val host: String,
    private val port: Int,
    private val mainHandler: MainHandler,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val onText: (String) -> Unit,
    private val onMsdp: (Map<String, String>) -> Unit,
    private val onGmcp: (pkg: String, json: String, receivedAtMs: Long) -> Unit,
) {
    private val parser = TelnetParser()
    private val writer = ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
        Thread(r, "mud-write-$host:$port").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    /** The socket being opened or open; null when there is none. Guarded by this. */
    private var socket: Socket? = null
    private var connections = 0L

    /** True until a connect succeeds and again from the moment the connection is gone. */
    @Volatile var isDisconnected = true
        private set

    /** Number of the open connection, null while there is none; [sendGmcp] drops sends meant for another. */
    @Volatile var readyEpoch: Long? = null
        private set

    /** Opens the connection unless one is open or being opened. */
    @Synchronized fun connect() {
        if (socket != null) return
        val s = Socket()
        socket = s
        Thread({ read(s) }, "mud-read-$host:$port").apply { isDaemon = true }.start()
    }

    fun disconnect() {
        synchronized(this) { socket }?.let { close(it) }
    }

    /** Queues raw bytes for the server; dropped while disconnected. */
    fun send(bytes: ByteArray) {
        val s = synchronized(this) { if (isDisconnected) null else socket } ?: return
        writer.execute {
            try {
                s.getOutputStream().apply { write(bytes); flush() }
            } catch (e: IOException) {
                close(s)
            }
        }
    }

    /** Asks the server to report the space-separated MSDP variables [names]. */
    fun requestMsdpVariables(names: String) {
        val payload = ByteArrayOutputStream()
        payload.write(MSDP_VAR); payload.write("REPORT".toByteArray())
        names.split(' ').filter { it.isNotEmpty() }.forEach { payload.write(MSDP_VAL); payload.write(it.toByteArray()) }
        send(subnegotiation(OPT_MSDP, payload.toByteArray()))
    }

    /** Sends the window size; it is also kept as the answer to the server's next DO NAWS, queued in order with it. */
    fun sendNaws(cols: Int, rows: Int) {
        synchronized(this) {
            parser.cols = cols; parser.rows = rows
            send(subnegotiation(OPT_NAWS, byteArrayOf((cols shr 8).toByte(), cols.toByte(), (rows shr 8).toByte(), rows.toByte())))
        }
    }

    /** A telnet NOP, so an idle connection shows traffic. */
    fun sendKeepaliveNow() = send(byteArrayOf(IAC.toByte(), NOP.toByte()))

    /** Sends "[pkg] [json]" over GMCP; with an [epoch], only while that connection is still the open one. */
    fun sendGmcp(pkg: String, json: String, epoch: Long? = null) {
        if (epoch != null && epoch != readyEpoch) return
        send(subnegotiation(OPT_GMCP, "$pkg $json".toByteArray()))
    }

    private fun read(s: Socket) {
        try {
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            s.tcpNoDelay = true
            synchronized(this) {
                if (socket !== s) return
                parser.reset()
                readyEpoch = ++connections
                isDisconnected = false
                mainHandler.post(onConnected)
            }
            val input = s.getInputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // Replies are queued under the lock that computed them, so a size given meanwhile follows them.
                val result = synchronized(this) {
                    if (socket === s) parser.process(buffer.copyOf(n)).also { r -> r.responses.forEach { send(it) } } else null
                } ?: break
                val receivedAt = System.currentTimeMillis()
                if (result.text.isNotEmpty()) mainHandler.post { onText(result.text) }
                if (result.msdp.isNotEmpty()) mainHandler.post { onMsdp(result.msdp) }
                result.gmcp.forEach { (pkg, json) -> mainHandler.post { onGmcp(pkg, json, receivedAt) } }
            }
        } catch (e: IOException) {
            // A refused, failed or closed connection ends here like one the server closed.
        } catch (e: IllegalArgumentException) {
            // So does a port out of range.
        }
        close(s)
    }

    /** Ends [s] once: the state is set before onDisconnected is posted. */
    private fun close(s: Socket) {
        synchronized(this) {
            if (socket !== s) return
            socket = null
            isDisconnected = true
            readyEpoch = null
            mainHandler.post(onDisconnected)
        }
        try { s.close() } catch (e: IOException) {}
    }

    /** IAC SB [option] payload IAC SE, with 0xFF in the payload doubled. */
    private fun subnegotiation(option: Int, payload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(IAC); out.write(SB); out.write(option)
        for (b in payload) {
            out.write(b.toInt() and 0xFF)
            if (b.toInt() and 0xFF == IAC) out.write(IAC)
        }
        out.write(IAC); out.write(SE)
        return out.toByteArray()
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val IAC = 255
        const val SB = 250
        const val SE = 240
        const val NOP = 241
        const val OPT_NAWS = 31
        const val OPT_MSDP = 69
        const val OPT_GMCP = 201
        const val MSDP_VAR = 1
        const val MSDP_VAL = 2
    }
}
