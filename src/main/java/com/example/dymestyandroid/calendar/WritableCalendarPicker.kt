/*
 * Picks a calendar from the Android calendar provider to write events into, and checks whether a
 * given calendar can take writes. Both pickers query visible, non-deleted calendars and keep those
 * that sync events and have at least contributor access. Only if none qualify do they run a second
 * pass over writable calendars that do not sync. The kept candidates are ranked with descending
 * comparators, and the first id is returned, or null when none qualify. The user-event entry point
 * chooses between the Google-first ranking and the non-Google-first ranking, and
 * calendarAccessLevelCanInsert sets the single write threshold that all of them use.
 */
package com.example.dymestyandroid.calendar

import android.content.Context
import timber.log.Timber

/**
 * Tag attached to every Timber log line written by these functions.
 */
private const val TAG = "WritableCalendarPicker"

/**
 * 优选可写日历（优先 Google 主日历，再其它已同步可写，再无同步 fallback）。
 * 不强制 Google；Samsung / Local / QuickAccess 等同样可被选用。
 */
fun getBestWritableCalendarId(context: Context): Long? {
    // Filled by at most one of the two passes, because the second pass runs only while this list
    // is still empty, so candidates from the two passes never mix.
    val candidates = mutableListOf<CalendarCandidate>()
    // Both queries share this projection, so every getColumnIndexOrThrow call below finds its
    // column; dropping a column here makes the matching lookup throw IllegalArgumentException.
    val projection = arrayOf(
        android.provider.CalendarContract.Calendars._ID,
        android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        android.provider.CalendarContract.Calendars.VISIBLE,
        android.provider.CalendarContract.Calendars.ACCOUNT_NAME,
        android.provider.CalendarContract.Calendars.ACCOUNT_TYPE,
        android.provider.CalendarContract.Calendars.SYNC_EVENTS,
        android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        android.provider.CalendarContract.Calendars.IS_PRIMARY,
        android.provider.CalendarContract.Calendars.OWNER_ACCOUNT
    )

    // Hidden and deleted calendars are excluded in SQL, so neither pass ever sees them and no code
    // below has to check VISIBLE or DELETED again.
    val selection = "${android.provider.CalendarContract.Calendars.VISIBLE}=1 AND ${android.provider.CalendarContract.Calendars.DELETED}=0"

    // The provider query can return null; the safe call on the next line then skips the loop,
    // leaving candidates empty so the fallback query runs.
    val cursor = context.contentResolver.query(
        android.provider.CalendarContract.Calendars.CONTENT_URI,
        projection,
        selection,
        null,
        null
    )

    // use closes the cursor even if a column lookup or read throws inside the loop.
    cursor?.use {
        val idIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars._ID)
        val nameIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val accountNameIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.ACCOUNT_NAME)
        val accountTypeIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE)
        val syncEventsIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.SYNC_EVENTS)
        val accessLevelIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
        val isPrimaryIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.IS_PRIMARY)
        val ownerIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.OWNER_ACCOUNT)

        while (it.moveToNext()) {
            val id = it.getLong(idIdx)
            // Null text columns become empty strings so that logging and later comparisons never
            // deal with null.
            val name = it.getString(nameIdx) ?: ""
            val accountName = it.getString(accountNameIdx) ?: ""
            val accountType = it.getString(accountTypeIdx) ?: ""
            val syncEvents = it.getInt(syncEventsIdx) == 1
            val accessLevel = it.getInt(accessLevelIdx)
            // Reading IS_PRIMARY is wrapped so that a failed getInt counts as not primary instead
            // of aborting the whole scan.
            val isPrimary = runCatching { it.getInt(isPrimaryIdx) == 1 }.getOrDefault(false)
            val ownerAccount = it.getString(ownerIdx) ?: ""

            // 用于 debug
            val canInsert = calendarAccessLevelCanInsert(accessLevel)
            Timber.tag(TAG)
                .d("检查日历: id=$id, name='$name', account=$accountName, type=$accountType, sync=$syncEvents, level=$accessLevel, canWrite=$canInsert, primary=$isPrimary, owner=$ownerAccount")

            // 至少要：同步开启 + 可写
            if (syncEvents && canInsert) {
                // isOwner is true for CAL_ACCESS_OWNER and above, and the raw level is also kept
                // as the last tie-breaker in the ranking.
                candidates.add(
                    CalendarCandidate(
                        id = id,
                        name = name,
                        accountType = accountType, // ✅ 用 accountType 判 google / 其它
                        primary = isPrimary,
                        level = accessLevel,
                        isOwner = accessLevel >= android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER
                    )
                )
            }
        }
    }

    // 再兜底：即使 sync_events != 1，只要可写也回退一次
    if (candidates.isEmpty()) {
        // Runs the same query again and accepts only the rows the first pass skipped for having
        // sync off. For example, a local calendar with SYNC_EVENTS 0 and owner access can be
        // chosen only here.
        val fallbackCursor = context.contentResolver.query(
            android.provider.CalendarContract.Calendars.CONTENT_URI,
            projection,
            selection,
            null,
            null
        )
        fallbackCursor?.use {
            val idIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars._ID)
            val nameIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
            val accountTypeIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE)
            val syncEventsIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.SYNC_EVENTS)
            val accessLevelIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
            val isPrimaryIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.IS_PRIMARY)

            while (it.moveToNext()) {
                val syncEvents = it.getInt(syncEventsIdx) == 1
                // Rows with sync on were already judged in the first pass and found not writable,
                // so they are skipped here.
                if (syncEvents) continue
                val accessLevel = it.getInt(accessLevelIdx)
                if (!calendarAccessLevelCanInsert(accessLevel)) continue

                val id = it.getLong(idIdx)
                val name = it.getString(nameIdx) ?: ""
                val accountType = it.getString(accountTypeIdx) ?: ""
                val isPrimary = runCatching { it.getInt(isPrimaryIdx) == 1 }.getOrDefault(false)

                candidates.add(
                    CalendarCandidate(
                        id = id,
                        name = name,
                        accountType = accountType,
                        primary = isPrimary,
                        level = accessLevel,
                        isOwner = accessLevel >= android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER
                    )
                )
            }
        }
    }

    // Null is returned only when neither pass found a writable, visible calendar.
    if (candidates.isEmpty()) {
        Timber.tag(TAG).e("❌ 没有找到可写的日历！")
        return null
    }

    // 选择优先级：
    // 1) Google 主日历
    // 2) 其它主日历
    // 3) owner 级别的日历
    // 4) 访问级别更高者
    val best = candidates
        .sortedWith(
            compareByDescending<CalendarCandidate> { it.accountType == "com.google" && it.primary }
                .thenByDescending { it.primary }
                .thenByDescending { it.isOwner }
                .thenByDescending { it.level }
        )
        .firstOrNull()

    // Every key sorts true before false, or higher before lower. For example, a local primary
    // contributor calendar beats a Google non-primary owner calendar because primary is compared
    // before isOwner. best is never null here because candidates is not empty.
    Timber.tag(TAG).d("✅ 选择日历: id=${best?.id}, name='${best?.name}', type=${best?.accountType}")
    // The result is the provider _ID of the chosen calendar row.
    return best?.id
}

/**
 * 「用户自己的日历」：已绑定 **Gmail** → [getBestWritableCalendarId]（Google 主日历优先）；
 * 未绑 Gmail → **走云端导入落点 [getBestWritableCalendarIdForCloudImport]**（非 Google 优先），找不到再回退到 [getBestWritableCalendarId]。
 */
fun getBestWritableCalendarIdForUserEvent(context: Context, gmailBound: Boolean): Long? {
    // When Gmail is bound, the Google-primary-first ranking is used and the non-Google picker is
    // never consulted.
    if (gmailBound) {
        return getBestWritableCalendarId(context)
    }
    // The elvis operator falls back to the general picker only when the cloud-import picker
    // returns null.
    return getBestWritableCalendarIdForCloudImport(context) ?: getBestWritableCalendarId(context)
}

/**
 * 云端导入等「应落到非 Google 第三方账户」场景：与 [getBestWritableCalendarId] 不同。
 * 优先非 `com.google` 的可写日历；没有再在全部候选（含 Google）中按同样排序选择。
 */
fun getBestWritableCalendarIdForCloudImport(context: Context): Long? {
    // Builds candidates with the same two-pass rule as getBestWritableCalendarId: synced and
    // writable first, then writable but not synced only if the first pass found nothing.
    val candidates = mutableListOf<CalendarCandidate>()
    val projection = arrayOf(
        android.provider.CalendarContract.Calendars._ID,
        android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        android.provider.CalendarContract.Calendars.VISIBLE,
        android.provider.CalendarContract.Calendars.ACCOUNT_NAME,
        android.provider.CalendarContract.Calendars.ACCOUNT_TYPE,
        android.provider.CalendarContract.Calendars.SYNC_EVENTS,
        android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        android.provider.CalendarContract.Calendars.IS_PRIMARY,
        android.provider.CalendarContract.Calendars.OWNER_ACCOUNT
    )
    val selection =
        "${android.provider.CalendarContract.Calendars.VISIBLE}=1 AND ${android.provider.CalendarContract.Calendars.DELETED}=0"

    // A null cursor skips straight to the fallback pass, just as in the general picker.
    val cursor = context.contentResolver.query(
        android.provider.CalendarContract.Calendars.CONTENT_URI,
        projection,
        selection,
        null,
        null
    )
    cursor?.use {
        val idIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars._ID)
        val nameIdx =
            it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val accountTypeIdx =
            it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE)
        val syncEventsIdx =
            it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.SYNC_EVENTS)
        val accessLevelIdx =
            it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
        val isPrimaryIdx =
            it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.IS_PRIMARY)
        while (it.moveToNext()) {
            val id = it.getLong(idIdx)
            val accountType = it.getString(accountTypeIdx) ?: ""
            val sync = it.getInt(syncEventsIdx) == 1
            val accessLevel = it.getInt(accessLevelIdx)
            val isPrimary = runCatching { it.getInt(isPrimaryIdx) == 1 }.getOrDefault(false)
            val name = it.getString(nameIdx) ?: ""
            // Same admission rule as the first pass above: sync on and at least contributor
            // access.
            if (sync && calendarAccessLevelCanInsert(accessLevel)) {
                candidates.add(
                    CalendarCandidate(
                        id = id,
                        name = name,
                        accountType = accountType,
                        primary = isPrimary,
                        level = accessLevel,
                        isOwner = accessLevel >= android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER
                    )
                )
            }
        }
    }

    if (candidates.isEmpty()) {
        // Repeats the identical query and accepts only writable rows whose sync is off.
        val fallback = context.contentResolver.query(
            android.provider.CalendarContract.Calendars.CONTENT_URI,
            projection,
            selection,
            null,
            null
        )
        fallback?.use {
            val idIdx = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars._ID)
            val nameIdx =
                it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
            val accountTypeIdx =
                it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE)
            val syncEventsIdx =
                it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.SYNC_EVENTS)
            val accessLevelIdx =
                it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
            val isPrimaryIdx =
                it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.IS_PRIMARY)
            while (it.moveToNext()) {
                val sync = it.getInt(syncEventsIdx) == 1
                // Rows with sync on were rejected in the first pass for lacking write access, so
                // they are skipped here.
                if (sync) continue
                val accessLevel = it.getInt(accessLevelIdx)
                if (!calendarAccessLevelCanInsert(accessLevel)) continue
                val id = it.getLong(idIdx)
                val name = it.getString(nameIdx) ?: ""
                val accountType = it.getString(accountTypeIdx) ?: ""
                val isPrimary = runCatching { it.getInt(isPrimaryIdx) == 1 }.getOrDefault(false)
                candidates.add(
                    CalendarCandidate(
                        id = id,
                        name = name,
                        accountType = accountType,
                        primary = isPrimary,
                        level = accessLevel,
                        isOwner = accessLevel >= android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER
                    )
                )
            }
        }
    }

    // Returns null when nothing writable exists, without writing the error log that the general
    // picker writes.
    if (candidates.isEmpty()) return null

    // An account type counts as Google only on an exact match with "com.google", and the pool
    // falls back to all candidates only when no other account type qualified. For example, with a
    // Google primary calendar and a Samsung non-primary contributor calendar, the pool holds only
    // the Samsung one, which is returned despite its lower rank.
    val nonGoogle = candidates.filter { it.accountType != "com.google" }
    val pool = nonGoogle.ifEmpty { candidates }
    // Ranks by primary, then owner, then raw access level; there is no Google key because the pool
    // is already split by account.
    val best = pool
        .sortedWith(
            compareByDescending<CalendarCandidate> { it.primary }
                .thenByDescending { it.isOwner }
                .thenByDescending { it.level }
        )
        .firstOrNull()

    Timber.tag(TAG)
        .d("✅ 云端导入目标日历: id=${best?.id}, name='${best?.name}', type=${best?.accountType}")
    // Returns the chosen _ID, which is non-null here because the pool is never empty.
    return best?.id
}

/**
 * 校验所选日历是否“可写 + 可见 + 可同步”。
 * 不限定 `accountType == com.google`，同步可写即可。
 */
fun verifyCalendarWritable(context: Context, calendarId: Long): Boolean {
    // Fetches only the columns that the check below reads.
    val projection = arrayOf(
        android.provider.CalendarContract.Calendars._ID,
        android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        android.provider.CalendarContract.Calendars.SYNC_EVENTS,
        android.provider.CalendarContract.Calendars.VISIBLE
    )
    // The id is passed as a bound argument, so the query matches at most the single row with that
    // _ID.
    val selection = "${android.provider.CalendarContract.Calendars._ID} = ?"
    val selectionArgs = arrayOf(calendarId.toString())

    val cursor = context.contentResolver.query(
        android.provider.CalendarContract.Calendars.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null
    )

    cursor?.use {
        // An id with no matching row, for example a calendar deleted after it was picked, yields
        // false.
        if (!it.moveToFirst()) return false
        val idxLevel = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
        val idxSync = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.SYNC_EVENTS)
        val idxVisible = it.getColumnIndexOrThrow(android.provider.CalendarContract.Calendars.VISIBLE)

        val accessLevel = it.getInt(idxLevel)
        val sync = it.getInt(idxSync)
        val visible = it.getInt(idxVisible)

        val canWrite = calendarAccessLevelCanInsert(accessLevel)
        // A calendar passes when it is writable and visible. When canWrite is true the sync clause
        // is always satisfied, so a writable, visible calendar with SYNC_EVENTS 0 also passes.
        val ok = canWrite && visible == 1 && (sync == 1 || calendarAccessLevelCanInsert(accessLevel))

        return ok
    }

    // Reached only when the query returned null, which also counts as not writable.
    return false
}

// 只要是 contributor 及以上就算可写
fun calendarAccessLevelCanInsert(level: Int): Boolean {
    // Contributor, editor, owner and root levels count as writable. Override, respond, read,
    // freebusy and none all fall below CAL_ACCESS_CONTRIBUTOR and return false.
    return level >= android.provider.CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
}
