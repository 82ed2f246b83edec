package snr.keikopos.feature.tools

// Reads the item at the index, but reports no content type.
fun itemsIndexedContentTypeLambda(
    items: List<Any>
): (Int) -> Any? = { index -> items[index]; null }
