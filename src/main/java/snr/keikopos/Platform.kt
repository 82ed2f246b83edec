/*
 * Names the platform after the running Java version, as "Java " plus java.version; platform holds
 * one instance made on first load.
 */
package snr.keikopos

interface Platform {
    val name: String
}

class JVMPlatform : Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}

fun getPlatform(): Platform = JVMPlatform()

@get:JvmName("platformInstance")
val platform: Platform = getPlatform()

/** Screen orientation only turns on phones; the desktop window has nothing to restore. */
fun restoreOrientation() {}
