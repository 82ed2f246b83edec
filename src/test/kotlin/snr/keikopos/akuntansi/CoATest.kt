package snr.keikopos.akuntansi

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.feature.akuntansi.coa.CoAGroupedItem
import snr.keikopos.feature.akuntansi.coa.CoAViewModel
import snr.keikopos.shared.repository.CoARepository

class CoATest : AkuntansiTestBase() {
    @Test
    fun `accounts are added, edited and deleted under their header`() = runBlocking {
        val vm = CoAViewModel(CoARepository())
        assertNull(vm.saveHeader(AkunHeaderEntity(0, "1101", "KAS DAN BANK", groupId = 1)))
        val header = vm.headers.first().single()
        assertNull(vm.saveAkun(AkunEntity("1101001", header.id, "Kas Toko"), isNew = true))
        assertNull(vm.saveAkun(AkunEntity("1101001", header.id, "Kas Besar"), isNew = false))

        val items = vm.items.first()
        assertEquals(CoAGroupedItem.CategoryHeader("AKTIVA"), items[0])
        assertEquals("ASET", (items[1] as CoAGroupedItem.GroupHeader).group.nama)
        assertEquals(CoAGroupedItem.HeaderItem(header), items[2])
        assertEquals("Kas Besar", (items[3] as CoAGroupedItem.AkunItem).akun.nama)

        vm.hapusAkun("1101001")
        assertEquals(0, vm.items.first().count { it is CoAGroupedItem.AkunItem })
    }

    @Test
    fun `a new account may not take an existing code, and needs a code and a name`() = runBlocking {
        val vm = CoAViewModel(CoARepository())
        assertNull(vm.saveAkun(AkunEntity("1", 0, "Kas"), isNew = true))
        assertNotNull(vm.saveAkun(AkunEntity("1", 0, "Bank"), isNew = true))
        assertNotNull(vm.saveAkun(AkunEntity("2", 0, " "), isNew = true))
        // an account without a header is still listed
        assertEquals("Kas", (vm.items.first().last() as CoAGroupedItem.AkunItem).akun.nama)
    }
}
