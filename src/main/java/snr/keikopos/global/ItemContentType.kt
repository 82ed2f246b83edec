package snr.keikopos.global

class ItemContentType(
    private val items: List<String>
) : (Int) -> Any? {

    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index throws here too; the value is not used.
        items[index]
        return null
    }
}
