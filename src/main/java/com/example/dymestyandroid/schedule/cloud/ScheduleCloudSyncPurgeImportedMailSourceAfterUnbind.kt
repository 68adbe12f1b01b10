/*
 * Removes a mail source's imported schedule events after unbind and returns the delete outcome.
 * Targets come from schedule prefs first; if there are none, a scan of local calendar events is
 * used instead, which skips edited imports and native mail-provider events. When a token exists,
 * server versions for the targets' client sync ids are refreshed within the sync window of
 * notifyDate's month. Each target then carries a delete op built from a known version. Cloud
 * import state for the source is cleared on both the empty and non-empty paths.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.calendar.ImportedScheduleSource
import com.example.dymestyandroid.calendar.clearCloudImportStateForMailSourcePreservingEdited
import com.example.dymestyandroid.calendar.collectLocalEventIdsForMailUnbind
import com.example.dymestyandroid.calendar.isNativeMailProviderSyncEvent
import com.example.dymestyandroid.calendar.listLocalEventIdsForImportedMailSource
import com.example.dymestyandroid.storage.UserPrefs
import java.time.LocalDate
import java.time.ZoneId
import timber.log.Timber

/**
 * 解绑后本机清理：收集该邮件源的待删目标，刷新服务端版本后推送删除，最后清理云导入状态（保留已编辑项）。
 */
internal suspend fun purgeImportedMailSourceAfterUnbind(
  context: Context,
  source: ImportedScheduleSource,
  notifyDate: LocalDate
): ScheduleDeleteOutcome {
  val prefs = schedulePrefs(context)
  clearListOrphanUpsertGrace()
  ScheduleCloudSync.disconnectMailCalendarAuthAfterUnbind(context, source)
  var targets = ScheduleCloudSync.collectMailUnbindPurgeTargets(context, source, prefs)
  if (targets.isEmpty()) {
    // Fallback：prefs 中没有该源的目标时，改按本地日历事件扫描待删行。
    val localIds =
      collectLocalEventIdsForMailUnbind(context, source)
        .filterNot { ScheduleCloudSync.shouldRetainEditedMailImportOnUnbind(context, it) }
        .filterNot { eid -> isNativeMailProviderSyncEvent(context, eid) }
    if (localIds.isNotEmpty()) {
      Timber.tag("ScheduleCloudSync").w(
        "%s",
        "purgeImportedMailSourceAfterUnbind source=$source: fallback calendar purge ids=${localIds.size}"
      )
      // Only ids whose local event still exists become targets; if none do, targets stays empty
      // and the no-target branch below runs.
      targets =
        localIds
          .filter { eid -> ScheduleCloudSync.localEventExists(context, eid) }
          .map { eid -> ScheduleCloudSync.buildDeletePurgeTarget(context, prefs, eid) }
    }
  }
  // With no targets, the registry and prefs candidate counts are only logged for diagnosis, and a
  // fixed empty outcome is returned after clearing import state.
  if (targets.isEmpty()) {
    val registryMatched = listLocalEventIdsForImportedMailSource(context, source).size
    val prefsCandidates =
      prefs.allAndroidEventMappings().entries.count { (_, eventId) ->
        ScheduleCloudSync.shouldIncludeEventInMailUnbind(
          context = context,
          source = source,
          eventId = eventId,
          clientSyncId = prefs.clientSyncIdForEventId(eventId),
          prefs = prefs
        )
      }
    Timber.tag("ScheduleCloudSync").w(
      "%s",
      "purgeImportedMailSourceAfterUnbind source=$source: no targets (registry=$registryMatched prefsCandidates=$prefsCandidates uid=${UserPrefs.storedUserIdForSchedulePrefs(context)})"
    )
    val emptyOutcome = ScheduleDeleteOutcome(0, true, emptyList())
    clearCloudImportStateForMailSourcePreservingEdited(context, source)
    return emptyOutcome
  }
  if (targets.isNotEmpty()) {
    // Ids are trimmed and blank ones dropped; the set removes duplicates shared by several
    // targets.
    val clientSyncIds =
      targets
        .flatMap { it.clientSyncIds }
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toSet()
    val zone = ZoneId.systemDefault()
    // The window is keyed by month start, so a notifyDate on day 17 becomes day 1 of the same
    // month.
    val normalizedMonth = notifyDate.withDayOfMonth(1)
    val range = ScheduleCloudSync.userScheduleSyncWindowForMonth(normalizedMonth, zone)
    val rangeFrom = range.first
    val rangeTo = range.second
    if (TokenManager.hasToken() && clientSyncIds.isNotEmpty()) {
      // A refresh failure is logged and not rethrown, so deletion still proceeds with whatever
      // versions prefs already hold.
      runCatching {
        ScheduleCloudSync.refreshServerVersionsForClientSyncIds(
          context,
          prefs,
          clientSyncIds,
          rangeFrom,
          rangeTo
        )
      }.onFailure { err ->
        logIfNotCancelled("purge unbind refresh delete baseVersion failed", err)
      }
    }
  }
  val targetsWithOp =
    targets.map { target ->
      val op =
        target.clientSyncIds.firstNotNullOfOrNull { cid ->
          prefs.serverVersionFor(cid)?.let { v -> ScheduleCloudSync.userScheduleDeleteOp(cid, v) }
        }
      target.copy(op = op)
    }
  Timber.tag("ScheduleCloudSync").d(
    "purgeImportedMailSourceAfterUnbind source=$source targets=${targetsWithOp.size}"
  )
  val outcome = ScheduleCloudSync.purgeMailUnbindTargets(context, targetsWithOp, notifyDate, prefs, source)
  // Runs after the purge and keeps edited items, as on the empty-target path.
  clearCloudImportStateForMailSourcePreservingEdited(context, source)
  return outcome
}
