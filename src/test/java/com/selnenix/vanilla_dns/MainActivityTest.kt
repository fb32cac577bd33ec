/*
 * Robolectric tests that drive MainActivity through its channel handlers the way Dart would.
 * ShadowTunBuilder turns the VPN interface into a plain file: query appends a hand-built IPv4 DNS
 * packet, and the relay reads it and writes its reply right after, with DohServer answering on
 * loopback. tunnel chains call and deliver into a full prepare, start, query, snapshot and stop
 * cycle.
 */
package com.selnenix.vanilla_dns

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import billing.StoreClient
import com.selnenix.vanilla_dns.tunnel.DnsVpnService
import doh.DohServer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.nio.ByteBuffer

val tun = File("target/tun")

/** The TUN device's stand-in: a file. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    // Empties the file on every establish. The relay's input and output streams share this one
    // descriptor and its offset, so each reply lands right after the query it just read.
    @Implementation
    fun establish() = ParcelFileDescriptor.open(tun.apply { writeText("") }, ParcelFileDescriptor.MODE_READ_WRITE)
}

/** Plays Dart and the system around MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
abstract class Host {
    lateinit var activity: MainActivity
    private val service by lazy { Robolectric.buildService(DnsVpnService::class.java).create() }

    @Before
    fun launch() {
        CrashReporter.installed = false // each test is a new app process
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun handler(channel: String) = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers[channel]

    fun call(method: String, args: Map<String, Any?> = mapOf(), channel: String = "vanilla/dns_tunnel", permission: Int? = null): Any? {
        // Unit marks "no reply yet", because null is a valid reply.
        var reply: Any? = Unit
        (handler(channel) as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
        if (permission != null) shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, permission, null)
        await { reply != Unit }
        return reply
    }

    fun await(done: () -> Boolean) {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // before it times out.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }

    fun deliver() = service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 0)

    fun query(name: String): ByteBuffer {
        // Encodes the name as length-prefixed labels: "game.example" gives 1+4 and 1+7 bytes, 13
        // in all.
        val question = name.split('.').fold(ByteArray(0)) { all, label -> all + label.length.toByte() + label.toByteArray() }
        // 20 IPv4, 8 UDP and 12 DNS header bytes, plus the name's terminating zero and 4
        // type/class bytes, so 45 + 13 = 58 for "game.example".
        val size = 45 + question.size
        val start = tun.length().toInt() + size
        // An IPv4 header with protocol 17 and a zero checksum, a UDP header from port 12345 to 53,
        // and a DNS header with ID 0x1234 and one question, followed by the question itself.
        tun.appendBytes(
            ByteBuffer.allocate(size).putInt(0x45 shl 24 or size).putInt(0).putInt(0x40110000).putInt(0x0A6FDE01)
                .putInt(0x0A6FDE02).putInt(12345 shl 16 or 53).putInt(size - 20 shl 16).putInt(0x12340100)
                .putInt(0x10000).putInt(0).put(question).put(0).putInt(0x10001).array(),
        )
        // A counted failure means that no reply will come, so the result is then empty.
        await { tun.length() > start || DnsVpnService.failureCount.get() > 0 }
        return ByteBuffer.wrap(tun.readBytes(), start, tun.length().toInt() - start).slice()
    }

    /** Replies to prepare and start, the address of [name], replies to snapshot and stop, events. */
    fun tunnel(doh: DohServer, name: String, between: () -> Unit = {}): List<Any?> {
        val events = ArrayList<Any?>()
        (handler("vanilla/dns_tunnel_events") as EventChannel.StreamHandler)
            .onListen(null, object : EventChannel.EventSink { override fun success(event: Any?) { events += event } })
        // Drops whatever onListen delivered at once, such as a status remembered from an earlier
        // test.
        events.clear()
        val replies = listOf(
            call("prepare", permission = Activity.RESULT_OK),
            call("start", mapOf("doh_url" to "http://doh.test:${doh.port}/dns-query", "bootstrap" to listOf("127.0.0.1"))),
        )
        deliver()
        // The last four bytes are the A record's address; and 255 undoes signed bytes, giving e.g.
        // 10.1.2.3.
        val answer = query(name).run { (limit() - 4 until limit()).joinToString(".") { "${get(it).toInt() and 255}" } }
        between()
        return replies + answer + call("snapshot") + call("stop") + deliver().let { events }
    }
}

class MainActivityTest : Host() {
    @Test
    fun crashReportIsReadUntilCleared() {
        val crash = { method: String -> call(method, channel = "vanilla/diagnostics") }
        Thread { error("worker blew up") }.apply { start() }.join()
        assert(crash("lastCrash").toString().contains("worker blew up"))
        assertEquals(listOf(true, null), listOf(crash("clearCrash"), crash("lastCrash")))
        File(activity.filesDir, "last_crash.txt").writeText(" ")
        assertEquals(null, crash("lastCrash"))
    }

    @Test
    fun tunnelAnswersOverDohUntilStopped() {
        val doh = DohServer(mapOf("game.example" to "10.1.2.3"))
        val run = tunnel(doh, "game.example") {
            val reply = query("unknown.example") // NXDOMAIN from DNS:53 to the query's source, checksum valid
            val checksum = (0 until 20 step 2).sumOf { reply.getShort(it).toInt() and 0xFFFF } % 0xFFFF
            // Offset 28 holds ID 0x1234 and flags 0x8183 (0x80 or (0x01 and 0x79) is 0x81, and
            // 0x83 adds NXDOMAIN). Offset 16 holds the query's source as destination, and offset
            // 20 the ports 53 to 12345. A valid checksum folds the sum to 0.
            assertEquals(listOf(0x12348183, 0x0A6FDE01, 53 shl 16 or 12345, 0), listOf(28, 16, 20).map(reply::getInt) + checksum)
            doh.stop()
            // With the server gone the POST fails, a failure is counted and no reply is appended.
            assertEquals(0, query("game.example").limit())
        }
        // prepare and start both succeed. The snapshot minus detail shows 2 successes (the A
        // answer and the NXDOMAIN) and 1 failure (after doh.stop), and stop returns true.
        assertEquals(listOf(true, true, "10.1.2.3", "connected", 2, 1, "dns", true), run.take(3) + ((run[3] as Map<*, *>) - "detail").values + run[4])
        assertEquals(listOf("connecting", "connected", "stopped"), run.drop(5).map { (it as Map<*, *>)["state"] })
        assertEquals(listOf(false, false, false), listOf(DnsVpnService.running.get(), call("start"), call("prepare", permission = Activity.RESULT_CANCELED)))
        // A null prepare result means consent is already held, so prepare succeeds without asking.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, call("prepare"))
    }

    @Test
    fun gameRouteSessionRunsUntilStopped() {
        val keys = List(2) { call("gr_keypair") as Map<*, *> }
        assert(keys[0] != keys[1])
        val args = mapOf("doh_url" to "u", "config" to "c", "private_key" to "k", "kill_switch" to true, "apps" to listOf("a", "b"))
        // A missing config or an empty private key refuses the start.
        val idle = listOf(call("start_gameroute", args - "config"), call("start_gameroute", args + ("private_key" to "")))
        val calls = listOf("gr_usage", "gr_observations", "gr_set_apps", "gr_owner_lookup")
        // Without a session, usage and observations return null and set_apps returns false.
        assertEquals(listOf(false, false, null, null, false, true), idle + calls.map(::call))
        assertEquals(true, call("start_gameroute", args))
        deliver()
        val session = DnsVpnService.tunnelSession!!
        val made = session.run { listOf(config, privateKey, dohUrl, apps, killSwitch) }
        assertEquals(true, call("gr_set_apps", mapOf("apps" to listOf("d"))))
        assertEquals(
            listOf("c", "k", "u", "a\nb", true, session.usage(), session.observations(), "d"),
            made + call("gr_usage") + call("gr_observations") + session.apps,
        )
        call("stop")
        deliver()
        assertEquals(listOf(false, null), listOf(session.running, DnsVpnService.tunnelSession))
    }

    @Test
    fun appsAndIconsOfInstalledApps() {
        val pm = shadowOf(activity.packageManager)
        for ((name, flags) in listOf("Zed" to 0, "Amy" to 0, "Sys" to ApplicationInfo.FLAG_SYSTEM)) {
            val info = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name; this.flags = flags }
            pm.installPackage(PackageInfo().apply { packageName = name; applicationInfo = info })
        }
        // Sys has the system flag, so only Amy and Zed come back, ordered by label.
        assertEquals(listOf("Amy", "Zed").map { mapOf("package" to it, "label" to it) }, call("gr_apps"))
        pm.setApplicationIcon("Zed", ColorDrawable(-65536))
        // Requested sizes of 500 and 10 give 192- and 24-pixel PNGs, and no size gives 96; Amy,
        // with no icon set, is not among the keys.
        for ((size, pixels) in listOf(500 to 192, 10 to 24, null to 96)) {
            val icons = call("gr_app_icons", mapOf("packages" to listOf("Zed", "Amy"), "size" to size)) as Map<*, *>
            val png = icons["Zed"] as ByteArray
            assertEquals(listOf("Zed", pixels), icons.keys.toList() + BitmapFactory.decodeByteArray(png, 0, png.size).width)
        }
    }

    @Test
    fun billingIsUnpaidUnlessTheStoreSaysPaid() {
        val calls = { listOf("purchases", "purchase", "restore").map { call(it, mapOf("product" to "premium"), "vanilla/store_billing") } }
        // The default StoreClient owns nothing and buys nothing, and "restore" is not handled.
        assertEquals(listOf(listOf<String>(), false, "notImplemented"), calls())
        StoreClient.instance = object : StoreClient() {
            override fun ownedProducts() = listOf("premium")
            override fun purchase(product: String) = true
        }
        // A purchase call without a product is false, even though this client accepts everything.
        assertEquals(listOf(listOf("premium"), true, "notImplemented", false), calls() + call("purchase", channel = "vanilla/store_billing"))
        // instance is process-wide, so the default client is put back for later tests.
        StoreClient.instance = StoreClient()
    }
}
