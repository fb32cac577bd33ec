/*
 * Connects the Flutter UI to the native DNS tunnel and reports tunnel state back to Dart.
 * Configuring the engine registers an event channel for tunnel events and method channels for
 * crash diagnostics, tunnel control and store billing. Most tunnel methods either answer at once
 * from `DnsVpnService`'s shared static state or run work on a background thread through
 * `background`. Starting and stopping the tunnel only sends intents to `DnsVpnService`. VPN
 * permission is asked for in two steps: `prepare` stores the pending result and `onActivityResult`
 * answers it.
 */
package com.selnenix.vanilla_dns

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import apps.listInstalledApps
import billing.storeBillingCall
import com.selnenix.vanilla_dns.tunnel.DnsVpnService
import events.TunnelEvents
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ir.vanillapp.grmobile.Grmobile
import java.io.ByteArrayOutputStream
import java.io.File

class MainActivity : FlutterActivity() {

    /**
     * Dart must use these exact channel names, and the billing name below, to reach the handlers
     * registered in configureFlutterEngine.
     */
    private val channelName = "vanilla/dns_tunnel"
    private val eventChannelName = "vanilla/dns_tunnel_events"
    private val diagnosticsChannelName = "vanilla/diagnostics"

    /**
     * Method-channel result for an in-flight VPN permission request, resolved and
     * cleared in [onActivityResult].
     */
    private var pendingPermission: MethodChannel.Result? = null

    /**
     * The handler is set before super.onCreate, so exceptions thrown while the Flutter activity
     * itself is set up also reach CrashHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the crash handler once per process, wrapping the previous default handler.
        if (!CrashReporter.installed) {
            CrashReporter.installed = true
            val filesDir = applicationContext.filesDir
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(previous, filesDir))
        }
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Tunnel state events pushed to Dart.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
            .setStreamHandler(TunnelEvents)

        // The crash report comes back as null when last_crash.txt is missing, can't be read, or is
        // blank after trimming. For example, a file holding only whitespace trims to "", and
        // ifEmpty turns that into null.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            diagnosticsChannelName,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "lastCrash" -> {
                    val file = File(applicationContext.filesDir, "last_crash.txt")
                    val report =
                        if (file.exists()) {
                            runCatching { file.readText().trim().ifEmpty { null } }.getOrNull()
                        } else {
                            null
                        }
                    result.success(report)
                }
                "clearCrash" -> {
                    // Whether delete succeeded is ignored, so Dart gets true even when no report
                    // file existed.
                    runCatching {
                        File(applicationContext.filesDir, "last_crash.txt").delete()
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // For snapshot, state is taken only from DnsVpnService.running. The map + snapshotExtras()
        // merge lets any extra key with the same name replace a base entry, because the right-hand
        // map wins.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // Game routing
                    "gr_owner_lookup" -> {
                        // Nothing is looked up here. The reply only says whether the device runs
                        // API 29 (Q) or later.
                        result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    }
                    "gr_keypair" -> background(result) {
                        val keys = Grmobile.generateKey()
                        mapOf(
                            "private" to keys.private,
                            "public" to keys.public,
                        )
                    }
                    "gr_usage" -> {
                        // Usage report of the active session, if any.
                        result.success(DnsVpnService.tunnelSession?.usage())
                    }
                    "gr_set_apps" -> {
                        // Re-scopes the running session to the given apps.
                        val session = DnsVpnService.tunnelSession
                        // A missing apps argument becomes an empty string. The reply is false only
                        // when no session is active, and true otherwise whatever setApps does.
                        session?.setApps(
                            (call.argument<List<String>>("apps") ?: emptyList())
                                .joinToString("\n"),
                        )
                        result.success(session != null)
                    }
                    "gr_observations" -> {
                        // Observations of the active session, if any.
                        result.success(DnsVpnService.tunnelSession?.observations())
                    }
                    "gr_apps" -> background(result) { listInstalledApps(this) }
                    "gr_app_icons" -> background(result) {
                        val packages = call.argument<List<String>>("packages") ?: emptyList()
                        // The requested size is clamped to 24..192 pixels: 300 becomes 192, 10
                        // becomes 24, and a missing value uses 96.
                        val size = (call.argument<Int>("size") ?: 96).coerceIn(24, 192)
                        val icons = HashMap<String, ByteArray>()
                        for (pkg in packages) {
                            // Packages whose icon can't be loaded or rendered are skipped.
                            try {
                                val drawable = packageManager.getApplicationIcon(pkg)
                                val bmp = Bitmap.createBitmap(
                                    size,
                                    size,
                                    Bitmap.Config.ARGB_8888,
                                )
                                // Without explicit bounds the drawable would draw at its own
                                // current bounds and might not fill the square bitmap.
                                drawable.setBounds(0, 0, size, size)
                                drawable.draw(Canvas(bmp))
                                val stream = ByteArrayOutputStream()
                                // PNG is lossless, so the quality value 100 has no effect. The
                                // bitmap is recycled only after its pixels are compressed into the
                                // stream.
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                                bmp.recycle()
                                // Each entry maps a package name to PNG bytes. A package listed
                                // twice is rendered again and overwrites its earlier entry.
                                icons[pkg] = stream.toByteArray()
                            } catch (_: Exception) {
                            }
                        }
                        icons
                    }
                    "start_gameroute" -> startGameRoute(call, result)
                    "prepare" -> prepare(result)
                    "start" -> start(
                        call.argument<String>("doh_url"),
                        call.argument<List<String>>("bootstrap"),
                        result,
                    )
                    "stop" -> stop(result)
                    "snapshot" -> result.success(
                        mapOf(
                            "state" to if (DnsVpnService.running.get()) {
                                "connected"
                            } else {
                                "stopped"
                            },
                            // Last status detail reported by the service, if any.
                            "detail" to (
                                TunnelEvents.lastStatus
                                    ?.get("detail") ?: ""
                            ),
                            "queries" to DnsVpnService.successCount.get(),
                            "failures" to DnsVpnService.failureCount.get(),
                        ) + TunnelEvents.snapshotExtras(),
                    )
                    else -> result.notImplemented()
                }
            }

        // Billing calls are passed on unchanged to storeBillingCall, which answers the result
        // itself.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "vanilla/store_billing")
            .setMethodCallHandler { call, result -> storeBillingCall(call, result) }
    }

    @Deprecated("Flutter's own FlutterActivity still routes results through this")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code are left to the superclass.
        if (requestCode == REQUEST_VPN_PERMISSION) {
            // Resolve the pending request exactly once.
            val result = pendingPermission
            pendingPermission = null
            // RESULT_OK maps to true, and a cancelled dialog maps to false. When no request is
            // pending, nothing is sent.
            result?.success(resultCode == Activity.RESULT_OK)
        }
    }

    /**
     * These overrides only delegate to FlutterActivity.
     */
    override fun onResume() { super.onResume() }
    override fun onPause() { super.onPause() }
    override fun onDestroy() { super.onDestroy() }

    // Runs work off the main thread and reports its outcome on the UI thread.
    private fun background(result: MethodChannel.Result, work: () -> Any?) {
        Thread {
            // runCatching traps any Throwable from work, so a failure never escapes the thread.
            // Dart then gets error code "gameroute" with the exception's simple class name as
            // message; a thrown IllegalStateException, for example, arrives as
            // "IllegalStateException".
            val outcome = runCatching { work() }
            runOnUiThread {
                val error = outcome.exceptionOrNull()
                if (error == null) {
                    result.success(outcome.getOrNull())
                } else {
                    result.error("gameroute", error.javaClass.simpleName, null)
                }
            }
        }.start()
    }

    /**
     * VpnService.prepare returns null when permission is already granted, which answers true at
     * once. A returned intent opens the system consent dialog, and its outcome arrives later in
     * onActivityResult. If prepare throws, the answer is false.
     */
    private fun prepare(result: MethodChannel.Result) {
        val vpnIntent = try {
            VpnService.prepare(this)
        } catch (_: Exception) {
            result.success(false)
            return
        }

        if (vpnIntent != null) {
            pendingPermission = result
            startActivityForResult(vpnIntent, REQUEST_VPN_PERMISSION)
        } else {
            result.success(true)
        }
    }

    private fun start(
        dohUrl: String?,
        bootstrap: List<String>?,
        result: MethodChannel.Result,
    ) {
        // A null or empty DoH URL answers false without starting the service.
        if (dohUrl.isNullOrEmpty()) {
            result.success(false)
            return
        }

        // A null bootstrap list is sent as an empty ArrayList, so the service always receives the
        // extra.
        val intent = Intent(this, DnsVpnService::class.java).apply {
            action = "com.selnenix.vanilla_dns.START"
            putExtra("doh_url", dohUrl)
            putStringArrayListExtra(
                "bootstrap",
                ArrayList(bootstrap ?: emptyList()),
            )
        }

        // True means only that the start intent was sent, not that the tunnel is up. Connection
        // progress arrives through TunnelEvents.
        startForegroundService(intent)
        result.success(true)
    }

    private fun startGameRoute(call: MethodCall, result: MethodChannel.Result) {
        val dohUrl = call.argument<String>("doh_url")
        val wgConfig = call.argument<String>("config")
        val privateKey = call.argument<String>("private_key")
        // All three values must be non-empty. Otherwise the answer is false and no intent is sent.
        if (dohUrl.isNullOrEmpty() || wgConfig.isNullOrEmpty() || privateKey.isNullOrEmpty()) {
            result.success(false)
            return
        }

        val intent = Intent(this, DnsVpnService::class.java).apply {
            // This uses the same START action as a plain DNS start, with the gr_ extras added to
            // it.
            action = "com.selnenix.vanilla_dns.START"
            putExtra("doh_url", dohUrl)
            putStringArrayListExtra(
                "bootstrap",
                ArrayList(call.argument<List<String>>("bootstrap") ?: emptyList()),
            )

            putExtra("gr_config", wgConfig)
            putExtra("gr_key", privateKey)
            // kill_switch defaults to false when Dart leaves it out.
            putExtra("gr_kill", call.argument<Boolean>("kill_switch") ?: false)
            // Apps are joined with newlines, the same format gr_set_apps passes to a running
            // session.
            putExtra(
                "gr_apps",
                (call.argument<List<String>>("apps") ?: emptyList()).joinToString("\n"),
            )
        }

        startForegroundService(intent)
        result.success(true)
    }

    private fun stop(result: MethodChannel.Result) {
        val intent = Intent(this, DnsVpnService::class.java).apply {
            action = "com.selnenix.vanilla_dns.STOP"
        }
        // Stopping goes through the STOP action in a start command rather than stopService, so
        // DnsVpnService receives the request in its command handling. The answer is true as soon
        // as the intent is sent.
        startService(intent)
        result.success(true)
    }

    companion object {
        /**
         * This code links startActivityForResult in prepare to the check in onActivityResult.
         */
        private const val REQUEST_VPN_PERMISSION = 100
    }
}
