package snr.keikopos.util

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Local user passwords are kept as salted PBKDF2 hashes, "pbkdf2$<iterations>$<salt>$<hash>"
 * (Base64), never as the typed text.
 */
object PasswordHash {
    private const val ITERATIONS = 100_000
    private val FORMAT = Regex("pbkdf2\\$(\\d+)\\$([A-Za-z0-9+/]{22}==)\\$([A-Za-z0-9+/]{43}=)")

    private fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

    fun hash(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val b64 = Base64.getEncoder()
        return "pbkdf2\$$ITERATIONS\$${b64.encodeToString(salt)}\$${b64.encodeToString(derive(password, salt, ITERATIONS))}"
    }

    fun isHash(stored: String?): Boolean = stored != null && FORMAT.matches(stored)

    /** True when [typed] is the password [stored] holds; a row written before hashing holds the text itself. */
    fun matches(stored: String?, typed: String): Boolean {
        val m = FORMAT.matchEntire(stored ?: return false) ?: return stored == typed
        val (iterations, salt, hash) = m.destructured
        val b64 = Base64.getDecoder()
        return MessageDigest.isEqual(b64.decode(hash), derive(typed, b64.decode(salt), iterations.toInt()))
    }
}
