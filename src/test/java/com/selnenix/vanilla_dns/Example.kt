package com.selnenix.vanilla_dns

import doh.DohServer
import org.junit.Test

/** The start: prints each reply, the answer and each event. */
class Example : Host() {
    @Test
    fun run() = tunnel(DohServer(mapOf("game.example" to "10.1.2.3")), "game.example").forEach(::println)
}
