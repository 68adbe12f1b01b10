package com.example.dymestyandroid.ui.aicorrect

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RecordingCorrectionStatus
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.summary.RecordingCompletionWindowStateReporter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 单录音 AI 纠正 session。长流程在协程内运行。
 */
class AiCorrectV2Session(
    private val appContext: Context,
    private val scope: CoroutineScope,
    val recordId: String,
) {

    private val api: Service get() = ApiProvider.service
    private val prefs = AiCorrectTaskPrefs(appContext)
    private val underlineStore = CorrectionUnderlineStore(appContext)
    private val decideMutex = Mutex()
    private var analysisRevision: String? = null
    private var acceptIdempotencyKey: String? = null
    /** 任务版本，基线为 1。 */
    private var taskVersion: Int = 1
    private var resultRevision: Int = 0
    private var consecutivePollFailures: Int = 0
    private var sourceTranscript: String = ""
    private val _state = MutableStateFlow(
        AiCorrectV2UiState(phase = AiCorrectV2Phase.Idle),
    )
    val state: StateFlow<AiCorrectV2UiState> = _state.asStateFlow()

    private var pollJob: Job? = null

    /** 页面是否可见，由 [setPageVisible] 更新。 */
    private val pageVisible = AtomicBoolean(false)

    val isApplying: Boolean
        get() = _state.value.isBusy

    fun setPageVisible(visible: Boolean) {
        pageVisible.set(visible)
        // The completion window is told about visibility only once a non-blank run id exists.
        val rid = _state.value.runId?.trim().orEmpty()
        if (rid.isNotEmpty()) {
            RecordingCompletionWindowStateReporter.setCorrectionInWindow(rid, visible)
        }
    }

    fun updateSetup(
        correctionMode: String = _state.value.correctionMode,
        instructions: String = _state.value.instructions,
        referenceMaterials: List<Pair<String, String>> = _state.value.referenceMaterials,
    ) {
        // Setup edits are ignored outside the Setup phase.
        if (_state.value.phase != AiCorrectV2Phase.Setup) return
        _state.value = _state.value.copy(
            correctionMode = correctionMode,
            instructions = instructions,
            referenceMaterials = referenceMaterials,
        )
    }

    fun startFromSetup() {
        if (_state.value.phase != AiCorrectV2Phase.Setup) return
        scope.launch { startInternal() }
    }

    /**
     * 打开页面：有已保存的任务且已应用或分析中则续跑轮询，否则取消旧任务并重新开始；
     * 无任务则直接开始（默认 fast_v1）。
     */
    fun startIfNeeded() {
        // Only Idle or Setup may start a run. Every other phase means a run is already active.
        if (_state.value.phase != AiCorrectV2Phase.Idle &&
            _state.value.phase != AiCorrectV2Phase.Setup
        ) {
            return
        }
        val existing = prefs.runId(recordId)
        if (!existing.isNullOrBlank()) {
            // A saved run with no stored status is treated as "QUEUED" when deciding whether it is
            // still analyzing.
            val status = prefs.status(recordId) ?: "QUEUED"
            val applied = prefs.hasApplied(recordId)
            val analyzing = RecordingCorrectionStatus.isAnalyzing(status)
            // An applied or still-analyzing run is resumed with its stored version, revision and
            // accepted items. Any other saved run is discarded and restarted.
            if (applied || analyzing) {
                scope.launch {
                    taskVersion = prefs.taskVersion(recordId)
                    resultRevision = prefs.resultRevision(recordId)
                    val restored = prefs.acceptedSnapshots(recordId)
                    _state.value = _state.value.copy(
                        phase = AiCorrectV2Phase.Analyzing,
                        correctionMode = "fast_v1",
                        runId = existing,
                        modeHint = modeHintFor("fast_v1"),
                        acceptedItems = restored,
                    )
                    persistAndPoll(existing, resultRevision, status)
                }
            } else {
                // The phase is set to Analyzing before launching, so a repeated call returns early
                // instead of starting a second run.
                _state.value = _state.value.copy(
                    phase = AiCorrectV2Phase.Analyzing,
                    correctionMode = "fast_v1",
                    instructions = "",
                    referenceMaterials = emptyList(),
                    modeHint = modeHintFor("fast_v1"),
                )
                scope.launch {
                    taskVersion = prefs.taskVersion(recordId)
                    // The old run must be fully cancelled before its prefs are cleared and a new
                    // run starts. taskVersion is read first, so the new run starts from the stored
                    // version.
                    cancelAndWait(existing)
                    prefs.clear(recordId)
                    startInternal()
                }
            }
            return
        }
        // With no saved run id, a leftover applied flag is cleared so the new run starts clean.
        if (prefs.hasApplied(recordId)) {
            prefs.clear(recordId)
        }
        _state.value = _state.value.copy(
            phase = AiCorrectV2Phase.Analyzing,
            correctionMode = "fast_v1",
            instructions = "",
            referenceMaterials = emptyList(),
            modeHint = modeHintFor("fast_v1"),
        )
        scope.launch { startInternal() }
    }

    companion object {
        private const val TAG = "AiCorrectV2Session"

        private const val POLL_MS = 2_000L
    }

}
