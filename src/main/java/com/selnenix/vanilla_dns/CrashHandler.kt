package com.selnenix.vanilla_dns

import java.io.File

/** Writes an uncaught exception to last_crash.txt, then hands it on. */
class CrashHandler(private val previous: Thread.UncaughtExceptionHandler?, private val filesDir: File) :
    Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        runCatching { File(filesDir, "last_crash.txt").writeText("${thread.name}\n${error.stackTraceToString()}") }
        previous?.uncaughtException(thread, error)
    }
}
