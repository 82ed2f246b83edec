/*
 * Gives report tests a helper that writes one sale, fully paid in cash by cashier kasir1, straight
 * through the sale DAO into the per-test database.
 */
package snr.keikopos.reports

import snr.keikopos.data.DataTestBase
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity

/** A fresh data folder (and SQLite file) per test. */
abstract class ReportTestBase : DataTestBase() {
    /** A sale of [lines] (kode, qty, price, hpp) on [tanggal]. */
    protected suspend fun sale(noTrx: String, tanggal: String, customer: String?, vararg lines: List<Any>) {
        val dao = db.jualDao()
        var total = 0.0
        // Each line is read by position, and its index i is both its order number and the suffix
        // of its detail id. For example, ("A", 2, 1000, 600) on J1 gives J1-0 with subtotal 2000
        // and cost 1200.
        lines.forEachIndexed { i, l ->
            val qty = (l[1] as Number).toDouble(); val harga = (l[2] as Number).toDouble(); val hpp = (l[3] as Number).toDouble()
            total += qty * harga
            dao.upsertDetail(JualDetailEntity("$noTrx-$i", noTrx, i, l[0] as String, "Barang ${l[0]}", qty, "PCS", harga, qty * harga, subHpp = qty * hpp))
        }
        // A null customer leaves both customer columns null; otherwise the name is "Cust " plus
        // the code. Cash always equals the total.
        dao.upsert(JualHeadEntity(noTrx, noTrx, tanggal, customer, customer?.let { "Cust $it" }, "kasir1", total = total, tunai = total))
    }
}
