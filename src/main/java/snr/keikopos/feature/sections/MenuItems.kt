package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import snr.keikopos.global.MenuCard

/** A tile of the Master Data menu; shown only when the access level grants it. */
data class MasterMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val badges: List<String>,
    val color: Color,
    val hasAccess: Boolean
)

@Composable
fun MasterMenuItemContent(item: MasterMenuItem, onClick: () -> Unit) =
    MenuCard(title = item.title, description = item.description, icon = item.icon, badges = item.badges, tint = item.color, maxLines = 1, onClick = onClick)

/** A tile of the Transaksi menu; the menu navigates by its title. */
data class TransaksiMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val badges: List<String>,
    val color: Color,
    val hasAccess: Boolean,
    val route: String = title
)

@Composable
fun CompactTransaksiMenuCard(item: TransaksiMenuItem, onClick: () -> Unit) =
    MenuCard(title = item.title, description = item.description, icon = item.icon, badges = item.badges, tint = item.color, maxLines = 2, onClick = onClick)

/** A tile of the Tools menu with its own action. */
data class ToolsMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val tags: List<String>,
    val glowColor: Color,
    val hasAccess: Boolean,
    val isLoading: Boolean = false,
    val onClick: () -> Unit
)

@Composable
fun ToolsMenuItemCard(item: ToolsMenuItem) = Box {
    MenuCard(title = item.title, description = item.description, icon = item.icon, badges = item.tags, tint = item.glowColor, onClick = item.onClick)
    if (item.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.BottomCenter))
}
