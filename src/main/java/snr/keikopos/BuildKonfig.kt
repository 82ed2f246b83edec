/*
 * Holds the program version that the version check sends to the account server.
 */
package snr.keikopos

object BuildKonfig {
    const val APP_VERSION: String = "1.0.0"
}
