package snr.keikopos.feature.master

/** Mengembalikan `null` untuk setiap item. */
internal class LokasiNullItemKey : Function1<Any, Any?> {
    /**
     * Every item gets a null key, whatever its type or value.
     */
    override fun invoke(item: Any): Any? = null
}
