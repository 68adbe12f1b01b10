/*
 * Room database that keeps both spool tables in schedule_pipeline.db and hands out one lazily
 * built instance per process.
 */
package com.example.dymestyandroid.data.schedule

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ScheduleDownlinkSpoolEntity::class, ScheduleUplinkSpoolEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class SchedulePipelineDatabase : RoomDatabase() {
    abstract fun schedulePipelineDao(): SchedulePipelineDao

    companion object {
        @Volatile
        private var INSTANCE: SchedulePipelineDatabase? = null

        /**
         * The volatile read skips the lock once the database is built. The second null check
         * inside synchronized stops two racing threads from each building a database.
         */
        fun get(context: Context): SchedulePipelineDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    SchedulePipelineDatabase::class.java,
                    "schedule_pipeline.db",
                ).build().also { INSTANCE = it }
            }
    }
}
