/*
 * Runs the VPN. A START intent builds a TUN interface, then either gives its descriptor to a
 * game-route Session or relays its DNS packets over DoH on a worker thread. STOP, revocation or a
 * failed start tears it down. Every state change is published with the current mode, and the
 * running flag, the counters and the session live in the companion as process-wide state.
 */
package com.selnenix.vanilla_dns.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import events.TunnelEvents
import ir.vanillapp.grmobile.Session
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class DnsVpnService : VpnService() {
    @Volatile
    private var tun: ParcelFileDescriptor? = null
    /**
     * Set by each start and sent with every event, so a later stop reports the mode of the last
     * start.
     */
    private var mode = "dns"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.selnenix.vanilla_dns.START" -> start(intent)
            "com.selnenix.vanilla_dns.STOP" -> shutdown("stopped")
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() = shutdown("stopped")

    override fun onDestroy() {
        // shutdown nulls tun before stopSelf brings the service here, so a normal stop publishes
        // "stopped" only once.
        if (tun != null) shutdown("stopped")
        super.onDestroy()
    }

    private fun start(intent: Intent) {
        val dohUrl = intent.getStringExtra("doh_url").orEmpty()
        val config = intent.getStringExtra("gr_config")
        mode = if (config == null) "dns" else "gameroute"
        publish("connecting", dohUrl)
        try {
            val channel = NotificationChannel("tunnel", "VPN", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            startForeground(1, Notification.Builder(this, "tunnel").setSmallIcon(android.R.drawable.ic_lock_lock).build())
            // In DNS mode only the /32 route to the DNS address enters the tunnel, so the relay
            // sees only queries sent to that server.
            val builder = Builder().addAddress(InetAddress.getByName("10.111.222.1"), 32).addDnsServer(DNS).addRoute(DNS, 32)
            if (config != null) builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
            // Releasing first lets a repeated START replace the old interface and session; the old
            // relay loop exits once tun is no longer its descriptor.
            release()
            // establish returns null when VPN consent is missing; the thrown error reaches the
            // catch and becomes an "error" shutdown.
            val pfd = builder.establish() ?: error("VPN permission revoked")
            tun = pfd
            if (config != null) {
                tunnelSession = Session(
                    pfd.fd, config, intent.getStringExtra("gr_key").orEmpty(), dohUrl,
                    intent.getStringExtra("gr_apps").orEmpty(), intent.getBooleanExtra("gr_kill", false),
                )
            } else {
                val bootstrap = intent.getStringArrayListExtra("bootstrap").orEmpty().map(InetAddress::getByName)
                val http = OkHttpClient.Builder()
                // Every hostname, the DoH host included, then resolves to the bootstrap addresses.
                if (bootstrap.isNotEmpty()) http.dns(object : Dns { override fun lookup(hostname: String) = bootstrap })
                Thread { relay(pfd, http.build(), dohUrl) }.start()
            }
            running.set(true)
            publish("connected", dohUrl)
        } catch (e: Exception) {
            shutdown("error", e.toString())
        }
    }

    private fun relay(pfd: ParcelFileDescriptor, client: OkHttpClient, dohUrl: String) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val packet = ByteBuffer.allocate(32767)
        try {
            while (tun === pfd) {
                val length = input.read(packet.array())
                // IPv4 UDP to port 53 (only DNS is routed here); answered with UDP checksum 0
                if (length < 28 || packet[0].toInt() != 0x45 || packet[9].toInt() != 17 || packet.getShort(22).toInt() != 53) {
                    // Reads of zero bytes or end of stream return at once, so the sleep keeps the
                    // loop from spinning.
                    if (length <= 0) Thread.sleep(20)
                    continue
                }
                val body = packet.array().copyOfRange(28, length).toRequestBody(MIME.toMediaType())
                val answer = try {
                    client.newCall(Request.Builder().url(dohUrl).post(body).build()).execute()
                        .use { if (it.code == 200) it.body!!.bytes() else null }
                } catch (_: IOException) {
                    null
                }
                // Non-200 replies and network errors leave the query unanswered and only count a
                // failure.
                if (answer == null) {
                    failureCount.incrementAndGet()
                    continue
                }
                // Reuses the query's 28 header bytes. It sets the total length, swaps the
                // addresses, sends from port 53 back to the query's source port, and writes (8 +
                // answer size) shl 16 as UDP length with checksum 0, so a 40-byte answer writes
                // 0x00300000.
                val reply = ByteBuffer.wrap(packet.array().copyOf(28) + answer).putShort(2, (28 + answer.size).toShort())
                    .putShort(10, 0).putInt(12, packet.getInt(16)).putInt(16, packet.getInt(12))
                    .putShort(20, 53).putShort(22, packet.getShort(20)).putInt(24, 8 + answer.size shl 16)
                // Ones-complement sum of the ten header words, folded by % 0xFFFF: words totalling
                // 0x2FFFE fold to 1, so the checksum written is 0xFFFE.
                val sum = (0 until 20 step 2).sumOf { reply.getShort(it).toInt() and 0xFFFF } % 0xFFFF
                output.write(reply.putShort(10, (0xFFFF - sum).toShort()).array())
                successCount.incrementAndGet()
            }
        } catch (_: IOException) {
        }
    }

    private fun release() {
        tunnelSession?.stop()
        tunnelSession = null
        val pfd = tun
        // tun is cleared before the close so that the relay's identity check fails even if its
        // read does not.
        tun = null
        pfd?.close()
    }

    private fun shutdown(state: String, detail: String = "") {
        release()
        running.set(false)
        publish(state, detail)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun publish(state: String, detail: String) =
        TunnelEvents.publish(mapOf("state" to state, "detail" to detail, "mode" to mode))

    companion object {
        val running = AtomicBoolean(false)
        val successCount = AtomicInteger()
        val failureCount = AtomicInteger()
        var tunnelSession: Session? = null

        private const val MIME = "application/dns-message"
        private val DNS = InetAddress.getByName("10.111.222.2")
    }
}
