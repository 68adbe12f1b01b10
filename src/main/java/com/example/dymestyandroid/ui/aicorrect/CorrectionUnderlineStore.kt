/*
 * Keeps AI-correction underline state for each record as Gson JSON in private SharedPreferences,
 * under a key made from a fixed prefix plus the record id. load, save and clear are the basic
 * steps. The three public update methods each read the stored entry first, and their
 * recomputations go through remapAndPersist. That method turns applied patches into spans with
 * CorrectionUnderlineMapper, checks them against the published transcript when one is given,
 * stamps a baseline hash, and then saves or clears the entry. Writes use apply(), which updates
 * memory at once and writes to disk in the background.
 */
package com.example.dymestyandroid.ui.aicorrect

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Persists AI-correction underline spans per record.
 */
class CorrectionUnderlineStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )
    private val gson = Gson()

    fun load(recordId: String): CorrectionUnderlineData? {
        // A record with nothing stored gives null.
        val raw = prefs.getString(storageKey(recordId), null) ?: return null
        // Unparsable JSON gives null instead of throwing, and an entry whose recordId is blank is
        // also treated as absent.
        return runCatching { gson.fromJson(raw, CorrectionUnderlineData::class.java) }
            .getOrNull()
            ?.takeIf { it.recordId.isNotBlank() }
    }

    fun save(data: CorrectionUnderlineData) {
        // Blank ids are never written, which matches load rejecting them.
        if (data.recordId.isBlank()) return
        prefs.edit()
            .putString(storageKey(data.recordId), gson.toJson(data))
            .apply()
    }

    fun clear(recordId: String) {
        if (recordId.isBlank()) return
        prefs.edit()
            .remove(storageKey(recordId))
            .apply()
    }

    /**
     * Merges newly accepted patches into persisted correction-underline state for [recordId].
     */
    fun appendAccepted(
        recordId: String,
        runId: String,
        resultRevision: Int,
        sourceTranscript: String,
        newPatches: List<CorrectionAppliedPatch>,
        publishedTranscript: String? = null
    ): CorrectionUnderlineData {
        val existing = load(recordId)
        // A different runId starts fresh. For example, if run "A" holds 2 patches and run "B"
        // appends 1, the result holds only that 1 patch and B's revision and transcript.
        val base = if (existing == null || existing.runId != runId) {
            CorrectionUnderlineData(
                recordId = recordId,
                runId = runId,
                resultRevision = resultRevision,
                sourceTranscript = sourceTranscript
            )
        } else {
            existing
        }
        val mergedPatches = (if (existing != null && existing.runId == runId) {
            base.appliedPatches
        } else {
            emptyList()
        }) + newPatches
        return remapAndPersist(
            recordId = recordId,
            runId = runId,
            resultRevision = resultRevision,
            sourceTranscript = sourceTranscript.ifBlank { base.sourceTranscript },
            appliedPatches = mergedPatches,
            publishedTranscript = publishedTranscript
        )
    }

    /**
     * After removing one patch from the run, re-map every remaining patch on [publishedTranscript].
     */
    fun removeCandidateAndRemap(
        recordId: String,
        candidateId: String,
        resultRevision: Int,
        publishedTranscript: String?
    ): CorrectionUnderlineData? {
        val existing = load(recordId) ?: return null
        val remaining = existing.appliedPatches.filter { it.candidateId != candidateId }
        // Removing the last patch deletes the entry, so callers get null rather than an empty
        // record.
        if (remaining.isEmpty()) {
            clear(recordId)
            return null
        }
        return remapAndPersist(
            recordId = recordId,
            runId = existing.runId,
            resultRevision = resultRevision,
            sourceTranscript = existing.sourceTranscript,
            appliedPatches = remaining,
            publishedTranscript = publishedTranscript
        )
    }

    /**
     * Validates persisted spans against user-visible [publishedTranscript].
     * When the baseline differs or no span matches anymore, remaps
     * [CorrectionUnderlineData.appliedPatches] onto the new text; otherwise drops spans that no
     * longer match.
     */
    fun validateAgainstTranscript(
        recordId: String,
        publishedTranscript: String
    ): CorrectionUnderlineData? {
        val existing = load(recordId) ?: return null
        if (publishedTranscript.isEmpty()) {
            clear(recordId)
            return null
        }
        val transcriptHash = CorrectionUnderlineMapper.baselineHash(publishedTranscript)
        // A blank stored hash means no published baseline was recorded, because remapAndPersist
        // writes "" without one. It is accepted as matching.
        val baselineMatches = existing.baselineHash.isBlank() ||
            existing.baselineHash == transcriptHash
        // When the text changed, the old offsets cannot be trusted, so spans are rebuilt from the
        // patches. When there are no spans, this branch is skipped, and the empty list passes the
        // size check below unchanged.
        if (!baselineMatches && existing.spans.isNotEmpty()) {
            return remapAndPersist(
                recordId = recordId,
                runId = existing.runId,
                resultRevision = existing.resultRevision,
                sourceTranscript = existing.sourceTranscript,
                appliedPatches = existing.appliedPatches,
                publishedTranscript = publishedTranscript
            )
        }
        val validSpans = CorrectionUnderlineMapper.validateSpans(publishedTranscript, existing.spans)
        // If every span still matches, the entry is returned as is, with no write.
        if (validSpans.size == existing.spans.size) return existing
        // If no span survives but patches remain, the spans are rebuilt from the patches instead
        // of dropping all underlines.
        if (validSpans.isEmpty() && existing.appliedPatches.isNotEmpty()) {
            return remapAndPersist(
                recordId = recordId,
                runId = existing.runId,
                resultRevision = existing.resultRevision,
                sourceTranscript = existing.sourceTranscript,
                appliedPatches = existing.appliedPatches,
                publishedTranscript = publishedTranscript
            )
        }
        // If only some spans survive, those are kept and the hash of the current text is recorded.
        val updated = existing.copy(
            baselineHash = transcriptHash,
            spans = validSpans
        )
        save(updated)
        return updated
    }

    private fun remapAndPersist(
        recordId: String,
        runId: String,
        resultRevision: Int,
        sourceTranscript: String,
        appliedPatches: List<CorrectionAppliedPatch>,
        publishedTranscript: String?
    ): CorrectionUnderlineData {
        val mappedSpans = CorrectionUnderlineMapper.mapPublishedSpans(
            sourceTranscript,
            appliedPatches
        )
        // Without published text, the mapped spans are kept unchecked and the stored hash stays
        // blank.
        val spans = when {
            publishedTranscript.isNullOrEmpty() -> mappedSpans
            else -> CorrectionUnderlineMapper.validateSpans(publishedTranscript, mappedSpans)
        }
        val baselineHash = if (publishedTranscript.isNullOrEmpty()) {
            ""
        } else {
            CorrectionUnderlineMapper.baselineHash(publishedTranscript)
        }
        val updated = CorrectionUnderlineData(
            recordId = recordId,
            runId = runId,
            resultRevision = resultRevision,
            baselineHash = baselineHash,
            sourceTranscript = sourceTranscript,
            appliedPatches = appliedPatches,
            spans = spans
        )
        // If patches map to no valid span on a given transcript, the entry is deleted and an empty
        // result is returned, not saved.
        if (spans.isEmpty() && publishedTranscript != null && appliedPatches.isNotEmpty()) {
            clear(recordId)
            return updated.copy(spans = emptyList(), appliedPatches = emptyList())
        }
        save(updated)
        return updated
    }

    /**
     * The v1 prefix keeps these keys apart from any other key in this preferences file.
     */
    private fun storageKey(recordId: String): String = KEY_PREFIX + recordId

    companion object {
        private const val PREFS_NAME = "recording_correction_underline"
        private const val KEY_PREFIX = "recording_correction_underline_v1_"
    }
}
