/*
 * Returns apps that are neither flagged as system apps nor this app's own package, each as a
 * package-and-label map, sorted by label.
 */
package apps

import android.content.Context
import android.content.pm.ApplicationInfo

fun listInstalledApps(context: Context): List<Map<String, String>> {
    val pm = context.packageManager
    return pm.getInstalledApplications(0)
        .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 && it.packageName != context.packageName }
        .map { mapOf("package" to it.packageName, "label" to pm.getApplicationLabel(it).toString()) }
        .sortedBy { it["label"] }
}
