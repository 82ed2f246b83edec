package snr.keikopos.feature.master

/** Kunci item pada posisi `index` di daftar lokasi. */
internal class LokasiListKeyAt(
    private val key: (LokasiMaster) -> String,
    private val items: List<LokasiMaster>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException; items must match the list being
     * shown.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
