/*
 * Records one call-launch journey as a single timeline. begin starts a clock and creates a fresh
 * 12-character launch id. Each mark then logs the milliseconds since begin and since the previous
 * mark. end closes the journey, and marks after it are dropped. Every record is written as one
 * CALL_LAUNCH line through Timber and repeated as a FlowTrace step. The journey state lives in
 * shared fields of this object: begin is synchronized, while marks read the fields without a lock,
 * and once-only UI points use atomic flags that begin resets.
 */
package com.example.dymestyandroid.logging

import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * 通话发起「单时间轴」：以 CALL_LAUNCH 单行记录各步骤的 elapsedMs / deltaMs，并同步输出到 [FlowTrace]。
 *
 * launchId 用于关联同一次发起的多段进度。
 */
object CallLaunchTimeline {
    private const val TAG = "CallLaunch"

    enum class Surface(val wire: String) {
        AssistFallback("AssistFallback"),
        CallPage("CallPage")
    }

    enum class Relation(val wire: String) {
        Sync("sync"),
        Async("async"),
        Parallel("parallel")
    }

    enum class UiPoint(val wire: String) {
        None("none"),
        PageVisible("PageVisible"),
        HistoryVisible("HistoryVisible"),
        Connecting("Connecting"),
        GreetingText("GreetingText"),
        GreetingHearable("GreetingHearable")
    }

    /**
     * Starts as true, so marks made before the first begin are ignored. begin clears it, and end
     * sets it through compareAndSet.
     */
    private val ended = AtomicBoolean(true)

    @Volatile
    private var t0: Long = -1L

    @Volatile
    private var launchId: String? = null

    @Volatile
    private var surface: Surface? = null

    /**
     * Holds the elapsed time of the last mark and is used to derive deltaMs. For example, marks at
     * 300 ms and 750 ms give deltas of 300 and 450.
     */
    @Volatile
    private var prevElapsed: Long = 0L

    /**
     * Holds the session id added to each line. begin clears it.
     */
    @Volatile
    private var sidHint: String? = null

    /**
     * Flags that let each milestone be logged once per journey. begin resets all of them.
     */
    private val pageEnterLogged = AtomicBoolean(false)
    private val historyUiLogged = AtomicBoolean(false)
    private val greetingTextLogged = AtomicBoolean(false)
    private val greetingHearLogged = AtomicBoolean(false)
    private val firstAudioLogged = AtomicBoolean(false)

    /** 旅程已结束时返回 null */
    fun activeLaunchId(): String? = launchId.takeIf { !ended.get() }

    /** 当前旅程累计毫秒；未开始或已结束时 -1 */
    fun nowElapsed(): Long {
        if (t0 < 0 || ended.get()) return -1L
        return (SystemClock.elapsedRealtime() - t0).coerceAtLeast(0L)
    }

    @Synchronized
    fun begin(surface: Surface, reason: String) {
        // If a journey is still open, a superseded line is logged first under the old surface and
        // launch id. The old journey then gets no end line.
        if (!ended.get() && launchId != null) {
            emit(
                "superseded",
                elapsedMs = nowElapsed().coerceAtLeast(0L),
                deltaMs = 0L,
                relation = Relation.Sync,
                ui = UiPoint.None,
                apiMs = null,
                detail = "reason=$reason next_surface=${surface.wire}",
                forceSurface = this.surface,
                forceLaunchId = launchId
            )
        }
        this.surface = surface
        // A UUID with its dashes removed, cut to 12 hex characters.
        launchId = UUID.randomUUID().toString().replace("-", "").take(12)
        t0 = SystemClock.elapsedRealtime()
        prevElapsed = 0L
        sidHint = null
        ended.set(false)
        pageEnterLogged.set(false)
        historyUiLogged.set(false)
        greetingTextLogged.set(false)
        greetingHearLogged.set(false)
        firstAudioLogged.set(false)
        // This runs after ended is cleared, so it passes mark's guard. Its delta equals its
        // elapsed time.
        mark("begin", Relation.Sync, detail = "reason=$reason")
    }

    fun setSessionHint(sid: String?) {
        // A later null or blank sid keeps the earlier hint rather than clearing it.
        sid?.trim()?.takeIf { it.isNotEmpty() }?.let { sidHint = it }
    }

    fun mark(
        step: String,
        relation: Relation,
        ui: UiPoint = UiPoint.None,
        detail: String = "",
        apiMs: Long? = null
    ) {
        if (ended.get() || t0 < 0 || launchId == null) return
        val elapsed = (SystemClock.elapsedRealtime() - t0).coerceAtLeast(0L)
        // A negative delta is clamped to zero. This can happen when marks race without a lock.
        val delta = (elapsed - prevElapsed).coerceAtLeast(0L)
        prevElapsed = elapsed
        emit(step, elapsed, delta, relation, ui, apiMs, detail)
    }

    fun api(
        step: String,
        apiName: String,
        startedAtRealtime: Long,
        ok: Boolean,
        relation: Relation = Relation.Async,
        detail: String = ""
    ) {
        // apiMs is measured from the caller's elapsedRealtime stamp: started at 10000 and now at
        // 10450 gives apiMs=450. The api name and ok flag lead the detail, and the record is then
        // logged as an ordinary mark.
        if (ended.get() || t0 < 0) return
        val apiMs = (SystemClock.elapsedRealtime() - startedAtRealtime).coerceAtLeast(0L)
        val detailText = buildString {
            append("api=").append(apiName)
            append(" ok=").append(ok)
            if (detail.isNotBlank()) append(' ').append(detail)
        }
        mark(step, relation, detail = detailText, apiMs = apiMs)
    }

    fun markPageEnterOnce(detail: String = "") {
        if (!pageEnterLogged.compareAndSet(false, true)) return
        mark("page_enter", Relation.Sync, UiPoint.PageVisible, detail)
    }

    fun markHistoryUiVisible(count: Int, detail: String = "") {
        // A zero or negative count returns before the flag is touched, so a later non-empty
        // history can still be logged.
        if (count <= 0 || !historyUiLogged.compareAndSet(false, true)) return
        mark(
            "history_ui_visible",
            Relation.Async,
            UiPoint.HistoryVisible,
            buildString {
                append("count=").append(count)
                if (detail.isNotBlank()) append(' ').append(detail)
            }
        )
    }

    fun markGreetingTextOnce(detail: String = "") {
        if (!greetingTextLogged.compareAndSet(false, true)) return
        mark("greeting_state", Relation.Async, UiPoint.GreetingText, detail)
    }

    fun markGreetingHearableOnce(detail: String = "") {
        if (!greetingHearLogged.compareAndSet(false, true)) return
        mark("greeting_hearable", Relation.Async, UiPoint.GreetingHearable, detail)
    }

    fun markFirstAudioPlayedOnce(detail: String = "") {
        if (!firstAudioLogged.compareAndSet(false, true)) return
        // The first played audio closes the journey with reason greeting_first_audio, so any later
        // marks are dropped.
        mark("first_audio_played", Relation.Async, detail = detail)
        end("greeting_first_audio")
    }

    fun end(reason: String) {
        // compareAndSet lets only the first end call after a begin log an end line.
        if (!ended.compareAndSet(false, true)) return
        // If no clock was started, elapsed is reported as 0.
        val elapsed = if (t0 > 0) (SystemClock.elapsedRealtime() - t0).coerceAtLeast(0L) else 0L
        emit("end", elapsed, (elapsed - prevElapsed).coerceAtLeast(0L), Relation.Sync, UiPoint.None, null, "reason=$reason")
    }

    private fun emit(
        step: String,
        elapsedMs: Long,
        deltaMs: Long,
        relation: Relation,
        ui: UiPoint,
        apiMs: Long?,
        detail: String,
        forceSurface: Surface? = null,
        forceLaunchId: String? = null
    ) {
        // The forced values let begin log the superseded line for the previous journey. Otherwise
        // the current fields are used, with none and unknown standing in when they are unset.
        val lid = forceLaunchId ?: launchId ?: "none"
        val surf = forceSurface ?: surface
        val surfaceWire = surf?.wire ?: "unknown"
        val line = buildString {
            append("CALL_LAUNCH ")
            append("launchId=").append(lid)
            append(" surface=").append(surfaceWire)
            append(" step=").append(step)
            append(" elapsedMs=").append(elapsedMs)
            append(" deltaMs=").append(deltaMs)
            append(" relation=").append(relation.wire)
            apiMs?.let { append(" apiMs=").append(it) }
            append(" ui=").append(ui.wire)
            // The line shows at most 16 characters of the sid. FlowTrace gets the full hint, or
            // the launch id when no hint is set.
            sidHint?.let { append(" sid=").append(it.take(16)) }
            if (detail.isNotBlank()) append(" detail=").append(detail)
        }
        Timber.tag(TAG).i("%s", line)
        FlowTrace.step(
            domain = "call_launch",
            step = step,
            sid = sidHint ?: lid,
            detail = line,
            "elapsedMs" to elapsedMs,
            "deltaMs" to deltaMs,
            "relation" to relation.wire,
            "ui" to ui.wire,
            "apiMs" to apiMs,
            "surface" to surfaceWire
        )
    }
}
