/*
 * Room access to the products, sale_outbox and app_state tables. Product listings and most lookups
 * are limited to active rows from source 'desktop', and listings are capped at 500 rows and
 * returned as Flows. sale_outbox acts as a retry queue: enqueue adds a row, pending selects rows
 * that are due, markSending claims a row, and markSent or markFailed closes the attempt.
 * recoverInterrupted returns stuck rows to the queue and pruneSent deletes old sent rows.
 */
package com.cyvilio.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MeuPdvDao {
    /**
     * Only in-stock rows appear here. The name matches as a case-insensitive substring and the
     * barcode as a prefix; % or _ inside term act as wildcards.
     */
    @Query("""
        SELECT * FROM products
        WHERE source = 'desktop' AND isActive = 1 AND stock > 0
            AND (
                name LIKE '%' || :term || '%' COLLATE NOCASE
                OR barcode LIKE :term || '%'
            )
        ORDER BY name
        LIMIT 500
    """)
    fun searchProducts(term: String): Flow<List<ProductEntity>>

    /**
     * Includes out-of-stock rows, listed after in-stock ones.
     */
    @Query("""
        SELECT * FROM products
        WHERE source = 'desktop' AND isActive = 1
        ORDER BY CASE WHEN stock > 0 THEN 0 ELSE 1 END, name
        LIMIT 500
    """)
    fun observeProducts(): Flow<List<ProductEntity>>

    @Query("""
        SELECT * FROM products
        WHERE source = 'desktop' AND isActive = 1
            AND (
                name LIKE '%' || :term || '%' COLLATE NOCASE
                OR barcode LIKE :term || '%'
            )
        ORDER BY CASE WHEN stock > 0 THEN 0 ELSE 1 END, name
        LIMIT 500
    """)
    fun searchAllProducts(term: String): Flow<List<ProductEntity>>

    /**
     * Uses the same filter and order as observeProducts.
     */
    @Query("SELECT * FROM products WHERE source = 'desktop' AND isActive = 1 ORDER BY CASE WHEN stock > 0 THEN 0 ELSE 1 END, name LIMIT 500")
    fun observeAllProducts(): Flow<List<ProductEntity>>
    @Query("SELECT * FROM products WHERE source = 'desktop' AND barcode = :code AND isActive = 1 LIMIT 1") suspend fun findProductByCode(code: String): ProductEntity?
    @Query("""
        SELECT * FROM products
        WHERE id = :code
            OR id LIKE :code || '::fraction::%'
            OR id LIKE :code || '::variant::%'
        ORDER BY CASE
            WHEN id = :code THEN 0
            WHEN id LIKE :code || '::variant::%' THEN 1
            ELSE 2
        END, name
        LIMIT 120
    """)
    /**
     * Matches the base id and its derived ids, ordered base row, then variants, then fractions.
     * Source and active status are not filtered.
     */
    suspend fun findAnyVariantCandidates(code: String): List<ProductEntity>
    /**
     * Unlike findProductByCode, this matches rows from any source.
     */
    @Query("SELECT * FROM products WHERE barcode = :code AND isActive = 1 LIMIT 1") suspend fun findAnyProductByCode(code: String): ProductEntity?
    @Query("""
        SELECT * FROM products
        WHERE id = :code
            OR id LIKE :code || '::fraction::%'
            OR id LIKE :code || '::variant::%'
        ORDER BY CASE
            WHEN id = :code THEN 0
            WHEN id LIKE :code || '::variant::%' THEN 1
            ELSE 2
        END, name
        LIMIT 120
    """)
    suspend fun findVariantCandidates(code: String): List<ProductEntity>
    @Query("SELECT * FROM products WHERE id = :id LIMIT 1") suspend fun findProductById(id: String): ProductEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertProducts(rows: List<ProductEntity>)
    /**
     * Rows from other sources are kept.
     */
    @Query("DELETE FROM products WHERE source = 'desktop'") suspend fun clearProducts()
    @Insert suspend fun enqueue(row: OutboxEntity): Long
    /**
     * Due means nextAttemptAt in milliseconds is at or before now, where now is truncated to whole
     * seconds. Rows are returned oldest first.
     */
    @Query("SELECT * FROM sale_outbox WHERE nextAttemptAt <= CAST(strftime('%s','now') AS INTEGER) * 1000 AND status IN ('pending','failed') ORDER BY createdAt LIMIT :limit") suspend fun pending(limit: Int = 25): List<OutboxEntity>
    /**
     * Returns 0 when the row is no longer pending or failed, so the caller should not send it.
     * This call also increments attempts.
     */
    @Query("UPDATE sale_outbox SET status='sending', attempts=attempts+1, lastError=null, updatedAt=:now WHERE id=:id AND status IN ('pending','failed')") suspend fun markSending(id: Long, now: Long = System.currentTimeMillis()): Int
    /**
     * Backoff is 5 s × (attempts + 1), capped at 5 minutes. Because markSending has already
     * counted this attempt, the first failure waits 10 s, and from 59 attempts onward the wait
     * stays at 300000 ms.
     */
    @Query("UPDATE sale_outbox SET status='failed', lastError=:error, nextAttemptAt=:now + min(300000, 5000 * (attempts + 1)), updatedAt=:now WHERE id=:id") suspend fun markFailed(id: Long, error: String, now: Long = System.currentTimeMillis())
    /**
     * Rows left in 'sending' since before staleBefore go back to pending and are due at once.
     */
    @Query("UPDATE sale_outbox SET status='pending', nextAttemptAt=:now, updatedAt=:now WHERE status='sending' AND updatedAt < :staleBefore") suspend fun recoverInterrupted(staleBefore: Long, now: Long = System.currentTimeMillis()): Int
    @Query("UPDATE sale_outbox SET status='sent', sentAt=:now, updatedAt=:now WHERE id=:id") suspend fun markSent(id: Long, now: Long = System.currentTimeMillis())
    @Query("DELETE FROM sale_outbox WHERE status='sent' AND sentAt < :before") suspend fun pruneSent(before: Long)
    /**
     * Counts queued rows even when they are not yet due.
     */
    @Query("SELECT COUNT(*) FROM sale_outbox WHERE status IN ('pending','failed')") suspend fun pendingCount(): Int
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveState(row: AppStateEntity)
    /**
     * Returns null when the key is absent.
     */
    @Query("SELECT value FROM app_state WHERE `key` = :key LIMIT 1") suspend fun state(key: String): String?
    @Query("""
        SELECT * FROM app_state
        WHERE `key` LIKE 'service_order:last:%'
        ORDER BY updatedAt DESC
        LIMIT 500
    """)
    suspend fun serviceOrderRows(): List<AppStateEntity>
    /**
     * Uses a plain text match on rawJson, so rows where these words appear anywhere in the JSON
     * also qualify.
     */
    @Query("SELECT * FROM products WHERE source = 'desktop' AND rawJson LIKE '%\"has_variations\"%' AND rawJson LIKE '%\"variations\"%' LIMIT 500")
    suspend fun allProductRows169(): List<ProductEntity>
}
