/*
 * Remembers the latest tunnel status and posts each one to the current Dart sink on the main
 * looper. A new listener is first sent the remembered status, and snapshotExtras returns it
 * without state and detail.
 */
package events

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/** Tunnel status maps, kept and sent to Dart on the main thread. */
object TunnelEvents : EventChannel.StreamHandler {
    var lastStatus: Map<String, String>? = null
    private var sink: EventChannel.EventSink? = null

    fun publish(status: Map<String, String>) {
        lastStatus = status
        Handler(Looper.getMainLooper()).post { sink?.success(status) }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
        lastStatus?.let { events?.success(it) }
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun snapshotExtras() = lastStatus.orEmpty() - "state" - "detail"
}
