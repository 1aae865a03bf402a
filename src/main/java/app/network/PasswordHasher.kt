package app.network

import java.security.MessageDigest

/** Hashes a password before it leaves the device: SHA-256, in lowercase hex. */
object PasswordHasher {
    fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
}
