package snr.keikopos.akuntansi

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.feature.akuntansi.jurnal.JurnalViewModel
import snr.keikopos.shared.repository.RepositorySwitcher
import java.time.LocalDate

class JurnalTest : AkuntansiTestBase() {
    private fun vm() = JurnalViewModel(SessionManager.getInstance(), RepositorySwitcher())
    private fun line(kode: String, d: Double, k: Double) = JurnalDetailEntity("", "", kode, "Akun $kode", d, k)
    private val today = LocalDate.now().toString()

    @Test
    fun `a balanced general journal is saved, an unbalanced one is refused`() = runBlocking {
        chart()
        val vm = vm()
        assertEquals("Isi minimal dua baris jurnal", vm.simpanJurnalUmum(today, "x", listOf(line("A-KAS", 100.0, 0.0))))
        assertTrue(vm.simpanJurnalUmum(today, "x", listOf(line("A-KAS", 100.0, 0.0), line("A-HUTANG", 0.0, 90.0)))!!.startsWith("Jurnal tidak balance"))
        vm.loadHeads()
        assertTrue(vm.heads.isEmpty())

        assertNull(vm.simpanJurnalUmum(today, "Modal", listOf(line("A-KAS", 100.0, 0.0), line("A-LABA_DITAHAN", 0.0, 100.0), line("", 0.0, 0.0))))
        vm.loadHeads()
        val head = vm.heads.single()
        assertEquals("JURNAL_UMUM", head.sumber)
        assertEquals(2, vm.jurnalRepository.getDetails(head.noJurnal).size)
    }

    @Test
    fun `posting writes one balanced journal per sale and purchase, once`() = runBlocking {
        chart()
        val t = "$today 10:00:00"
        db.jualDao().upsert(JualHeadEntity("J1", "J1", t, total = 150.0, tunai = 150.0))
        db.jualDao().upsertDetail(JualDetailEntity("J1-0", "J1", 0, "B1", qty = 1.0, subTotal = 150.0, subHpp = 100.0))
        db.beliDao().upsert(BeliHeadEntity("P1", "P1", t, total = 300.0, sisa = 300.0))
        db.beliDao().upsertDetail(BeliDetailEntity("P1-0", "P1", 0, "B1", qty = 3.0, subTotal = 300.0))
        val vm = vm()

        assertEquals("2 jurnal dibuat", vm.prosesBatch())
        assertEquals("0 jurnal dibuat", vm.prosesBatch())
        val byRef = vm.heads.associateBy { it.referensi }
        val sale = vm.jurnalRepository.getDetails(byRef.getValue("J1").noJurnal).associate { it.kodeAkun to it.debet - it.kredit }
        assertEquals(mapOf("A-KAS" to 150.0, "A-PENJUALAN" to -150.0, "A-HPP" to 100.0, "A-PERSEDIAAN" to -100.0), sale)
        val buy = vm.jurnalRepository.getDetails(byRef.getValue("P1").noJurnal).associate { it.kodeAkun to it.debet - it.kredit }
        assertEquals(mapOf("A-PERSEDIAAN" to 300.0, "A-HUTANG" to -300.0), buy)

        val check = vm.jurnalRepository.crossCheck(today, today, "A-PENJUALAN")
        assertTrue(check.all { it.sistem == it.jurnal }, check.toString())
    }

    @Test
    fun `posting stops when an account it needs is not connected`() = runBlocking {
        db.jualDao().upsert(JualHeadEntity("J1", "J1", "$today 10:00:00", total = 50.0, tunai = 50.0))
        assertTrue(vm().prosesBatch().contains("KAS belum diatur"))
        assertTrue(db.jurnalHeadDao().selectAllList().isEmpty())
    }
}
