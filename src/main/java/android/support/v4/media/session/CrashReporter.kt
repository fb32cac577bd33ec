package android.support.v4.media.session

/** Whether MainActivity's CrashHandler is installed in this process. */
object CrashReporter {
    @Volatile
    var installed = false
}
