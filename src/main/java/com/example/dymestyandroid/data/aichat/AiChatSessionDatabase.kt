/*
 * Holds the process-wide Room database for chat sessions and their messages, created lazily on the
 * first get and reused afterwards. Version 2 added the message table through an explicit
 * migration, so upgrading keeps existing session rows.
 */
package com.example.dymestyandroid.data.aichat

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [AiChatSessionEntity::class, AiChatMessageEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AiChatSessionDatabase : RoomDatabase() {
    abstract fun aiChatSessionDao(): AiChatSessionDao

    abstract fun aiChatMessageDao(): AiChatMessageDao

    companion object {
        /**
         * Volatile makes a built instance visible to other threads at their unsynchronized first
         * check.
         */
        @Volatile
        private var INSTANCE: AiChatSessionDatabase? = null

        /**
         * Only creates the message table and its session index; ai_chat_sessions is left
         * untouched. The columns, nullability and composite key must match AiChatMessageEntity, or
         * Room's schema check fails when the database opens.
         */
        private val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS `ai_chat_messages` (
                            `session_id` TEXT NOT NULL,
                            `stable_key` TEXT NOT NULL,
                            `role` TEXT NOT NULL,
                            `content` TEXT NOT NULL,
                            `message_id` INTEGER,
                            `content_language_code` TEXT,
                            `suggestions_json` TEXT NOT NULL,
                            `sort_order` INTEGER NOT NULL,
                            PRIMARY KEY(`session_id`, `stable_key`)
                        )
                        """.trimIndent(),
                    )
                    db.execSQL(
                        "CREATE INDEX IF NOT EXISTS `index_ai_chat_messages_session_id` ON `ai_chat_messages` (`session_id`)",
                    )
                }
            }

        /**
         * Double-checked locking: the second null check inside the lock stops two threads that
         * both saw null from building two databases. applicationContext keeps the singleton from
         * holding an Activity. Any version change without a migration path, such as a downgrade,
         * drops and recreates all tables, losing stored chats.
         */
        fun get(context: Context): AiChatSessionDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room
                    .databaseBuilder(
                        context.applicationContext,
                        AiChatSessionDatabase::class.java,
                        "ai_chat_session.db",
                    ).addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
