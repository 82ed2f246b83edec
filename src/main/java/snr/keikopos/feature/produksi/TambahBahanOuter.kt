/*
 * Suspends and runs the given tambahBahan callback once, adding nothing else.
 */
package snr.keikopos.feature.produksi

suspend fun tambahBahanOuter(
    tambahBahan: suspend () -> Unit,

    ) {
    tambahBahan()
}
