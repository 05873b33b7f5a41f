// A stand-in for an NTRIP caster (RTK correction server) for tests and local runs; not a real caster.
package stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Speaks NTRIP 1.0 on 127.0.0.1: source table on `GET /`, RTCM from [sendRtcm] to logged-in clients. */
class NtripCasterStub(private val mountPoints: List<String>, private val user: String, private val password: String) : Closeable {
    private val server = ServerSocket()
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val clients = CopyOnWriteArrayList<Socket>()
    private val lines = CopyOnWriteArrayList<String>()

    /** Lines (GGA sentences) sent up by logged-in clients, trimmed. */
    val receivedLines: List<String> get() = lines
    val port: Int get() = server.localPort

    fun start(): NtripCasterStub {
        server.bind(InetSocketAddress("127.0.0.1", 0))
        thread(isDaemon = true) {
            try {
                while (true) {
                    val s = server.accept()
                    sockets += s
                    thread(isDaemon = true) { serve(s) }
                }
            } catch (e: IOException) {}
        }
        return this
    }

    private fun serve(s: Socket) {
        try {
            val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val out = s.getOutputStream()
            fun reply(text: String) {
                out.write(text.toByteArray(Charsets.ISO_8859_1))
                out.flush()
            }
            val path = input.readLine()?.split(' ')?.getOrNull(1) ?: return
            val headers = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
            val auth = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
            when {
                // Every mount point is listed with the same fixed format, system, country and
                // position fields, not with details of an actual correction stream.
                path == "/" -> reply(
                    "SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n" +
                        mountPoints.joinToString("") { "STR;$it;$it;RTCM 3.2;;2;GPS+GLO;STUB;KOR;37.57;126.98;1;0;stub;none;B;N;9600;\r\n" } +
                        "ENDSOURCETABLE\r\n"
                )
                headers.none { it.startsWith("Authorization:", true) && it.substringAfter(':').trim() == auth } ->
                    reply("HTTP/1.0 401 Unauthorized\r\n\r\n")
                // An unknown mount point gets a plain 404 here, whereas an NTRIP 1.0 caster
                // answers a request for an invalid or missing mount point with its source table.
                path.removePrefix("/") !in mountPoints -> reply("HTTP/1.0 404 Not Found\r\n\r\n")
                else -> {
                    reply("ICY 200 OK\r\n")
                    clients += s
                    while (true) {
                        lines += (input.readLine() ?: break).trim()
                    }
                }
            }
        } catch (e: IOException) {
        } finally {
            clients -= s
            sockets -= s
            s.close()
        }
    }

    /** Writes [bytes] to every logged-in client. */
    fun sendRtcm(bytes: ByteArray) {
        for (c in clients) try {
            c.getOutputStream().apply { write(bytes); flush() }
        } catch (e: IOException) {}
    }

    fun loggedInClients(): Int = clients.size

    override fun close() {
        server.close()
        for (s in sockets) s.close()
    }
}
