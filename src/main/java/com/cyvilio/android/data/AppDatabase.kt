package com.cyvilio.android.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * One database file per saved account (SessionSnapshot.databaseName). Its implementation,
 * AppDatabase_Impl, is written by hand beside MeuPdvDao_Impl, since Room's processor does not run.
 */
@Database(entities = [ProductEntity::class, AppStateEntity::class, OutboxEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): MeuPdvDao

    companion object {
        private val instances = mutableMapOf<String, AppDatabase>()

        fun get(context: Context, name: String): AppDatabase = synchronized(instances) {
            instances.getOrPut(name) {
                Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, name).build()
            }
        }
    }
}
