/*
 * Holds the process-wide Room database for folders, recordings and the sync queue, created lazily
 * on the first get and reused afterwards. The tables, schema version 19 and the DAO instances are
 * implemented by AppDatabase_Impl.
 */
package com.example.dymestyandroid.data.recordings

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [FolderEntity::class, RecordingEntity::class, SyncOperation::class],
    version = 19,
    exportSchema = false,
)
@TypeConverters(RecordingTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun recordingDao(): RecordingDao

    abstract fun syncQueueDao(): SyncQueueDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking, as in the other databases of the app; applicationContext keeps
         * the singleton from holding an Activity.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room
                    .databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "app_database.db",
                    ).fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
