/*
 * Room row for the outbox table. Each queued operation carries its type, JSON payload, status,
 * attempt count, last error and construction-time timestamps. The unique index allows at most one
 * row per operationId.
 */
package com.cyvilio.android.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "outbox",
    indices = [Index(value = ["operationId"], unique = true), Index(value = ["status"])],
)
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val operationId: String,
    val type: String,
    val payloadJson: String,
    val status: String = "pending",
    val attempts: Int = 0,
    val lastError: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
