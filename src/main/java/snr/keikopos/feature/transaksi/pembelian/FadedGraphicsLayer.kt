/*
 * A single shared graphics-layer block that draws its content at 30 percent opacity.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object FadedGraphicsLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = 0.3f
    }
}
