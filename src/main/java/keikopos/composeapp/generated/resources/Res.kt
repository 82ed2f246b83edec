/*
 * Builds Compose image handles for the PNGs bundled under composeResources. The drawable helper
 * turns a name into a DrawableResource with the id "drawable:<name>" and a single resource item at
 * drawable/<name>.png. Each extension property on Res.drawable makes its handle on first read and
 * reuses it after that.
 */
package keikopos.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

/** Accessors for the images under resources/composeResources (written by hand: no Gradle resource task here). */
object Res {
    object drawable
}

private fun drawable(name: String) = DrawableResource(
    "drawable:$name",
    setOf(ResourceItem(setOf(), "composeResources/keikopos.composeapp.generated.resources/drawable/$name.png", -1, -1))
)

val Res.drawable.QRIS: DrawableResource by lazy { drawable("QRIS") }
val Res.drawable.ic_home: DrawableResource by lazy { drawable("ic_home") }
val Res.drawable.ic_dashboard: DrawableResource by lazy { drawable("ic_dashboard") }
val Res.drawable.ic_master_data: DrawableResource by lazy { drawable("ic_master_data") }
val Res.drawable.ic_transaksi: DrawableResource by lazy { drawable("ic_transaksi") }
val Res.drawable.ic_tools: DrawableResource by lazy { drawable("ic_tools") }
val Res.drawable.ic_laporan: DrawableResource by lazy { drawable("ic_laporan") }
