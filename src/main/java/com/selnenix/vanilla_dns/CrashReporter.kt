package com.selnenix.vanilla_dns

/** Whether MainActivity's CrashHandler is installed in this process. */
object CrashReporter {
    @Volatile
    var installed = false
}
