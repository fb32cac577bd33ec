// Stand-in for a DoH server (RFC 8484 POST, HTTP on 127.0.0.1): A records from a table.
package doh

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class DohServer(private val table: Map<String, String>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port = server.address.port

    init {
        server.createContext("/dns-query") { exchange ->
            val body = answer(exchange.requestBody.readBytes())
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(query: ByteArray): ByteArray {
        var name = ""
        var i = 12
        while (query[i] > 0) {
            name += "." + String(query, i + 1, query[i].toInt())
            i += query[i] + 1
        }
        // Names outside the table and queries of any type other than A get NXDOMAIN here, where a
        // real DoH server would resolve them.
        val address = table[name.drop(1)]?.takeIf { query[i + 2].toInt() == 1 } // QTYPE A
        val head = query.copyOf(i + 5)
        head[2] = (0x80 or (query[2].toInt() and 0x79)).toByte() // QR; opcode and RD kept
        head[3] = if (address == null) 0x83.toByte() else 0x80.toByte() // RA; NXDOMAIN or NOERROR
        head.fill(0, 6, 12)
        if (address == null) return head
        head[7] = 1
        return head + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + InetAddress.getByName(address).address
    }
}
