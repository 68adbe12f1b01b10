/*
 * Filters and orders downlink realtime voice events, each a JSONObject, before they reach the
 * caller. ingest runs every event through a generation check, eventId dedup and reassembly of
 * split parts by partIndex, then one of two sequencing paths. Legacy keeps a high-water seq mark.
 * Control requires seq to advance by exactly one, parks later events in outOfOrder and reports a
 * replay start point through IngestOutcome. The cursor, generation, epoch and buffers are shared
 * by every path and are rebuilt by reset, by a higher generation, or by applySnapshot before a
 * replay.
 */
package com.example.dymestyandroid.ai.realtime

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

/**
 * 实时语音下行事件入口单一管线。
 *
 * 顺序：**generation → eventId 去重 → per-part assemble → seq → epoch → apply**。
 * 禁止「全量去重后再 mergeParts」导致 partIndex>=1 被整包丢弃。
 */
class RealtimeVoiceEventPipeline {
    /**
     * 序列语义：
     * - Legacy（默认）：宽松 `seq <= lastEventSeq` 且无 eventId 时丢弃 + 无 gap。绝不因 seq 缺失丢弃。
     * - Control：严格 `expect = lastEventSeq + 1`、乱序缓冲、gap→replay。只对
     *   带正 `eventSeq` 的事件才严格。
     */
    enum class SeqMode { Legacy, Control }

    /**
     * Deadline in epoch milliseconds for each pending part group, using the same key as
     * pendingParts; each new part pushes it 3000 ms past its arrival, and expireStaleParts drops
     * groups whose deadline has passed.
     */
    private val partDeadlines = ConcurrentHashMap<String, Long>()

    /**
     * Control-mode events whose seq is above lastEventSeq + 1, keyed by seq so firstKey() is the
     * lowest buffered seq; it also holds seqOnly diagnostic pads, and drainContiguous removes
     * entries in order once the gap closes.
     */
    private val outOfOrder = ConcurrentSkipListMap<Long, AssembledEvent>()

    /**
     * The afterSeq last reported to the caller for replay; comparing against it stops the same
     * replay point from being reported again until the cursor moves or the gap closes.
     */
    private var replayRequestedAfterSeq: Long? = null

    private var seqMode: SeqMode = SeqMode.Legacy

    /**
     * Starts at 0, so events whose generation field is missing (read as 0) are accepted until some
     * event carries a higher generation.
     */
    private var lastGeneration: Long = 0L

    /**
     * Part buffers keyed by eventId, or by generation:seq:type when no id resolves; the inner map
     * goes from partIndex to part, so a resent index replaces the earlier copy.
     */
    private val pendingParts = ConcurrentHashMap<String, MutableMap<Int, JSONObject>>()
    /**
     * Keys of part groups already delivered after reassembly; ingestLegacy rejects a second
     * reassembly with the same key.
     */
    private val processedPartGroups = ConcurrentHashMap.newKeySet<String>()
    /**
     * Ids delivered or deliberately consumed (stale epoch, old seq); checked early in ingest and
     * again after assembly.
     */
    private val processedEventIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Highest epoch seen; only reset and a lower-to-higher update touch it, so a generation bump
     * leaves it in place.
     */
    private var maxEpoch = 0

    /**
     * delivered is in apply order and is empty whenever the event was dropped, buffered out of
     * order, or is still waiting for parts.
     */
    data class IngestOutcome(
        val delivered: List<AssembledEvent> = emptyList(),
        /**
         * Control 模式检测到 gap 时非 null：调用方需从 afterSeq 之后请求 replay。
         * Legacy 永远 null。
         */
        val requestReplayAfterSeq: Long? = null,
    )

    /** 供外部切换序列模式。 */
    fun setSeqMode(mode: SeqMode) {
        /**
         * Setting the current mode again does nothing, so buffered Control events survive.
         */
        if (seqMode == mode) return
        VoiceRtcDiag.d("VoiceRtc", "setSeqMode $seqMode → $mode")
        seqMode = mode
        /**
         * Legacy never drains outOfOrder, so switching to it discards buffered events and the
         * replay marker; switching to Control keeps lastEventSeq as the starting cursor.
         */
        if (mode == SeqMode.Legacy) {
            outOfOrder.clear()
            replayRequestedAfterSeq = null
        }
    }

    fun seqMode(): SeqMode = seqMode

    fun lastGeneration(): Long = lastGeneration

    /** 最近一次已应用的事件 seq（Control 模式前进；Legacy 模式仅作参考）。 */
    fun lastAppliedSeq(): Long = lastEventSeq

    private var lastEventSeq: Long = 0L

    /**
     * Returns every field to its construction value, including Legacy mode, maxEpoch 0 and the
     * eventId set, which a generation bump keeps.
     */
    fun reset() {
        VoiceRtcDiag.d(
            "VoiceRtc",
            "reset lastGen=$lastGeneration lastSeq=$lastEventSeq maxEpoch=$maxEpoch mode=$seqMode",
        )
        lastGeneration = 0L
        lastEventSeq = 0L
        maxEpoch = 0
        pendingParts.clear()
        processedPartGroups.clear()
        processedEventIds.clear()
        partDeadlines.clear()
        outOfOrder.clear()
        replayRequestedAfterSeq = null
        seqMode = SeqMode.Legacy
    }

    /**
     * 仅改 generation 时调用：
     * 与 [ingest] 内的 generation 升档对齐，立即清空 part 缓冲与乱序缓冲。
     */
    fun onGenerationBump(generation: Long) {
        // Only a strictly higher generation acts; equal or lower values change nothing.
        if (generation <= lastGeneration) return
        VoiceRtcDiag.d("VoiceRtc", "onGenerationBump $lastGeneration → $generation")
        lastGeneration = generation
        // Seq numbering restarts per generation; fallback ids have the form generation:seq, so ids
        // kept in processedEventIds from an older generation cannot match new fallback ids.
        lastEventSeq = 0L
        pendingParts.clear()
        processedPartGroups.clear()
        partDeadlines.clear()
        outOfOrder.clear()
        replayRequestedAfterSeq = null
    }

    /**
     * replay / 重连拉取事件前：把基线 generation、cursor（及 epoch）与服务端对齐。
     */
    fun applySnapshot(generation: Long, lastEventSeq: Long, epoch: Int? = null) {
        VoiceRtcDiag.i(
            "VoiceRtc",
            "applySnapshot gen=$generation lastEventSeq=$lastEventSeq epoch=$epoch (was gen=$lastGeneration seq=${this.lastEventSeq})",
        )
        // A newer generation drops partial part groups but keeps processedEventIds and maxEpoch.
        if (generation > lastGeneration) {
            lastGeneration = generation
            pendingParts.clear()
            processedPartGroups.clear()
            partDeadlines.clear()
        } else if (generation != lastGeneration) {
            VoiceRtcDiag.w("VoiceRtc", "applySnapshot stale generation=$generation < $lastGeneration")
            return
        }
        // Negative cursors clamp to 0, e.g. -5 becomes 0, so the next expected seq is 1.
        val seq = lastEventSeq.coerceAtLeast(0L)
        this.lastEventSeq = seq
        // Buffered events and the replay marker are dropped so the next gap is measured from the
        // snapshot cursor.
        outOfOrder.clear()
        replayRequestedAfterSeq = null
        // Epoch only moves upward; null or a lower value keeps maxEpoch.
        if (epoch != null && epoch > maxEpoch) {
            maxEpoch = epoch
        }
    }

    fun currentMaxEpoch(): Int = maxEpoch

    /** Control 模式下仍有空洞时返回应 replay 的起点 seq，否则 null。 */
    fun pendingReplayAfterSeq(): Long? =
        when {
            seqMode != SeqMode.Control -> null
            outOfOrder.isEmpty() -> null
            // Example: cursor 4 with seqs 7 and 8 buffered gives firstKey 7 > 5, so 4 is returned;
            // if 5 were the lowest buffered seq there is no hole and the result is null.
            outOfOrder.firstKey() > lastEventSeq + 1 -> lastEventSeq
            else -> null
        }

    /**
     * Raises maxEpoch only; a lower or equal value is ignored, so later epoch-scoped events below
     * the new value are dropped.
     */
    fun bumpEpoch(epoch: Int) {
        if (epoch > maxEpoch) {
            VoiceRtcDiag.d("VoiceRtc", "bumpEpoch $maxEpoch → $epoch")
            maxEpoch = epoch
        }
    }

    fun ingest(raw: JSONObject): IngestOutcome {
        // Housekeeping runs before this event is looked at: expired part groups are removed and
        // the eventId set is emptied if it grew past its cap.
        expireStaleParts()
        trimProcessedEventIdsIfNeeded()
        val sid = raw.optString("sessionId", "")
        // Missing fields read as 0 or empty; eventSeq 0 means the event carries no sequence
        // number.
        val generation = raw.optLong("generation", 0L)
        val eventSeq = raw.optLong("eventSeq", 0L)
        val type = raw.optString("type", "")
        // Example: no eventId, generation 3, seq 12 gives "3:12"; generation 0 gives an empty id,
        // which disables id-based dedup for this event.
        val rawEventId = resolveEventId(raw, generation, eventSeq)

        // 诊断事件：Legacy 模式只记日志后忽略，不入去重集、不升 generation/seq、不下发。
        if (isDiagnosticEvent(type)) {
            // In Legacy, diagnostics touch no state at all, so they neither advance the cursor nor
            // register ids.
            if (seqMode == SeqMode.Legacy) {
                VoiceRtcDiag.d("VoiceRtc", "diag ignore type=$type gen=$generation seq=$eventSeq eventId=$rawEventId")
                VoiceRtcLogger.down(raw)
                return IngestOutcome()
            }
            // Control：诊断也要吃 generation/seq 以免空洞；仅消费 eventId/seq，不下发。
            return ingestControlDiagnostic(raw, sid, generation, eventSeq, type, rawEventId)
        }

        // Events from an older generation are dropped before dedup or part buffering.
        if (generation < lastGeneration) {
            VoiceRtcDiag.d("VoiceRtc", "drop stale generation type=$type gen=$generation < last=$lastGeneration sid=$sid")
            return IngestOutcome()
        }
        // Same clearing as onGenerationBump, applied inline when an event carries a higher
        // generation.
        if (generation > lastGeneration) {
            VoiceRtcDiag.d("VoiceRtc", "generation bump $lastGeneration → $generation type=$type")
            lastGeneration = generation
            lastEventSeq = 0L
            pendingParts.clear()
            processedPartGroups.clear()
            partDeadlines.clear()
            outOfOrder.clear()
            replayRequestedAfterSeq = null
        }

        // Dedup on the raw id happens before buffering, yet every part of one group shares that id
        // and the id is only recorded after delivery, so all parts of a pending group pass here
        // while parts resent after delivery are dropped.
        if (rawEventId.isNotEmpty() && processedEventIds.contains(rawEventId)) {
            VoiceRtcDiag.d("VoiceRtc", "ARC-013 drop duplicate eventId=$rawEventId type=$type gen=$generation seq=$eventSeq")
            return IngestOutcome()
        }

        var candidate = raw
        var reassembled = false
        // partCount 0 or 1, or a missing partIndex (-1), sends the event straight to sequencing.
        val partCount = raw.optInt("partCount", 0)
        val partIndex = raw.optInt("partIndex", -1)
        if (partCount > 1 && partIndex >= 0) {
            // All parts of one event must resolve to the same key, either the shared eventId or
            // matching generation, seq and type.
            val partKey = rawEventId.ifEmpty { "$generation:$eventSeq:$type" }
            val parts = pendingParts.getOrPut(partKey) { mutableMapOf() }
            parts[partIndex] = raw
            partDeadlines[partKey] = System.currentTimeMillis() + PART_TTL_MS
            VoiceRtcDiag.d(
                "VoiceRtc",
                "ARC-013 part buffer key=$partKey idx=$partIndex/$partCount have=${parts.size} chunk=${VoiceRtcDiag.preview(raw.optString("text"), 120)}",
            )
            // Example: partCount 3 with indexes 0 and 2 received gives size 2, so nothing is
            // delivered yet.
            if (parts.size < partCount) {
                return IngestOutcome()
            }
            // Size can reach partCount without a contiguous set, e.g. indexes 0, 1 and 5 for count
            // 3; mergeParts then returns null and the group stays buffered until its deadline
            // expires.
            val merged = mergeParts(parts, partCount)
            if (merged == null) {
                VoiceRtcDiag.w("VoiceRtc", "ARC-013 mergeParts failed key=$partKey")
                return IngestOutcome()
            }
            candidate = merged
            // When the id came from the generation:seq fallback it is written into the merged
            // JSON, so resolving the id again below gives the same value.
            if (rawEventId.isNotEmpty() && !candidate.has("eventId")) {
                candidate.put("eventId", rawEventId)
            }
            // The buffer is released only after a successful merge.
            pendingParts.remove(partKey)
            partDeadlines.remove(partKey)
            reassembled = true
            VoiceRtcDiag.d("VoiceRtc", "ARC-013 parts merged key=$partKey parts=$partCount text=${VoiceRtcDiag.preview(candidate.optString("text"))}")
        }

        // The merged JSON is a copy of part 0, so id and seq are re-read from it, falling back to
        // the raw part's values.
        val assembledEventId = resolveEventId(candidate, candidate.optLong("generation", generation), candidate.optLong("eventSeq", eventSeq))
        val assembledSeq = candidate.optLong("eventSeq", eventSeq)
        val candidateEvent = AssembledEvent(candidate, reassembled)

        return when (seqMode) {
            SeqMode.Legacy -> ingestLegacy(candidateEvent, assembledEventId, assembledSeq, type)
            SeqMode.Control -> ingestControl(candidateEvent, assembledEventId, assembledSeq, type)
        }
    }

    /**
     * Control 模式下的诊断事件消费。
     * 目的：
     * - 不下发给调用方；
     * - 让 generation / eventSeq / eventId 正常前进；
     * - 缺 seq 的诊断：仅透传诊断 log，不触发 gap replay。
     */
    private fun ingestControlDiagnostic(
        raw: JSONObject,
        sessionId: String,
        generation: Long,
        eventSeq: Long,
        type: String,
        eventId: String,
    ): IngestOutcome {
        // Generation handling matches ingest, so a diagnostic with a higher generation also clears
        // the cursor and buffers.
        if (generation < lastGeneration) {
            VoiceRtcDiag.d("VoiceRtc", "diag drop stale gen type=$type gen=$generation < last=$lastGeneration sid=$sessionId")
            return IngestOutcome()
        }
        if (generation > lastGeneration) {
            VoiceRtcDiag.d("VoiceRtc", "diag generation bump ${lastGeneration} → $generation type=$type")
            lastGeneration = generation
            lastEventSeq = 0L
            pendingParts.clear()
            processedPartGroups.clear()
            partDeadlines.clear()
            outOfOrder.clear()
            replayRequestedAfterSeq = null
        }

        if (eventId.isNotEmpty() && processedEventIds.contains(eventId)) {
            VoiceRtcDiag.d("VoiceRtc", "diag drop duplicate eventId=$eventId type=$type seq=$eventSeq")
            return IngestOutcome()
        }
        // The id is marked before the seq checks unless the seq lies beyond a gap, so a buffered
        // diagnostic is still accepted when it is sent again.
        if (eventId.isNotEmpty() && eventSeq <= lastEventSeq + 1) processedEventIds.add(eventId)

        // 缺 seq 的诊断不进乱序缓冲，直接透传到 VoiceRtcLogger。
        if (eventSeq <= 0L) {
            VoiceRtcDiag.d("VoiceRtc", "diag seq-less ignore type=$type")
            VoiceRtcLogger.down(raw)
            return IngestOutcome()
        }

        // 有 seq：作为 seqOnly 占位按顺序前进，不下发。
        if (eventSeq <= lastEventSeq) {
            VoiceRtcDiag.d("VoiceRtc", "diag already-applied seq=$eventSeq last=$lastEventSeq type=$type")
            return IngestOutcome()
        }
        VoiceRtcLogger.down(raw)
        // The JSON is deep-copied through its string form and flagged seqOnly, so drainContiguous
        // advances the cursor past it without delivering it.
        val seqPad = AssembledEvent(JSONObject(raw.toString()), reassembled = false, seqOnly = true)
        return ingestControlSeqPad(seqPad, eventSeq, type)
    }

    /**
     * Callers pass only seqs above the cursor, so a seq not ahead of expect equals it and is
     * applied at once.
     */
    private fun ingestControlSeqPad(
        pad: AssembledEvent,
        assembledSeq: Long,
        type: String,
    ): IngestOutcome {
        val expect = lastEventSeq + 1
        if (assembledSeq > expect) {
            // At the cap the lowest buffered seq is evicted first, which can leave a gap that no
            // buffered event fills.
            if (outOfOrder.size >= OO_BUFFER_CAP) {
                VoiceRtcDiag.w("VoiceRtc", "control oo buffer full → drop oldest")
                outOfOrder.pollFirstEntry()
            }
            // putIfAbsent keeps the first copy buffered for a seq; later copies are ignored.
            outOfOrder.putIfAbsent(assembledSeq, pad)
            val afterSeq = lastEventSeq
            // Example: cursor 4, seq 7 arrives and 4 is reported; seq 8 then arrives with marker 4
            // already set, so the outcome carries null.
            val shouldReplay =
                replayRequestedAfterSeq == null || replayRequestedAfterSeq != afterSeq
            if (shouldReplay) {
                replayRequestedAfterSeq = afterSeq
                VoiceRtcDiag.w(
                    "VoiceRtc",
                    "control gap (diag pad) expect=$expect got=$assembledSeq type=$type → replay afterSeq=$afterSeq",
                )
            } else {
                VoiceRtcDiag.d("VoiceRtc", "diag pad buffered seq=$assembledSeq type=$type last=$lastEventSeq")
            }
            return IngestOutcome(requestReplayAfterSeq = if (shouldReplay) afterSeq else null)
        }

        lastEventSeq = assembledSeq
        VoiceRtcDiag.d("VoiceRtc", "diag seq pad applied seq=$assembledSeq type=$type")
        // The marker is cleared only when no hole remains right after the new cursor.
        if (replayRequestedAfterSeq != null) {
            if (outOfOrder.isEmpty() || outOfOrder.firstKey() == (lastEventSeq + 1)) {
                replayRequestedAfterSeq = null
            }
        }
        // Seed is empty because a pad is never delivered; the drain applies any buffered
        // successors.
        return drainContiguous(emptyList())
    }

    /**
     * Legacy never buffers or requests replay; it keeps a high-water seq and relies on eventId and
     * part-group keys to drop repeats.
     */
    private fun ingestLegacy(
        candidate: AssembledEvent,
        assembledEventId: String,
        assembledSeq: Long,
        type: String,
    ): IngestOutcome {
        // A second full set of parts for an already delivered group is dropped by its key here.
        if (candidate.reassembled) {
            val partKey = assembledEventId.ifEmpty { "${candidate.json.optLong("generation")}:$assembledSeq:$type" }
            if (!processedPartGroups.add(partKey)) {
                VoiceRtcDiag.d("VoiceRtc", "ARC-013 drop duplicate reassembled partKey=$partKey")
                return IngestOutcome()
            }
            // maxOf means the mark only rises, even when a reassembled event arrives late.
            lastEventSeq = maxOf(lastEventSeq, assembledSeq)
        } else {
            // Since resolveEventId makes generation:seq whenever both are positive, an empty id
            // here means generation 0 and no explicit eventId; example: last 10, seq 8 without an
            // id is dropped, while with an id it is accepted and dedup is left to the id check.
            if (assembledSeq > 0 && assembledSeq <= lastEventSeq) {
                if (assembledEventId.isEmpty()) {
                    VoiceRtcDiag.d("VoiceRtc", "drop duplicate seq type=$type seq=$assembledSeq last=$lastEventSeq")
                    return IngestOutcome()
                }
                VoiceRtcDiag.d("VoiceRtc", "ARC-013 accept late/out-of-order with eventId=$assembledEventId seq=$assembledSeq last=$lastEventSeq")
            }
            // Seq 0 leaves the mark untouched, so seq-less events are never dropped for their seq.
            if (assembledSeq > 0) {
                lastEventSeq = maxOf(lastEventSeq, assembledSeq)
            }
        }

        if (!passEpochAndMarkProcessed(candidate, assembledEventId, type)) {
            return IngestOutcome()
        }
        return IngestOutcome(delivered = listOf(candidate))
    }

    /**
     * Control applies events strictly in seq order; seq-less events bypass ordering, older seqs
     * are dropped, later seqs are buffered with a replay request.
     */
    private fun ingestControl(
        candidate: AssembledEvent,
        assembledEventId: String,
        assembledSeq: Long,
        type: String,
    ): IngestOutcome {
        // 无 seq：透传，不影响空洞检测。
        if (assembledSeq <= 0L) {
            // Seq-less events go through epoch and id checks only and leave the cursor untouched.
            if (!passEpochAndMarkProcessed(candidate, assembledEventId, type)) return IngestOutcome()
            VoiceRtcDiag.d("VoiceRtc", "control deliver seq-less type=$type eventId=$assembledEventId")
            return IngestOutcome(delivered = listOf(candidate))
        }

        val expect = lastEventSeq + 1
        // An old seq is never delivered; recording its id makes later copies fall to the early
        // dedup in ingest.
        if (assembledSeq <= lastEventSeq) {
            if (assembledEventId.isNotEmpty() && processedEventIds.contains(assembledEventId)) {
                return IngestOutcome()
            }
            if (assembledEventId.isEmpty()) {
                VoiceRtcDiag.d(
                    "VoiceRtc",
                    "control drop old seq=$assembledSeq last=$lastEventSeq type=$type",
                )
                return IngestOutcome()
            }
            VoiceRtcDiag.d(
                "VoiceRtc",
                "control drop already-applied seq=$assembledSeq last=$lastEventSeq eventId=$assembledEventId",
            )
            processedEventIds.add(assembledEventId)
            return IngestOutcome()
        }
        // Only the first report per cursor position carries a replay point; later buffered events
        // return an empty outcome.
        if (assembledSeq > expect) {
            // 缓存乱序；只对第一个空洞发起 replay，后续不重复发，等 drain 清零。
            if (outOfOrder.size >= OO_BUFFER_CAP) {
                VoiceRtcDiag.w("VoiceRtc", "control oo buffer full → drop oldest")
                outOfOrder.pollFirstEntry()
            }
            outOfOrder.putIfAbsent(assembledSeq, candidate)
            val afterSeq = lastEventSeq
            val shouldReplay =
                replayRequestedAfterSeq == null || replayRequestedAfterSeq != afterSeq
            if (shouldReplay) {
                replayRequestedAfterSeq = afterSeq
                VoiceRtcDiag.w(
                    "VoiceRtc",
                    "control gap expect=$expect got=$assembledSeq → replay afterSeq=$afterSeq",
                )
            }
            return IngestOutcome(requestReplayAfterSeq = if (shouldReplay) afterSeq else null)
        }

        // assembledSeq == expect：先做 epoch / eventId 去重，再决定是否下发。
        // 若被 epoch / 已处理去重拦下，控制游标必须仍然前进，否则后续 control 会永久滞留在 out-of-order。
        if (!passEpochAndMarkProcessed(candidate, assembledEventId, type)) {
            lastEventSeq = assembledSeq
            // After the cursor moves, a marker pointing at the previous cursor or at the new one
            // no longer describes a pending gap, so it is cleared before draining.
            if (replayRequestedAfterSeq == assembledSeq - 1) {
                replayRequestedAfterSeq = null
            } else if (replayRequestedAfterSeq == lastEventSeq) {
                replayRequestedAfterSeq = null
            }
            return drainContiguous(emptyList())
        }
        lastEventSeq = assembledSeq
        // 如果这是一条 replay 成功的确认，清 replayRequested。
        if (replayRequestedAfterSeq != null && assembledSeq >= replayRequestedAfterSeq!!) {
            // The marker is kept while a hole still sits past the new cursor; drainContiguous then
            // decides whether to report again.
            if (outOfOrder.isEmpty() || outOfOrder.firstKey() == (lastEventSeq + 1)) {
                replayRequestedAfterSeq = null
            }
        }
        // The in-order event is delivered first, followed by any buffered successors the drain
        // releases.
        return drainContiguous(listOf(candidate))
    }

    /**
     * Example: cursor 5 with buffered pad 6, event 7 and event 9: 6 advances the cursor, 7 is
     * delivered, 8 is missing so the loop stops, and 9 > 8 reports replay after 7 unless 7 was
     * already reported.
     */
    private fun drainContiguous(seed: List<AssembledEvent>): IngestOutcome {
        // Pads in the seed are filtered out so they are never delivered.
        val delivered = seed.filter { !it.seqOnly }.toMutableList()
        while (true) {
            val nextSeq = lastEventSeq + 1
            val nextEntry = outOfOrder.remove(nextSeq) ?: break
            if (nextEntry.seqOnly) {
                lastEventSeq = nextSeq
                VoiceRtcDiag.d("VoiceRtc", "diag seq pad drained seq=$nextSeq type=${nextEntry.json.optString("type")}")
                continue
            }
            // The id is resolved with the map key as seq, matching how it was resolved when the
            // event was buffered, unless the entry's own generation differs.
            val eventId = resolveEventId(nextEntry.json, nextEntry.json.optLong("generation", lastGeneration), nextSeq)
            val type = nextEntry.json.optString("type", "")
            // Rejected entries still advance the cursor so the drain does not stall on them.
            if (!passEpochAndMarkProcessed(nextEntry, eventId, type)) {
                lastEventSeq = nextSeq
                continue
            }
            lastEventSeq = nextSeq
            delivered.add(nextEntry)
        }
        // Drain 后仍无法接上时允许再发一条 replay。
        var stillGappedAfter: Long? = null
        // A remaining hole is reported only if this cursor position has not been reported already.
        if (outOfOrder.isNotEmpty() && outOfOrder.firstKey() > lastEventSeq + 1) {
            val afterSeq = lastEventSeq
            if (replayRequestedAfterSeq == null || replayRequestedAfterSeq != afterSeq) {
                replayRequestedAfterSeq = afterSeq
                stillGappedAfter = afterSeq
                VoiceRtcDiag.w(
                    "VoiceRtc",
                    "control still gapped after drain last=$lastEventSeq buffered=${outOfOrder.firstKey()} → replay afterSeq=$afterSeq",
                )
            }
        } else {
            // With no hole left, including an empty buffer, the replay marker is cleared.
            replayRequestedAfterSeq = null
        }
        return IngestOutcome(delivered = delivered, requestReplayAfterSeq = stillGappedAfter)
    }

    /**
     * Epoch is checked only for assistant and tool types that carry epoch >= 0; example: maxEpoch
     * 3, epoch 2 is dropped and its id recorded, epoch 5 raises maxEpoch to 5 before the id check.
     */
    private fun passEpochAndMarkProcessed(
        candidate: AssembledEvent,
        assembledEventId: String,
        type: String,
    ): Boolean {
        val json = candidate.json
        if (isEpochScopedAssistantEvent(type)) {
            val epoch = json.optInt("epoch", -1)
            if (epoch >= 0) {
                if (epoch < maxEpoch) {
                    if (assembledEventId.isNotEmpty()) processedEventIds.add(assembledEventId)
                    VoiceRtcDiag.d("VoiceRtc", "drop stale epoch type=$type epoch=$epoch < max=$maxEpoch eventId=$assembledEventId")
                    return false
                }
                maxEpoch = maxOf(maxEpoch, epoch)
            }
        }

        // add returns false when the id is already present, which marks a duplicate.
        if (assembledEventId.isNotEmpty()) {
            if (!processedEventIds.add(assembledEventId)) {
                VoiceRtcDiag.d("VoiceRtc", "ARC-013 drop duplicate eventId after assemble id=$assembledEventId type=$type")
                return false
            }
        }
        // Reassembled groups are recorded so ingestLegacy can reject the same group arriving
        // again.
        if (candidate.reassembled) {
            val partKey = assembledEventId.ifEmpty { "${json.optLong("generation")}:${json.optLong("eventSeq")}:$type" }
            processedPartGroups.add(partKey)
        }
        return true
    }

    /**
     * These types are never delivered: Legacy only logs them, Control uses those with a seq to
     * advance the cursor.
     */
    private fun isDiagnosticEvent(type: String): Boolean =
        when (type) {
            "audio_frame",
            "rtc_connected",
            "stt_ready",
            "tts_connecting",
            "tts_connected",
            "tts_first_pcm",
            "tts_disconnected",
            "tts_socket_connected",
            "tts_preconnect_started",
            "tts_preconnect_scheduled",
            "tts_preconnect_failed",
            "voice_session_ready",
            "agent_meta_received",
            "pcm_sent",
            "pcm_enqueued",
            "agent_routing",
            "client_first_audio_played" -> true
            else -> false
        }

    /**
     * Only these types are subject to the epoch check in passEpochAndMarkProcessed.
     */
    private fun isEpochScopedAssistantEvent(type: String): Boolean =
        type == "assistant_delta" ||
            type == "assistant_end" ||
            type == "assistant_start" ||
            type == "assistant_audio_end" ||
            type == "tool_call" ||
            type == "tool_result"

    /**
     * An explicit id is trimmed; otherwise generation:seq is used only when both are positive, and
     * an empty result turns off id-based dedup for that event.
     */
    private fun resolveEventId(raw: JSONObject, generation: Long, eventSeq: Long): String {
        val explicit = raw.optString("eventId").trim()
        if (explicit.isNotEmpty()) return explicit
        if (generation > 0 && eventSeq > 0) return "$generation:$eventSeq"
        return ""
    }

    /**
     * Text is concatenated in index order from 0 to partCount - 1 and every other field comes from
     * part 0; example: "Hel" and "lo" merge to "Hello".
     */
    private fun mergeParts(parts: Map<Int, JSONObject>, partCount: Int): JSONObject? {
        val merged = StringBuilder()
        var base: JSONObject? = null
        for (i in 0 until partCount) {
            val part = parts[i] ?: return null
            // The base is a deep copy, so the buffered part 0 is not modified.
            if (base == null) base = JSONObject(part.toString())
            merged.append(part.optString("text", ""))
        }
        if (base == null) return null
        base.put("text", merged.toString())
        // Part fields are removed so the merged event is not treated as a part again.
        base.remove("partIndex")
        base.remove("partCount")
        hydrateClientActionAfterTextMerge(base)
        return base
    }

    // 分片 client_action 可能将整段 JSON（含 items）写在 text 上：合并后从 text 解析并回填 action / module / params。
    private fun hydrateClientActionAfterTextMerge(merged: JSONObject) {
        // Only client_action events whose merged text is a JSON object are changed; otherwise the
        // merged JSON stays as it is.
        if (merged.optString("type") != "client_action") return
        val trimmed = merged.optString("text").trim()
        if (!trimmed.startsWith("{")) return
        val decoded =
            runCatching { JSONObject(trimmed) }.getOrNull()
                ?: return
        // Shapes are tried in order: an object with items becomes params unless params already has
        // items; an object with params replaces params and fills only blank action and module; a
        // full client_action object overwrites action, module and params.
        when {
            decoded.has("items") -> {
                val topHasItems = merged.has("params") && merged.optJSONObject("params")?.has("items") == true
                if (!topHasItems) {
                    merged.put("params", decoded)
                }
            }
            decoded.has("params") -> {
                merged.put("params", decoded.get("params"))
                if (decoded.has("action") && merged.optString("action").isBlank()) {
                    merged.put("action", decoded.get("action"))
                }
                if (decoded.has("module") && merged.optString("module").isBlank()) {
                    merged.put("module", decoded.get("module"))
                }
            }
            decoded.optString("type") == "client_action" -> {
                if (decoded.has("action")) merged.put("action", decoded.get("action"))
                if (decoded.has("module")) merged.put("module", decoded.get("module"))
                if (decoded.has("params")) merged.put("params", decoded.get("params"))
            }
        }
        val st = merged.optString("action")
        val mod = merged.optString("module")
        val params = merged.optJSONObject("params")
        VoiceRtcDiag.d(
            "VoiceRtc",
            "client_action hydrated from merged text action=$st module=$mod hasParamsItems=${params?.has("items") == true}",
        )
    }

    private fun expireStaleParts() {
        val now = System.currentTimeMillis()
        // filterValues returns a new map, so removing entries from partDeadlines inside the loop
        // does not alter what is iterated; a deadline equal to now is kept.
        val expired = partDeadlines.filterValues { it < now }
        expired.keys.forEach { key ->
            VoiceRtcDiag.w("VoiceRtc", "expire stale parts key=$key")
            pendingParts.remove(key)
            partDeadlines.remove(key)
        }
    }

    private fun trimProcessedEventIdsIfNeeded() {
        // Once more than 2048 ids are held the whole set is emptied, so earlier ids no longer
        // count as duplicates.
        if (processedEventIds.size <= PROCESSED_EVENT_ID_CAP) return
        VoiceRtcDiag.w("VoiceRtc", "processedEventIds overflow size=${processedEventIds.size} → clear")
        processedEventIds.clear()
    }

    /**
     * json is the event handed to the caller; reassembled marks output of mergeParts, and seqOnly
     * marks a Control diagnostic pad.
     */
    data class AssembledEvent(
        val json: JSONObject,
        val reassembled: Boolean,
        /** 仅用于 Control 序号占位，非真实事件；不下发。 */
        val seqOnly: Boolean = false,
    )

    private companion object {
        private const val TAG = "VoiceRtc"
        /**
         * Time allowed after the most recent part of a group before the whole group is discarded.
         */
        private const val PART_TTL_MS = 3000L
        private const val PROCESSED_EVENT_ID_CAP = 2048

        /** 乱序缓冲上限：超过则丢弃最旧。 */
        private const val OO_BUFFER_CAP = 512
    }
}
