/*
 * Builds one process-wide Room database file, conversation_db, holding ConversationRecordEntity
 * rows, and hands out its ConversationDao.
 */
package com.example.dymestyandroid.data.conversation

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Separate Room database for conversation records. */
@Deprecated(message = "Legacy local transcript DB; use AiHistoryDatabase")
@Database(entities = [ConversationRecordEntity::class], version = 2, exportSchema = false)
abstract class ConversationDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao

    companion object {
        /**
         * Volatile so an instance written inside the lock is seen by threads that read it without
         * locking.
         */
        @Volatile private var INSTANCE: ConversationDatabase? = null

        fun get(ctx: Context): ConversationDatabase =
            INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity.
                val app = ctx.applicationContext
                // This second null check stops two threads that both saw null from building two
                // databases. With no migrations given, a version change drops and recreates the
                // tables, losing stored records.
                INSTANCE ?: Room.databaseBuilder(app, ConversationDatabase::class.java, "conversation_db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
