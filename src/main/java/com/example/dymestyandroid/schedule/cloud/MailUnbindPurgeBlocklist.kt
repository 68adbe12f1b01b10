/*
 * Persists, per import source, two sets of trimmed identifiers in private shared preferences:
 * client sync ids and remote source ids. recordPurged merges ids into both sets. Every upload and
 * downlink check goes through isBlocked, which reports a hit if either given id is in its set. The
 * any-source checks try each ImportedScheduleSource entry, and clearForSource removes both sets
 * for one source.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import com.example.dymestyandroid.calendar.ImportedScheduleSource

/**
 * 解绑日历清理后，记录已删云端记录的标识，禁止从下行中再次拉回。
 */
object MailUnbindPurgeBlocklist {
    private const val PREFS_NAME = "rennorio_mail_unbind_purge_blocklist"

    /**
     * Key of the client sync id set; the when must cover every ImportedScheduleSource entry, so a
     * new source needs keys here and in remoteKey.
     */
    private fun csidKey(source: ImportedScheduleSource): String =
        when (source) {
            ImportedScheduleSource.GOOGLE -> "google_csid"
            ImportedScheduleSource.OUTLOOK -> "outlook_csid"
        }

    private fun remoteKey(source: ImportedScheduleSource): String =
        when (source) {
            ImportedScheduleSource.GOOGLE -> "google_remote"
            ImportedScheduleSource.OUTLOOK -> "outlook_remote"
        }

    fun recordPurged(
        context: Context,
        source: ImportedScheduleSource,
        clientSyncIds: Collection<String>,
        remoteSourceIds: Collection<String>
    ) {
        // With nothing to add, the preferences file is not opened or written.
        if (clientSyncIds.isEmpty() && remoteSourceIds.isEmpty()) {
            return
        }
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // getStringSet's result must not be modified in place, so it is copied into a new HashSet;
        // stored ids are kept and duplicates collapse.
        val csidSet = HashSet(prefs.getStringSet(csidKey(source), emptySet()) ?: emptySet())
        val remoteSet = HashSet(prefs.getStringSet(remoteKey(source), emptySet()) ?: emptySet())
        clientSyncIds.forEach { id ->
            val trimmed = id.trim()
            // Ids are trimmed, so " abc " is stored as "abc", and blank ids such as "  " are
            // skipped.
            if (trimmed.isNotEmpty()) {
                csidSet.add(trimmed)
            }
        }
        remoteSourceIds.forEach { id ->
            val trimmed = id.trim()
            if (trimmed.isNotEmpty()) {
                remoteSet.add(trimmed)
            }
        }
        editor.putStringSet(csidKey(source), csidSet)
        editor.putStringSet(remoteKey(source), remoteSet)
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // sets, so an isBlocked call right after sees them.
        editor.apply()
    }

    /** 下行是否应跳过（黑名单命中即跳过） */
    fun shouldBlockDownlink(
        context: Context,
        source: ImportedScheduleSource,
        clientSyncId: String?,
        remoteSourceId: String?
    ): Boolean = isBlocked(context, source, clientSyncId, remoteSourceId)

    /** 上行前是否禁止推送（与下行同一套黑名单匹配） */
    fun shouldBlockUpload(
        context: Context,
        source: ImportedScheduleSource,
        clientSyncId: String?,
        remoteSourceId: String?
    ): Boolean = isBlocked(context, source, clientSyncId, remoteSourceId)

    /** 任一镜像源黑名单命中即禁止上行 */
    fun shouldBlockUploadAnySource(
        context: Context,
        clientSyncId: String?,
        remoteSourceId: String?
    ): Boolean =
        ImportedScheduleSource.entries.any { source ->
            shouldBlockUpload(context, source, clientSyncId, remoteSourceId)
        }

    /** 任一镜像源黑名单命中即跳过下行 */
    fun shouldBlockDownlinkAnySource(
        context: Context,
        clientSyncId: String?,
        remoteSourceId: String?
    ): Boolean =
        ImportedScheduleSource.entries.any { source ->
            shouldBlockDownlink(context, source, clientSyncId, remoteSourceId)
        }

    private fun isBlocked(
        context: Context,
        source: ImportedScheduleSource,
        clientSyncId: String?,
        remoteSourceId: String?
    ): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Trimming matches recordPurged; a null or blank id skips its lookup instead of matching
        // anything.
        val csid = clientSyncId?.trim().orEmpty()
        if (csid.isNotEmpty()) {
            val set = prefs.getStringSet(csidKey(source), emptySet()) ?: emptySet()
            if (set.contains(csid)) {
                return true
            }
        }
        val remote = remoteSourceId?.trim().orEmpty()
        if (remote.isNotEmpty()) {
            val set = prefs.getStringSet(remoteKey(source), emptySet()) ?: emptySet()
            if (set.contains(remote)) {
                return true
            }
        }
        return false
    }

    /**
     * This is the only way entries leave the blocklist; other sources' sets are left untouched.
     */
    fun clearForSource(context: Context, source: ImportedScheduleSource) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(csidKey(source))
            .remove(remoteKey(source))
            .apply()
    }
}
