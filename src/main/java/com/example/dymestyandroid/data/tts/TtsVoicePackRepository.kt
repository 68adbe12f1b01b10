/*
 * Keeps one in-memory voice pack for the AI_TRANSLATION module, published through a StateFlow and
 * mirrored to disk through TtsVoicePackCache. Every pack, whether read from disk or fetched from
 * the server, goes through sanitizePack before it is stored. That step keeps only enabled, named
 * Gemini voices and repairs or drops saved selections that no longer match. Reads use cachedPack,
 * which triggers a one-time disk load through ensureLoaded. Network refreshes and selectVoice
 * share one Mutex, and writes change memory and disk first and contact the server afterwards.
 * Language codes are matched to pack keys through an alias list, so "zh", "zh-CN" and
 * "cmn-Hans-CN" all reach the same voices.
 */
package com.example.dymestyandroid.data.tts

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.TtsUserVoiceSetting
import com.example.dymestyandroid.api.TtsVoiceItem
import com.example.dymestyandroid.api.TtsVoiceSettingDeleteReq
import com.example.dymestyandroid.api.TtsVoiceSettingSaveReq
import com.example.dymestyandroid.api.TtsVoicesPackData
import com.example.dymestyandroid.api.TtsVoicesReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.storage.TtsVoicePackCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * AI translation TTS voice pack — Gemini voices only.
 *
 * UI reads [snapshot]; writes call backend v2 then refetch list.
 */
object TtsVoicePackRepository {

    private const val TAG = "TtsVoicePackRepository"
    /**
     * Default module code for requests and the cache key under which the pack is stored on disk.
     */
    private const val MODULE = "AI_TRANSLATION"
    /**
     * Compared case-insensitively wherever voices are filtered or selections are validated.
     */
    private const val PROVIDER_GEMINI = "GEMINI"

    /**
     * Internal visibility lets other code in the same module publish a pack directly, bypassing
     * the refresh path.
     */
    internal val _snapshot = MutableStateFlow<TtsVoicesPackData?>(null)
    /** Latest voice pack + selections; null until first load. */
    val snapshot: StateFlow<TtsVoicesPackData?> = _snapshot.asStateFlow()

    /**
     * Held by refreshIfLoggedIn and selectVoice. Kotlin's Mutex is not reentrant, so selectVoice
     * calls refreshListUnlocked rather than refreshIfLoggedIn while it holds the lock.
     */
    private val refreshMutex = Mutex()
    /**
     * Volatile so the unlocked fast-path read in ensureLoaded sees a write made by another thread
     * under the monitor.
     */
    @Volatile private var memoryLoaded = false

    /**
     * setting is the server's echo when the save succeeds, otherwise the locally built one;
     * cloudSaved is false on a non-200 response or an exception.
     */
    data class SelectVoiceResult(
        val setting: TtsUserVoiceSetting,
        val cloudSaved: Boolean
    )

    /**
     * Local state is cleared whether or not this flag is true; it reflects only the server delete.
     */
    data class ClearVoiceResult(val cloudCleared: Boolean)

    /**
     * Both fields are copied from the matched list item, not from the stored setting, so their
     * casing follows the pack.
     */
    data class ResolvedVoice(val provider: String, val voiceName: String)

    /**
     * remappedSelections are replacement picks for selections whose voice vanished; applySnapshot
     * later pushes them to the server.
     */
    data class SanitizeResult(
        val pack: TtsVoicesPackData,
        val remappedSelections: Map<String, TtsUserVoiceSetting>,
        /** Language keys that have saved selections but zero Gemini voices after sanitize. */
        val clearedSelections: Set<String> = emptySet()
    )

    /** Load disk cache once into memory (sanitized). */
    fun ensureLoaded(context: Context) {
        /**
         * Double-checked: the recheck inside the monitor stops a thread that waited for the lock
         * from loading the disk pack a second time.
         */
        if (memoryLoaded) return
        synchronized(this) {
            if (memoryLoaded) return
            val app = context.applicationContext
            val cached = TtsVoicePackCache.loadPack(app, MODULE)
            // The sanitized pack is written back and its selections are synced, so disk matches
            // memory from the first read on.
            val pack = cached?.let {
                val result = sanitizePack(it)
                TtsVoicePackCache.savePack(app, MODULE, result.pack)
                TtsVoicePackCache.syncSelectedFromPack(app, result.pack)
                result.pack
            }
            _snapshot.value = pack
            // Set even when the disk held no pack, so later calls skip this block; cachedPack
            // rereads disk in that case.
            memoryLoaded = true
        }
    }

    fun cachedPack(context: Context): TtsVoicesPackData? {
        ensureLoaded(context)
        // Disk is consulted only while memory is empty, for example when nothing was cached at
        // first load but a pack was stored since.
        _snapshot.value?.let { return it }
        val app = context.applicationContext
        TtsVoicePackCache.loadPack(app, MODULE)?.let { raw ->
            val result = sanitizePack(raw)
            TtsVoicePackCache.savePack(app, MODULE, result.pack)
            TtsVoicePackCache.syncSelectedFromPack(app, result.pack)
            _snapshot.value = result.pack
            return result.pack
        }
        return null
    }

    /** Refresh from v2 API and push snapshot. */
    suspend fun refreshIfLoggedIn(context: Context) {
        ensureLoaded(context)
        // Without a token no request is made, and the snapshot keeps whatever ensureLoaded placed
        // there.
        if (!TokenManager.hasToken()) {
            Timber.tag(TAG).d("refreshIfLoggedIn skipped: no token")
            return
        }
        // The lock is taken before switching to IO, so concurrent callers queue instead of sending
        // overlapping list requests.
        refreshMutex.withLock {
            withContext(Dispatchers.IO) {
                val app = context.applicationContext
                // Computed before the request from memory, or else a sanitized disk copy. It is
                // applied only while the snapshot is still null, so it never replaces a newer
                // pack.
                val fallback = _snapshot.value
                    ?: TtsVoicePackCache.loadPack(app, MODULE)?.let { sanitizePack(it).pack }
                try {
                    val resp = ApiProvider.service.listTtsVoicesV2(
                        TtsVoicesReq(moduleCode = MODULE)
                    ).handle()
                    val data = resp.data
                    if (resp.code != 200 || data == null) {
                        Timber.tag(TAG).w("v2 refresh failed code=${resp.code} msg=${resp.message}")
                        if (_snapshot.value == null && fallback != null) {
                            _snapshot.value = fallback
                        }
                        return@withContext
                    }
                    // Success replaces the whole snapshot, including its selections, with the
                    // sanitized server pack.
                    applySnapshot(app, data)
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "%s", "v2 refresh exception: ${e.message}")
                    if (_snapshot.value == null && fallback != null) {
                        _snapshot.value = fallback
                    }
                }
            }
        }
    }

    /** Refreshes when logged in, then returns the cached pack. */
    suspend fun loadVoices(context: Context, moduleCode: String = MODULE): TtsVoicesPackData? {
        // A different module is only logged; the refresh and the returned pack still use
        // AI_TRANSLATION.
        if (moduleCode != MODULE) {
            Timber.tag(TAG).w("loadVoices ignored non-AI_TRANSLATION module=$moduleCode")
        }
        refreshIfLoggedIn(context)
        return cachedPack(context)
    }

    /** Gemini voices only. */
    fun voicesForLanguage(
        pack: TtsVoicesPackData?,
        languageCode: String
    ): List<TtsVoiceItem> {
        if (pack == null || languageCode.isBlank()) return emptyList()
        // Key resolution accepts any enabled, named voice regardless of provider, so a key can
        // resolve and still yield an empty list after the Gemini filter below.
        val packKey = resolvePackLanguageKey(pack, languageCode) ?: return emptyList()
        return pack.voicesByLanguage[packKey]
            .orEmpty()
            .filter { it.enabled && it.voiceName.isNotBlank() && it.provider.equals(PROVIDER_GEMINI, ignoreCase = true) }
    }

    /** True when [languageCode] maps to a pack key that has at least one Gemini voice. */
    fun hasVoicesForLanguage(context: Context, languageCode: String): Boolean =
        voicesForLanguage(cachedPack(context), languageCode).isNotEmpty()

    /**
     * Pack key for UI/API (Chinese may be zh/zh-CN/cmn-Hans-CN / *-TW / *-HK).
     * Prefers aliases that have enabled voices in the snapshot.
     */
    fun resolvePackLanguageKey(
        pack: TtsVoicesPackData?,
        languageCode: String
    ): String? {
        if (pack == null || languageCode.isBlank()) return null
        val aliases = ttsVoiceLanguageAliases(languageCode)
        // The first pass follows alias order with exact lookups. For "zh" the order is "zh",
        // "cmn-Hans-CN", "zh-CN", so a pack holding voices only under "zh-CN" returns "zh-CN".
        for (key in aliases) {
            val voices = pack.voicesByLanguage[key] ?: continue
            if (voices.any { it.enabled && it.voiceName.isNotBlank() }) return key
        }
        // The second pass matches case-insensitively, so a pack key spelled "ZH-cn" is still found
        // and returned in the pack's own spelling; order follows the map's key iteration.
        for (key in pack.voicesByLanguage.keys) {
            if (aliases.any { key.equals(it, ignoreCase = true) }) {
                if (pack.voicesByLanguage[key].orEmpty().any { it.enabled && it.voiceName.isNotBlank() }) {
                    return key
                }
            }
        }
        return null
    }

    /** Effective voice: pack selection → disk selection; null when neither matches the list (no auto-save). */
    fun resolveSelected(
        context: Context,
        languageCode: String,
        moduleCode: String = MODULE,
        pack: TtsVoicesPackData? = cachedPack(context)
    ): ResolvedVoice? {
        if (languageCode.isBlank()) return null
        val packKey = resolvePackLanguageKey(pack, languageCode) ?: return null
        // Matching runs against the Gemini-filtered list, so a stored selection for a non-Gemini
        // voice never resolves.
        val list = voicesForLanguage(pack, languageCode)
        if (list.isEmpty()) return null

        // packKey is appended so a selection stored under the resolved key is found even when its
        // spelling differs from every alias. All in-memory candidates are tried before any disk
        // entry.
        for (key in ttsVoiceLanguageAliases(languageCode) + listOf(packKey)) {
            matchInList(list, pack?.selectedByLanguage?.get(key))?.let { return it }
        }
        for (key in ttsVoiceLanguageAliases(languageCode) + listOf(packKey)) {
            matchInList(list, TtsVoicePackCache.loadSelected(context.applicationContext, moduleCode, key))
                ?.let { return it }
        }

        // Nothing is written back here; the caller gets null and decides what to do.
        return null
    }

    private fun matchInList(list: List<TtsVoiceItem>, setting: TtsUserVoiceSetting?): ResolvedVoice? {
        // A blank or null provider in the setting matches an item of any provider with the same
        // voice name.
        val name = setting?.voiceName?.takeIf { it.isNotBlank() } ?: return null
        val provider = setting.provider.orEmpty()
        list.firstOrNull { item ->
            item.voiceName == name &&
                (provider.isBlank() || provider.equals(item.provider, ignoreCase = true))
        }?.let { return ResolvedVoice(it.provider, it.voiceName) }
        return null
    }

    /** Local + cloud selection after user picks a Gemini voice. */
    suspend fun selectVoice(
        context: Context,
        languageCode: String,
        provider: String,
        voiceName: String,
        moduleCode: String = MODULE
    ): SelectVoiceResult = withContext(Dispatchers.IO) {
        refreshMutex.withLock {
        // A non-Gemini provider throws IllegalArgumentException before anything is written;
        // withLock releases the mutex on the way out.
        require(provider.equals(PROVIDER_GEMINI, ignoreCase = true)) { "Only Gemini voices are available" }
        val app = context.applicationContext
        // Falls back to the raw code when no pack key has voices, so the selection is still stored
        // under the code the caller passed.
        val packKey = resolvePackLanguageKey(cachedPack(app), languageCode) ?: languageCode
        val setting = TtsUserVoiceSetting(
            moduleCode = moduleCode,
            languageCode = packKey,
            provider = provider,
            voiceName = voiceName,
            updatedAt = System.currentTimeMillis()
        )
        // Local state is written before the network call, so the pick is visible even if the save
        // then fails.
        TtsVoicePackCache.saveSelected(app, moduleCode, packKey, setting)
        updateMemorySelection(app, packKey, setting)

        try {
            val resp = ApiProvider.service.saveTtsVoiceSettingV2(
                TtsVoiceSettingSaveReq(
                    moduleCode = moduleCode,
                    languageCode = packKey,
                    provider = provider,
                    voiceName = voiceName
                )
            ).handle()
            if (resp.code != 200) {
                Timber.tag(TAG).w("v2 selectVoice save failed code=${resp.code} msg=${resp.message}")
                return@withContext SelectVoiceResult(setting, cloudSaved = false)
            }
            // A null body keeps the local setting. A server languageCode that differs from packKey
            // stores the pick under that key as well, leaving the earlier entry in place.
            val saved = resp.data ?: setting
            val finalKey = saved.languageCode?.takeIf { it.isNotBlank() } ?: packKey
            TtsVoicePackCache.saveSelected(app, moduleCode, finalKey, saved)
            updateMemorySelection(app, finalKey, saved)
            // Runs under the refreshMutex already held here.
            refreshListUnlocked(app)
            return@withContext SelectVoiceResult(saved, cloudSaved = true)
        } catch (e: Exception) {
            // Cancellation of the caller is rethrown, not turned into a not-saved result.
            if (e is CancellationException) throw e
            Timber.tag(TAG).e(e, "%s", "v2 selectVoice exception: ${e.message}")
            return@withContext SelectVoiceResult(setting, cloudSaved = false)
        }
        }
    }

    /** Clears the local and cloud selection for a language. */
    suspend fun clearVoiceSelection(
        context: Context,
        languageCode: String,
        moduleCode: String = MODULE
    ): ClearVoiceResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // Key resolution matches selectVoice, so a clear targets the same key that a save would
        // have used.
        val packKey = resolvePackLanguageKey(cachedPack(app), languageCode) ?: languageCode
        TtsVoicePackCache.clearSelected(app, moduleCode, packKey)
        removeMemorySelection(app, packKey)
        return@withContext try {
            val resp = ApiProvider.service.deleteTtsVoiceSettingV2(
                TtsVoiceSettingDeleteReq(
                    moduleCode = moduleCode,
                    languageCode = packKey
                )
            ).handle()
            val cloudOk = resp.code == 200
            if (!cloudOk) {
                Timber.tag(TAG).w("v2 clearVoice delete failed code=${resp.code} msg=${resp.message}")
            }
            // The list is refetched whether or not the delete succeeded, so the snapshot reflects
            // the server's view.
            refreshListUnlocked(app)
            ClearVoiceResult(cloudCleared = cloudOk)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "v2 clearVoice exception: ${e.message}")
            ClearVoiceResult(cloudCleared = false)
        }
    }

    /** Runs [selectVoice] and wraps the resulting setting in a [Result]. */
    suspend fun saveSelection(
        context: Context,
        languageCode: String,
        provider: String,
        voiceName: String,
        moduleCode: String = MODULE
    ): Result<TtsUserVoiceSetting> =
        Result.success(
            selectVoice(context, languageCode, provider, voiceName, moduleCode).setting
        )

    /**
     * Looks up the current app language first, then "en". With neither entry present, the raw
     * voiceName is shown.
     */
    fun displayName(context: Context, voice: TtsVoiceItem): String {
        val langCode = LocaleManager.getCurrentLanguage(context).code
        return voice.displayNames[langCode] ?: voice.displayNames["en"] ?: voice.voiceName
    }

    /**
     * Sends the same request as refreshIfLoggedIn, without taking the lock, switching dispatcher
     * or applying a fallback; failures are only logged.
     */
    internal suspend fun refreshListUnlocked(app: Context) {
        if (!TokenManager.hasToken()) return
        try {
            val resp = ApiProvider.service.listTtsVoicesV2(
                TtsVoicesReq(moduleCode = MODULE)
            ).handle()
            // A null body returns before the status check, so either condition leaves the snapshot
            // untouched.
            val data = resp.data ?: return
            if (resp.code != 200) return
            applySnapshot(app, data)
        } catch (e: Exception) {
            Timber.tag(TAG).w("v2 post-mutation refresh failed: ${e.message}")
        }
    }

    /**
     * Order matters: sanitize, save to disk, sync selections, publish, then make the cloud
     * corrections. UI observers therefore see the repaired pack before any network call finishes.
     */
    internal suspend fun applySnapshot(context: Context, raw: TtsVoicesPackData) {
        val result = sanitizePack(raw)
        val pack = result.pack
        TtsVoicePackCache.savePack(context, MODULE, pack)
        TtsVoicePackCache.syncSelectedFromPack(context, pack)
        _snapshot.value = pack
        Timber.tag(TAG).d(
            "%s",
            "applySnapshot(v2) langs=${pack.voicesByLanguage.keys} " +
                "selected=${pack.selectedByLanguage.keys} remapped=${result.remappedSelections.keys}"
        )
        // Cloud corrections need a token. Without one the local repairs stay local and are
        // recomputed on the next sanitize.
        if (!TokenManager.hasToken()) return
        persistRemappedSelections(result.remappedSelections)
        // Delete cloud selections for languages that have no Gemini voices left.
        for (key in result.clearedSelections) {
            try {
                val resp = ApiProvider.service.deleteTtsVoiceSettingV2(
                    TtsVoiceSettingDeleteReq(moduleCode = MODULE, languageCode = key)
                ).handle()
                if (resp.code != 200) {
                    Timber.tag(TAG).w("remove disabled voice failed lang=$key code=${resp.code}")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Timber.tag(TAG).w("remove disabled voice failed lang=$key: ${e.message}")
            }
        }
    }

    /**
     * Entries with a blank provider or voice name are skipped. Each failed save is logged and the
     * loop continues with the next language.
     */
    private suspend fun persistRemappedSelections(remapped: Map<String, TtsUserVoiceSetting>) {
        for ((key, setting) in remapped) {
            val provider = setting.provider?.takeIf { it.isNotBlank() } ?: continue
            val voiceName = setting.voiceName?.takeIf { it.isNotBlank() } ?: continue
            try {
                val resp = ApiProvider.service.saveTtsVoiceSettingV2(
                    TtsVoiceSettingSaveReq(
                        moduleCode = MODULE,
                        languageCode = key,
                        provider = provider,
                        voiceName = voiceName
                    )
                ).handle()
                if (resp.code != 200) {
                    Timber.tag(TAG).w("%s", "v2 remapped save failed lang=$key code=${resp.code} msg=${resp.message}")
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "v2 remapped save exception lang=$key: ${e.message}")
            }
        }
    }

    internal fun sanitizePack(pack: TtsVoicesPackData): SanitizeResult {
        // Languages whose list is empty after filtering are removed entirely, so their keys
        // disappear from voicesByLanguage.
        val filteredByLang = pack.voicesByLanguage.mapValues { (_, list) ->
            list.filter {
                it.enabled &&
                    it.voiceName.isNotBlank() &&
                    it.provider.equals(PROVIDER_GEMINI, ignoreCase = true)
            }
        }.filterValues { it.isNotEmpty() }

        val remapped = mutableMapOf<String, TtsUserVoiceSetting>()
        val cleared = mutableSetOf<String>()
        val fixedSelected = mutableMapOf<String, TtsUserVoiceSetting>()

        // A selection with a blank voiceName is silently dropped: it is neither kept, remapped nor
        // cleared.
        pack.selectedByLanguage.forEach { (langKey, setting) ->
            val voiceName = setting.voiceName?.takeIf { it.isNotBlank() } ?: return@forEach
            // Lookup goes through voicesForLanguage, so alias resolution applies. A selection
            // under "zh" is checked against voices keyed "zh-CN".
            val list = voicesForLanguage(
                pack.copy(voicesByLanguage = filteredByLang),
                langKey
            )
            // Keeping a selection needs an explicit Gemini provider. One with a null provider can
            // match on name, yet it still falls to the next branch and is replaced with the first
            // voice when the list is non-empty.
            val providerOk = setting.provider.orEmpty()
                .equals(PROVIDER_GEMINI, ignoreCase = true)
            val matchesSaved = list.any { item ->
                item.voiceName == voiceName &&
                    (setting.provider.isNullOrBlank() ||
                        setting.provider.equals(item.provider, ignoreCase = true))
            }
            when {
                matchesSaved && providerOk -> fixedSelected[langKey] = setting
                list.isNotEmpty() -> {
                    // The replacement is the first filtered voice for that language. The stored
                    // languageCode and moduleCode are kept when present, and updatedAt is set to
                    // now.
                    val first = list.first()
                    val replacement = setting.copy(
                        moduleCode = setting.moduleCode ?: MODULE,
                        provider = first.provider,
                        voiceName = first.voiceName,
                        languageCode = setting.languageCode?.takeIf { it.isNotBlank() } ?: langKey,
                        updatedAt = System.currentTimeMillis()
                    )
                    fixedSelected[langKey] = replacement
                    remapped[langKey] = replacement
                }
                else -> {
                    // No Gemini voices left — drop the selection.
                    cleared.add(langKey)
                }
            }
        }

        // Only kept and remapped entries survive in selectedByLanguage. Cleared keys are reported
        // separately so applySnapshot can delete them on the server.
        return SanitizeResult(
            pack = pack.copy(
                voicesByLanguage = filteredByLang,
                selectedByLanguage = fixedSelected,
                moduleCode = pack.moduleCode ?: MODULE
            ),
            remappedSelections = remapped,
            clearedSelections = cleared
        )
    }

    internal fun updateMemorySelection(context: Context, languageCode: String, setting: TtsUserVoiceSetting) {
        // Does nothing before the first pack exists; the caller has already written the
        // per-language disk selection.
        val pack = _snapshot.value ?: return
        val next = pack.copy(
            selectedByLanguage = pack.selectedByLanguage + (languageCode to setting)
        )
        _snapshot.value = next
        // The whole pack is rewritten so its embedded selection map stays in step with the
        // StateFlow.
        TtsVoicePackCache.savePack(context, MODULE, next)
    }

    internal fun removeMemorySelection(context: Context, languageCode: String) {
        // Same rule as updateMemorySelection: without a snapshot, only the caller's disk clear
        // takes effect.
        val pack = _snapshot.value ?: return
        val next = pack.copy(selectedByLanguage = pack.selectedByLanguage - languageCode)
        _snapshot.value = next
        TtsVoicePackCache.savePack(context, MODULE, next)
    }

    /**
     * Candidate `language_code` values for backend voice pack lookup: the code itself followed by
     * its known aliases (zh / zh-CN / cmn-Hans-CN, *-TW, *-HK, ar), without case-insensitive duplicates.
     */
    internal fun ttsVoiceLanguageAliases(languageCode: String): List<String> {
        // The code is trimmed first, and a blank code yields no candidates, which makes
        // resolvePackLanguageKey return null.
        val raw = languageCode.trim()
        if (raw.isEmpty()) return emptyList()
        val extra = when {
            raw.equals("cmn-Hans-CN", ignoreCase = true) ||
                raw.equals("zh-CN", ignoreCase = true) ||
                raw.equals("zh", ignoreCase = true) ->
                listOf("cmn-Hans-CN", "zh-CN", "zh")
            raw.equals("cmn-Hant-TW", ignoreCase = true) || raw.equals("zh-TW", ignoreCase = true) ->
                listOf("cmn-Hant-TW", "zh-TW")
            raw.equals("cmn-Hans-HK", ignoreCase = true) ||
                raw.equals("yue-Hant-HK", ignoreCase = true) ||
                raw.equals("zh-HK", ignoreCase = true) ->
                listOf("cmn-Hans-HK", "yue-Hant-HK", "zh-HK")
            raw.equals("ar-SA", ignoreCase = true) ||
                raw.equals("ar-XA", ignoreCase = true) ||
                raw.equals("ar", ignoreCase = true) ->
                listOf("ar-SA", "ar-XA", "ar")
            else -> emptyList()
        }
        // distinctBy keeps the first spelling. For "ZH-cn" the list [ZH-cn, cmn-Hans-CN, zh-CN,
        // zh] becomes [ZH-cn, cmn-Hans-CN, zh], because zh-CN lowercases to the same value as the
        // raw code.
        return (listOf(raw) + extra).distinctBy { it.lowercase(Locale.ROOT) }
    }
}
