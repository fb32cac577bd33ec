// Stand-in for the game-route Go library's binding: real X25519 keys; the WireGuard session keeps
// what it is given and moves no packets.
package ir.vanillapp.grmobile

import java.security.KeyPairGenerator
import java.util.Base64

class KeyPair(val private: String, val public: String)

class Session(
    val fd: Int,
    val config: String,
    val privateKey: String,
    val dohUrl: String,
    @JvmField var apps: String,
    val killSwitch: Boolean,
) {
    var running = true

    fun setApps(apps: String) {
        this.apps = apps
    }

    fun usage() = """{"rx_bytes":0,"tx_bytes":0}"""

    fun observations() = "[]"

    fun stop() {
        running = false
    }
}

object Grmobile {
    fun generateKey(): KeyPair { // raw, in Base64
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val raw = { key: ByteArray -> Base64.getEncoder().encodeToString(key.copyOfRange(key.size - 32, key.size)) }
        return KeyPair(raw(pair.private.encoded), raw(pair.public.encoded))
    }
}
