package snr.keikopos.feature.shared

import snr.keikopos.models.v_BarangModel

/**
 * CariBarang item click handler - meneruskan item yang diklik ke onItemClick
 */
fun CariBarangItemClick(
    onItemClick: (v_BarangModel) -> Unit,
    item: v_BarangModel
): () -> Unit {
    // Captures this item so every row gets its own no-argument callback.
    return { onItemClick(item) }
}
