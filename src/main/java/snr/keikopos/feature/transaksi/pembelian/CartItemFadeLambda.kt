/*
 * Fades the layered content by setting the graphics layer's alpha to 0.3 whenever invoked.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object CartItemFadeLambda : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = 0.3f
    }
}
