/*
 * Relays RTK correction data from an NTRIP caster to a receiver over a Bluetooth serial socket,
 * and passes the receiver's NMEA lines to the app. connect runs the whole setup on a daemon
 * thread. It opens the Bluetooth socket, then the caster's TCP socket, sends the request and
 * checks the reply. After that a second thread copies caster bytes to the receiver while the first
 * reads receiver lines. Both loops share one Conn, whose ended flag lets only the first loop to
 * finish report. Every callback is posted to the main looper.
 */
package com.example.ntripclient

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Relays NTRIP corrections from a caster to an RTK receiver over Bluetooth SPP, and the
 * receiver's NMEA sentences to the app (GGA also up to the caster).
 */
class NtripClient {
    // One connection: its sockets, callbacks and the guard for its single terminal callback.
    private class Conn(val cb: ConnectionCallbacks) {
        /**
         * closeAll iterates this while the worker thread may still be adding sockets through keep,
         * which a copy-on-write list tolerates.
         */
        val sockets = CopyOnWriteArrayList<Closeable>()
        /**
         * Set by the first end, or by connect when it replaces this connection, which silences any
         * later callback.
         */
        val ended = AtomicBoolean()
        /**
         * Written by disconnect on the caller's thread and read on the worker threads.
         */
        @Volatile var byUser = false

        /**
         * If disconnect has already happened, the new socket is closed at once, so the worker's
         * next call on it fails instead of running on.
         */
        fun <T : Closeable> keep(s: T): T = s.also { sockets += it; if (byUser) it.close() }

        fun close() {
            // IOExceptions are swallowed so that one failing close does not skip the remaining
            // sockets.
            for (s in sockets) try { s.close() } catch (e: IOException) {}
        }
    }

    /**
     * Only the newest connection is reachable here, so disconnect affects just that one.
     */
    @Volatile private var conn: Conn? = null

    @SuppressLint("MissingPermission")
    fun connect(server: String, port: Int, user: String, password: String, mountpoint: String, device: BluetoothDevice, callbacks: ConnectionCallbacks) {
        // A previous connection is dropped without callbacks.
        conn?.let { it.ended.set(true); it.close() }
        val c = Conn(callbacks)
        conn = c
        thread(isDaemon = true) {
            try {
                post { callbacks.onStatus("Bluetooth 장치 연결 중...") }
                // The socket is registered before the blocking connect, so a disconnect during the
                // connect can close it and interrupt the wait.
                val bt = c.keep(device.createRfcommSocketToServiceRecord(SPP_UUID))
                bt.connect()
                post { callbacks.onStatus("NTRIP 서버 연결 중...") }
                val tcp = c.keep(Socket())
                tcp.connect(InetSocketAddress(server, port), TIMEOUT_MS)
                val out = tcp.getOutputStream()
                out.write(request("/$mountpoint", user, password))
                out.flush()
                val input = tcp.getInputStream()
                // Read byte by byte so that the binary correction data following the headers stays
                // in the stream for relayRtcm.
                val status = readLine(input)
                // For an HTTP/1.x 200 reply, header lines are skipped up to the blank line. An
                // "ICY 200" reply goes straight to data, and any other status is treated as a
                // refusal.
                if (httpOk(status)) {
                    while (readLine(input).isNotEmpty()) {}
                } else if (!status.startsWith("ICY 200")) {
                    throw IOException("NTRIP 로그인 거부: $status")
                }
                post { callbacks.onConnected() }
                // This thread then stays in readNmea, so the two directions run concurrently on
                // one Conn.
                thread(isDaemon = true) { relayRtcm(c, input, bt.outputStream) }
                readNmea(c, bt.inputStream, out)
            } catch (e: Exception) {
                fail(c, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun disconnect() {
        conn?.let { it.byUser = true; it.close() }
    }

    // caster → receiver
    private fun relayRtcm(c: Conn, input: InputStream, bt: OutputStream) {
        val buf = ByteArray(4096)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                bt.write(buf, 0, n)
                bt.flush()
                // buf is refilled by the next read before the posted block runs, so the callback
                // gets its own copy.
                val data = buf.copyOf(n)
                post { c.cb.onRtcmData(data, n) }
            }
        } catch (e: IOException) {}
        // Reached on end of stream or on a read/write error. After a user disconnect, fail reports
        // onDisconnected instead.
        fail(c, "NTRIP 서버 연결 끊김")
    }

    // receiver → app, GGA also → caster
    private fun readNmea(c: Conn, input: InputStream, caster: OutputStream) {
        try {
            val reader = input.bufferedReader(Charsets.US_ASCII)
            while (true) {
                val line = reader.readLine()?.trim() ?: break
                post { c.cb.onNmeaSentence(line) }
                // Non-GGA lines stop here. GGA lines are also forwarded to the caster with a CRLF
                // ending.
                val data = NmeaData.fromGga(line) ?: continue
                post { c.cb.onNmeaData(data) }
                caster.write("$line\r\n".toByteArray(Charsets.US_ASCII))
                caster.flush()
            }
        } catch (e: IOException) {}
        end(c) { c.cb.onDisconnected() }
    }

    private fun fail(c: Conn, message: String) {
        // Read on the worker thread before posting, so the choice of callback is fixed at this
        // moment.
        val byUser = c.byUser
        end(c) { if (byUser) c.cb.onDisconnected() else c.cb.onError(message) }
    }

    // Only the first end of a connection is reported; every end closes both sockets.
    private fun end(c: Conn, callback: () -> Unit) {
        // Only the first caller wins the compare-and-set. Closing the sockets on every call
        // unblocks the other loop, whose own end then posts nothing.
        if (c.ended.compareAndSet(false, true)) post(callback)
        c.close()
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val TIMEOUT_MS = 10_000
        private val main by lazy { Handler(Looper.getMainLooper()) }

        private fun post(block: () -> Unit) {
            main.post { block() }
        }

        private fun request(path: String, user: String, password: String): ByteArray {
            // Basic auth over "user:password", for example "a:b" becomes "YTpi".
            val auth = Base64.getEncoder().encodeToString("$user:$password".toByteArray())
            return "GET $path HTTP/1.0\r\nUser-Agent: NTRIP MapNavigation/1.0\r\nAuthorization: Basic $auth\r\n\r\n".toByteArray()
        }

        /**
         * "HTTP/1.1 200 OK" gives true, while "HTTP/1.1 401 Unauthorized" gives false because its
         * second token is "401".
         */
        private fun httpOk(status: String) = status.startsWith("HTTP/1.") && status.split(' ').getOrNull(1) == "200"

        // Reads one line byte by byte, so nothing after it is consumed.
        private fun readLine(input: InputStream): String {
            val sb = StringBuilder()
            while (true) {
                val b = input.read()
                // End of stream returns whatever was read so far, so a closed stream yields an
                // empty string and ends the header loop.
                if (b < 0 || b == '\n'.code) return sb.toString()
                if (b != '\r'.code) sb.append(b.toChar())
            }
        }

        fun fetchMountPoints(server: String, port: Int, user: String, password: String, callback: (List<String>, String?) -> Unit) {
            thread(isDaemon = true) {
                val result: Pair<List<String>, String?> = try {
                    Socket().use { s ->
                        s.connect(InetSocketAddress(server, port), TIMEOUT_MS)
                        s.soTimeout = TIMEOUT_MS
                        s.getOutputStream().apply { write(request("/", user, password)); flush() }
                        val reader = s.getInputStream().bufferedReader()
                        val first = reader.readLine().orEmpty()
                        if (!first.startsWith("SOURCETABLE 200") && !httpOk(first)) {
                            throw IOException("소스테이블 응답 없음: $first")
                        }
                        // Lines are read until ENDSOURCETABLE or end of stream. An
                        // "STR;MOUNT1;..." record yields "MOUNT1".
                        generateSequence { reader.readLine() }
                            .takeWhile { it.trim() != "ENDSOURCETABLE" }
                            .filter { it.startsWith("STR;") }
                            .mapNotNull { it.split(';').getOrNull(1) }
                            .toList() to null
                    }
                } catch (e: Exception) {
                    // On failure the list is empty and the message is set. On success the message
                    // is null.
                    emptyList<String>() to (e.message ?: e.javaClass.simpleName)
                }
                post { callback(result.first, result.second) }
            }
        }

        /**
         * Maps GGA fix-quality codes to labels. Null, 3 and any other unlisted value fall to the
         * last label.
         */
        fun getFixQualityDescription(quality: Int?): String = when (quality) {
            0 -> "위치 없음"
            1 -> "단독측위(GPS)"
            2 -> "DGPS"
            4 -> "RTK고정(FIX)"
            5 -> "RTK부동(FLOAT)"
            6 -> "추정"
            else -> "알 수 없음"
        }
    }
}
