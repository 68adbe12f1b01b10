/*
 * Stores which local event each imported Google or Outlook item became, in a private
 * SharedPreferences file keyed by the caller's mapping key, and later works out each local event's
 * origin from that key's prefix. Writes use apply, so later reads in the same process see them at
 * once while the disk write finishes in the background.
 */
package com.example.dymestyandroid.calendar

import android.content.Context
import android.content.SharedPreferences

/** Maps Google/Outlook import keys ("g|" / "o|" prefixed) to local event ids. */
object CloudCalendarImportRegistry {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("rennorio_cloud_calendar_import_map", Context.MODE_PRIVATE)

    fun getLocalEventId(ctx: Context, mappingKey: String): Long? {
        // A missing key yields the -1 default, and takeIf maps it to null, as it also does for a
        // stored 0 or negative id.
        val id = prefs(ctx).getLong(mappingKey, -1L)
        return id.takeIf { it > 0 }
    }

    fun putLocalEventId(ctx: Context, mappingKey: String, localEventId: Long) {
        prefs(ctx).edit().putLong(mappingKey, localEventId).apply()
    }

    fun removeMapping(ctx: Context, mappingKey: String) {
        prefs(ctx).edit().remove(mappingKey).apply()
    }

    fun sourceForLocalEventId(ctx: Context, localEventId: Long): ImportedScheduleSource? =
        sourceMap(ctx)[localEventId]

    fun sourceMap(ctx: Context): Map<Long, ImportedScheduleSource> {
        val out = hashMapOf<Long, ImportedScheduleSource>()
        // Builds the reverse map by scanning every entry: non-numeric values, non-positive ids and
        // keys without a "g|" or "o|" prefix are skipped, so RENNORIO never appears here; if two
        // keys share an id, whichever is iterated last wins.
        prefs(ctx).all.forEach { (key, value) ->
            val id = (value as? Number)?.toLong() ?: return@forEach
            if (id <= 0L) return@forEach
            when {
                key.startsWith("g|") -> out[id] = ImportedScheduleSource.GOOGLE
                key.startsWith("o|") -> out[id] = ImportedScheduleSource.OUTLOOK
            }
        }
        return out
    }
}
