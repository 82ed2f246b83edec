/*
 * Edits the single company profile. On first composition the stored row is read from the DAO into
 * a local state holding a PerusahaanEntity. Each field replaces that state with a copy carrying
 * the new text. Simpan hands savePerusahaan to launchAction together with the snackbar host and
 * toast level. savePerusahaan checks the name and business type, stamps updatedAt, upserts the row
 * and then puts the saved entity into SessionManager as the current company, so the session holds
 * what was just written.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.BackHandler

/**
 * The fixed options of the Jenis Usaha dropdown; tipeUsaha is stored as the chosen string.
 */
internal val TIPE_USAHA = listOf("RETAIL", "APOTEK", "MANUFAKTUR", "BENGKEL", "ELEKTRONIK")

/** Company profile: name, address, phone, NPWP and the business type that shapes labels and fields. */
@Composable
fun PerusahaanScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val perusahaan = remember { mutableStateOf(PerusahaanEntity()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Keyed on Unit, so the load runs once each time the screen is entered. When the DAO returns
    // null, the blank PerusahaanEntity stays and the first save writes it through upsert.
    LaunchedEffect(Unit) { DatabaseHelper.database.perusahaanDao().getPerusahaan()?.let { perusahaan.value = it } }
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            LocalHeaderSection("Perusahaan", "Profil dan jenis usaha", onBack)
            CommonSurfaceCard(Modifier.fillMaxWidth()) {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SupplierField("Nama Perusahaan", perusahaan.value.naPer) { perusahaan.value = perusahaan.value.copy(naPer = it) }
                    SupplierField("Alamat", perusahaan.value.alamat) { perusahaan.value = perusahaan.value.copy(alamat = it) }
                    SupplierField("Telepon", perusahaan.value.telepon) { perusahaan.value = perusahaan.value.copy(telepon = it) }
                    SupplierField("NPWP", perusahaan.value.npwp) { perusahaan.value = perusahaan.value.copy(npwp = it) }
                    CustomExposedDropdown(value = perusahaan.value.tipeUsaha ?: "", label = "Jenis Usaha", options = TIPE_USAHA,
                        onValueChange = { perusahaan.value = perusahaan.value.copy(tipeUsaha = it) }, modifier = Modifier.fillMaxWidth())
                    // The lambda reads perusahaan.value when the action runs, so it saves the
                    // latest edits rather than the value at composition time.
                    CustomButton(text = "Simpan", onClick = { scope.launchAction(snackbarHostState, toastLevel, { savePerusahaan(perusahaan.value) }) })
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, toastLevel.value) }
    }
}

internal suspend fun savePerusahaan(item: PerusahaanEntity): Outcome {
    // Both checks count null and whitespace-only as missing: a name of "  " returns the warning
    // and nothing is written.
    if (item.naPer.isNullOrBlank()) return warn("Nama tidak boleh kosong")
    if (item.tipeUsaha.isNullOrBlank()) return warn("Jenis usaha tidak boleh kosong")
    val saved = item.copy(updatedAt = System.currentTimeMillis())
    DatabaseHelper.database.perusahaanDao().upsert(saved)
    // The session is updated only after upsert returns, so a write that throws leaves the
    // session's company unchanged.
    SessionManager.getInstance().currentPerusahaan = saved
    return done("Berhasil Menyimpan Data Perusahaan")
}
