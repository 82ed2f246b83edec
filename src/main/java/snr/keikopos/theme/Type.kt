package snr.keikopos.theme

import androidx.compose.material3.Typography

/** Material 3 type scale used by KeekoPOSTheme. */
val Typography = Typography()
