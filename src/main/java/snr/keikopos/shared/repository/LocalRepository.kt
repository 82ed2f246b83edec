/*
 * Gives every repository the database handle and its upload switch, plus helpers that read a
 * one-value query as an Int or a Double and round a row total up to whole pages (41 rows of 20
 * give 3, none give 1).
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper

/**
 * Base of the repositories over the local database. One built with [sync] (the switcher does so
 * for the plain repositories in CLOUD_VPS mode) hands its written rows on for upload; the
 * `local…` ones and all of stand-alone mode only read and write the local file.
 */
abstract class LocalRepository(protected val sync: Boolean = false) {
    protected val db: KeikoDatabase get() = DatabaseHelper.database

    /** Asks for the rows waiting for the server to be uploaded (nothing without [sync]). */
    suspend fun uploadUnsynced() {
        if (sync) RepositoryHelper.uploadUnsynced()
    }

    /**
     * A NULL result, as SUM gives over no rows, or any non-number falls through the as? cast to 0
     * instead of throwing.
     */
    protected suspend fun count(sql: String, vararg args: Any?): Int = (db.scalar(sql, *args) as? Number)?.toInt() ?: 0
    protected suspend fun sum(sql: String, vararg args: Any?): Double = (db.scalar(sql, *args) as? Number)?.toDouble() ?: 0.0

    /** Pages of [pageSize] rows: page 1 is the first; at least one page. */
    protected fun pages(total: Int, pageSize: Int) = maxOf(1, (total + pageSize - 1) / pageSize)
}
