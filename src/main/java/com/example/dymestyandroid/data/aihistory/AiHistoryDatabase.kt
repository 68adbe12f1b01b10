/*
 * A Room database for the two cache tables, handed out as one shared instance per process through
 * get.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [AiHistoryConversationEntity::class, AiHistoryMessageEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AiHistoryDatabase : RoomDatabase() {
    abstract fun aiHistoryDao(): AiHistoryDao

    companion object {
        @Volatile private var INSTANCE: AiHistoryDatabase? = null

        fun get(ctx: Context): AiHistoryDatabase {
            return INSTANCE ?: synchronized(this) {
                // Version 2 has no migrations. fallbackToDestructiveMigration drops and recreates
                // the tables when the stored version differs, which empties the cache.
                INSTANCE ?: Room.databaseBuilder(
                    ctx.applicationContext,
                    AiHistoryDatabase::class.java,
                    "ai_history_db",
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
