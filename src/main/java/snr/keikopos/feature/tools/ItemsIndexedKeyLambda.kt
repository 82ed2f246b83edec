/*
 * Turns an index-and-item key function into an index-only key lookup.
 */
package snr.keikopos.feature.tools

fun itemsIndexedKeyLambda(
    key: (Int, Any) -> Any,
    items: List<Any>
): (Int) -> Any = { i -> key(i, items[i]) }
