/*
 * Finalizes a recording session in stages. It first snapshots the session fields under recMutex,
 * then takes the lock again to seal the live segment and build the list of non-empty segment
 * files; if that list is empty it recovers files from the entry snapshot and from orphan files on
 * disk. Outside the lock it ends in one of three ways: drop the session, hand two or more segments
 * to split ingest, or publish the single file. sessionStartedAt, sessionId and segmentPaths are
 * changed here only while the lock is held. Every exit except split ingest and the two abort
 * checks runs the same cleanup: abandon focus, clear and persist under the lock, reply, stop the
 * sampler, release SCO and demote.
 */
package com.rennorio.blebridge.rec

import android.app.Service
import android.content.Intent
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import java.io.File

// This file shows part of the class RecordingService: the routine that finalizes a recording
// session. It takes a snapshot under the lock, seals and recovers the segment files, then
// either drops the session, ingests its segments, or publishes the single finished file.
class RecordingService : Service() {
    private var capturePipeline: CaptureAudioPipeline? = null
    private var currentFile: File? = null
    /**
     * Checked twice. After the entry snapshot it returns with no cleanup. After the single segment
     * passes its checks, it deletes the file and cleans up.
     */
    @Volatile private var forceAbortRequested = false
    /**
     * When non-null, this value (clamped to at least 0) is sent as the elapsed value instead of
     * effectiveElapsedMs().
     */
    @Volatile private var frozenElapsedMsForFinalize: Long? = null
    @Volatile private var isPaused = false
    @Volatile private var manualStopRequested = false
    private var pausedAt = 0L
    private var sessionStartedAt = 0L
    private val TAG: String
    private val recMutex = Mutex()
    private var sessionId: String = ""
    /**
     * Finalize may refill this from the entry snapshot or replace it with files recovered from
     * disk.
     */
    private val segmentPaths: MutableList<String> = mutableListOf()
    @Volatile private var finalizeReason: String? = null

    private suspend fun finalizeSessionWorkBody() {
        // Copy of the session fields taken at entry, so later steps can restore them if the live
        // fields are wiped while finalizing.
        data class EntrySnap(
            val sessionStart: Long,
            val sid: String,
            val paths: List<String>,
            val currentPath: String?,
        )

        // salvagedStop is true only when the segment list had to be rebuilt from the snapshot or
        // from disk.
        data class FinalizeSeal(
            val sessionStart: Long,
            val sid: String,
            val segs: List<File>,
            val salvagedStop: Boolean,
        )

        cancelDeferredScoReleasePending()
        captureFinalizeElapsedIfNeeded()
        replyRecState("finalizing")

        // toList copies the paths, so later changes to segmentPaths do not alter the snapshot.
        val snap = recMutex.withLock {
            EntrySnap(
                sessionStart = sessionStartedAt,
                sid = sessionId,
                paths = segmentPaths.toList(),
                currentPath = currentFile?.absolutePath,
            )
        }
        Timber.tag(TAG).i(
            "🏁 finalize enter STOP_ROOT=${finalizeReason} sid=${snap.sid} start=${snap.sessionStart} " +
                "sealedPaths=${snap.paths.size} hasCurrent=${!snap.currentPath.isNullOrBlank()}"
        )
        // Nothing to finalize only when all four are empty. The reply uses the live sid, or the
        // snapshot sid if the live one is empty.
        if (snap.sessionStart <= 0L &&
            snap.paths.isEmpty() &&
            snap.currentPath.isNullOrBlank() &&
            capturePipeline == null
        ) {
            Timber.tag(TAG).w("🏁 finalize noop: already idle")
            val s = sessionId.ifEmpty { snap.sid }
            persistRecState(false, null)
            replyRecState("finalize_empty", detail = s)
            return
        }
        if (forceAbortRequested) {
            Timber.tag(TAG).w("🏁 finalize body abort after entry snap sid=${snap.sid}")
            return
        }
        manualStopRequested = true
        cancelAutoSegmentLoop()

        // Seal the current segment and collect the segment list under the lock;
        // fall back to the entry snapshot and disk when the list is empty.
        val seal = recMutex.withLock {
            // Prefer live values and fall back to the snapshot. Example: live start 0 with
            // snapshot start 1700 gives 1700. If both ids are empty, timestamp() supplies one so
            // the reply still carries an id.
            var sessionStart = sessionStartedAt.takeIf { it > 0L } ?: snap.sessionStart
            var sid = sessionId.ifEmpty { snap.sid }
            if (sid.isEmpty()) sid = timestamp()
            // The live start was cleared but the snapshot had one. Write back the start and the
            // id, and re-add only snapshot paths whose files still exist and are non-empty.
            if (sessionStartedAt <= 0L && snap.sessionStart > 0L) {
                Timber.tag(TAG).w("🏁 session wiped mid-finalize → restore from entry snap")
                sessionStartedAt = snap.sessionStart
                if (sessionId.isEmpty()) sessionId = snap.sid
                if (segmentPaths.isEmpty()) {
                    segmentPaths.addAll(
                        snap.paths.filter { File(it).let { f -> f.exists() && f.length() > 0L } },
                    )
                }
                sessionStart = sessionStartedAt
                sid = sessionId.ifEmpty { sid }
            }
            // Only a live pipeline has a segment to seal. Both branches clear the pause state.
            if (capturePipeline != null) {
                sealCurrentSegmentLocked("finalize")
                pausedAt = 0L
                isPaused = false
            } else {
                // capture 已不在，无活 AAC 可封。
                releaseBluetoothSCO()
                pausedAt = 0L
                isPaused = false
            }
            // Missing and zero-length files are skipped, so they never reach ingest or merge.
            val sources = segmentPaths
                .map { File(it) }
                .filter { it.exists() && it.length() > 0L }
            var recoveredFromDisk = false
            val segs = if (sources.isNotEmpty()) {
                sources
            } else {
                // LinkedHashSet keeps insertion order and drops duplicates. The order is sealed
                // paths, then the current file, then orphans, so a current path already listed in
                // the snapshot is added only once.
                val ordered = LinkedHashSet<String>()
                snap.paths.forEach { p ->
                    File(p).takeIf { it.exists() && it.length() > 0L }?.let { ordered.add(it.absolutePath) }
                }
                snap.currentPath?.let { cp ->
                    File(cp).takeIf { it.exists() && it.length() > 0L }?.let { ordered.add(it.absolutePath) }
                }
                if (sid.isNotEmpty()) {
                    // The last argument is true when neither the snapshot nor the current file
                    // produced anything.
                    collectOrphanSegmentPaths(
                        sid,
                        ordered,
                        snap.currentPath,
                        System.currentTimeMillis(),
                        ordered.isEmpty(),
                    )
                        .forEach { ordered.add(it) }
                }
                val recovered = ordered
                    .map { File(it) }
                    .filter { it.exists() && it.length() > 0L }
                // Recovered files replace segmentPaths, and the seal is marked as salvaged.
                if (recovered.isNotEmpty()) {
                    Timber.tag(TAG).w("🏁 recovered ${recovered.size} segs from snap/disk after empty paths")
                    segmentPaths.clear()
                    segmentPaths.addAll(recovered.map { it.absolutePath })
                    recoveredFromDisk = true
                }
                recovered
            }
            Timber.tag(TAG).i("🏁 finalizeSession segs=${segs.size} sessionStart=$sessionStart sid=$sid")
            FinalizeSeal(sessionStart, sid, segs, salvagedStop = recoveredFromDisk)
        }

        val segs = seal.segs
        // No usable segments: release everything and report finalize_empty with the sealed sid.
        if (segs.isEmpty()) {
            Timber.tag(TAG).w("⛔ 无有效段，不入库")
            val emptyFinalId = seal.sid
            abandonAudioFocus()
            recMutex.withLock {
                clearSessionLocked()
                persistRecState(false, null)
            }
            replyRecState(
                "finalize_empty",
                detail = emptyFinalId,
            )
            stopLevelSampler()
            releaseBluetoothSCO()
            demoteToConnectedDeviceIfIdle()
            return
        }

        // If no start time survived, the current time is used as the session start.
        val sessionStart = seal.sessionStart.takeIf { it > 0L } ?: System.currentTimeMillis()
        val totalIn = segs.sumOf { it.length() }
        // Two or more segments go to ingestSplitSegments and return at once, so none of the
        // cleanup below runs on that path.
        val splitWange = segs.size >= 2

        if (splitWange) {
            Timber.tag(TAG).i(
                "🏁 finalize multi-seg split_ingest segs=${segs.size} in=${formatBytes(totalIn)} | " +
                    segs.joinToString(", ") { "${it.name}=${formatBytes(it.length())}" },
            )
            ingestSplitSegments(segs, sessionStart, seal.sid)
            return
        }

        val bridge = segs.first()
        Timber.tag(TAG).i("🏁 finalize single-seg keep file=${bridge.name} in=${formatBytes(totalIn)}")
        // A single file that fails the playability check is deleted and reported as empty, not
        // published.
        if (!RecordingSegmentMerger.isPlayableAacM4a(bridge)) {
            Timber.tag(TAG).w("⛔ single-seg unplayable → finalize_empty file=${bridge.name}")
            bridge.delete()
            abandonAudioFocus()
            recMutex.withLock {
                clearSessionLocked()
                persistRecState(false, null)
            }
            replyRecState(
                "finalize_empty",
                detail = seal.sid,
            )
            stopLevelSampler()
            releaseBluetoothSCO()
            demoteToConnectedDeviceIfIdle()
            return
        }
        val singleOutPath = bridge.absolutePath
        val durationMs = readMediaDurationMs(singleOutPath)
        val finalSize = bridge.length()
        val intro = frozenElapsedMsForFinalize?.coerceAtLeast(0L)
            ?: effectiveElapsedMs()

        Timber.tag(TAG).i(
            "💾 会话完成 file=${bridge.absolutePath} dur=${formatDuration(durationMs)} " +
                "size=${formatBytes(finalSize)}",
        )
        // Durations under 3000 ms count as empty. For example, 2999 ms is deleted with no
        // completion broadcast.
        if (durationMs < 3_000L) {
            Timber.tag(TAG).w("⛔ Recording shorter than 3s; suppress completion broadcast.")
            bridge.delete()
            abandonAudioFocus()
            recMutex.withLock {
                clearSessionLocked()
                persistRecState(false, null)
            }
            replyRecState(
                "finalize_empty",
                detail = seal.sid,
            )
            stopLevelSampler()
            releaseBluetoothSCO()
            demoteToConnectedDeviceIfIdle()
            return
        }
        if (forceAbortRequested) {
            Timber.tag(TAG).w("🛑 single-seg done but force abort → drop file sid=${seal.sid}")
            bridge.delete()
            abandonAudioFocus()
            recMutex.withLock {
                clearSessionLocked()
                persistRecState(false, null)
            }
            replyRecState(
                "finalize_empty",
                detail = seal.sid,
            )
            stopLevelSampler()
            releaseBluetoothSCO()
            demoteToConnectedDeviceIfIdle()
            return
        }
        // The broadcast carries the file path, duration, size in bytes and session id.
        val receipt = Intent("com.rennorio.blebridge.action.RECORD_COMPLETE").apply {
            putExtra("extra_file_path", singleOutPath)
            putExtra("extra_duration_ms", durationMs)
            putExtra("extra_size_bytes", finalSize)
            putExtra("sessionId", seal.sid)
        }
        sendBroadcast(receipt)
        // The end time passed is the current time. salvagedStop tells the receiver whether the
        // file came from disk recovery.
        notifyMainAppInsert(
            singleOutPath,
            finalSize,
            durationMs,
            sessionStart,
            System.currentTimeMillis(),
            finalizeReason,
            seal.sid,
            intro,
            seal.salvagedStop,
        )
        // Same cleanup order as the empty exits, but the reply is finalize_ok.
        abandonAudioFocus()
        recMutex.withLock {
            clearSessionLocked()
            persistRecState(false, null)
        }
        replyRecState(
            "finalize_ok",
            detail = seal.sid,
        )
        stopLevelSampler()
        releaseBluetoothSCO()
        demoteToConnectedDeviceIfIdle()
    }

}
