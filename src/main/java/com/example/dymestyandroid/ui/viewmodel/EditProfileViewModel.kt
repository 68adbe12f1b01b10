/*
 * Backs a profile edit screen that also works as a profile-completion gate, exposing one state
 * flow (form, gate flag, usage scenarios, saving flag) and a one-shot navigation event.
 * loadIfNeeded seeds the form from the locally stored user, merges server user info without
 * overwriting unsaved edits, writes the result back locally, then loads usage scenarios the same
 * local-then-server way. While the gate is active, changes are only drafted locally. Otherwise
 * saveProfile sends them to the server under a mutex and mirrors the merged result into local
 * storage. lastSavedSnapshot is the shared baseline for dirty checks across loading and saving.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UpdateUserInfoRequest
import com.example.dymestyandroid.api.UserInfoResp
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.personal.PersonalConfigHelper
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.Gender
import com.example.dymestyandroid.ui.ProfileFormSnapshot
import com.example.dymestyandroid.ui.ProfileUi
import com.example.dymestyandroid.ui.isFormDirty
import com.example.dymestyandroid.ui.mapGender
import com.example.dymestyandroid.ui.mergeProfileUiAfterSave
import com.example.dymestyandroid.ui.mergeUserInfoIntoProfileUi
import com.example.dymestyandroid.ui.parseProfileBirthday
import com.example.dymestyandroid.ui.profileOnboardingRequirementsMet
import com.example.dymestyandroid.ui.toInt
import com.example.dymestyandroid.ui.toSnapshot
import com.example.dymestyandroid.utils.ApiCallUtils
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

class EditProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Single source of UI state; every change goes through update so concurrent coroutines each
     * apply their copy to the latest value.
     */
    private val _state = MutableStateFlow(EditProfileViewState())
    val state: StateFlow<EditProfileViewState> = _state.asStateFlow()

    /**
     * Serializes saveProfile runs so two saves never read the form, call the server and write
     * prefs interleaved.
     */
    private val profileSaveMutex = Mutex()

    /**
     * Set once and never reset, so the bootstrap load runs at most once per ViewModel, even if the
     * first attempt's network calls failed.
     */
    private val bootstrapStarted = AtomicBoolean(false)

    /** 上次已保存或同步的表单快照，用于脏检测合并 */
    private var lastSavedSnapshot: ProfileFormSnapshot? = null

    /**
     * Captured when loading starts and compared inside the user-info success callback; onCleared
     * bumps it so a response arriving after the ViewModel is cleared is dropped.
     */
    private var userInfoLoadGeneration = 0

    /**
     * Buffered, so trySend from saveProfile does not suspend and the event waits until a collector
     * arrives; receiveAsFlow hands each event to one collector only.
     */
    private val _navigateToMainAfterComplete = Channel<Unit>(Channel.BUFFERED)
    val navigateToMainAfterComplete: Flow<Unit> = _navigateToMainAfterComplete.receiveAsFlow()

    override fun onCleared() {
        userInfoLoadGeneration++
        super.onCleared()
    }

    /** 仅首次调用时拉取本地 + 远端 */
    fun loadIfNeeded() {
        // compareAndSet makes the check and the flag set one step, so only the first caller
        // proceeds.
        if (!bootstrapStarted.compareAndSet(false, true)) return
        viewModelScope.launch {
        val generation = userInfoLoadGeneration
        val application = getApplication<Application>()
        // 1. 读取本地缓存
        val cachedUser = UserPrefs.loadUser(application)
        // The gate is active only when a cached user exists with profileCompleted 0; with no
        // cached user it stays false.
        val gateAtStart = cachedUser != null && cachedUser.profileCompleted == 0

        if (cachedUser != null) {
            val initialGender = mapGender(cachedUser.gender)
            val initialDob = parseProfileBirthday(cachedUser.birthday)
            val initialUi = ProfileUi(
                id = cachedUser.id,
                email = cachedUser.email,
                nickname = cachedUser.nickname ?: "",
                gender = initialGender,
                dob = initialDob,
                country = cachedUser.country ?: "",
                occupation = cachedUser.occupation ?: ""
            )
            // Baseline for dirty detection: the cached values count as already saved.
            lastSavedSnapshot = initialUi.toSnapshot()
            _state.update {
                it.copy(
                    ui = initialUi,
                    profileGateActive = gateAtStart
                )
            }
        } else {
            _state.update { it.copy(profileGateActive = gateAtStart) }
        }

        // 2. 静默获取线上用户信息
        val localId = UserPrefs.loadUser(application)?.id ?: 0L

        // Filled only by onSuccess and read after executeSilent returns; it stays null on error or
        // when the response is rejected.
        var serverUserInfo: UserInfoResp? = null
        ApiCallUtils.executeSilent(apiCall = { ApiProvider.service.getUserInfo() }, onSuccess = { data ->
            if (generation != userInfoLoadGeneration) return@executeSilent
            // data 为空或 uid 无效时不写入也不刷新 UI
            if (data == null || data.uid <= 0) return@executeSilent
            if (localId > 0 && data.uid.toLong() != localId) {
                // A response for a different account is ignored rather than merged into this
                // user's form.
                Timber.tag("EditProfile").w("getUserInfo uid=${data.uid} 与本地 uid=$localId 不一致，跳过覆盖")
                return@executeSilent
            }
            serverUserInfo = data

            val current = _state.value
            val uiBeforeMerge = current.ui
            val dirtyBeforeMerge = uiBeforeMerge.isFormDirty(lastSavedSnapshot)
            val mergedUi = mergeUserInfoIntoProfileUi(uiBeforeMerge, data, lastSavedSnapshot, current.profileGateActive)
            if (!dirtyBeforeMerge) {
                // If the user had unsaved edits, the baseline stays where it was, so those edits
                // still count as dirty after the merge.
                lastSavedSnapshot = mergedUi.toSnapshot()
            }

            _state.update { it.copy(ui = mergedUi) }
            Timber.tag("EditProfile").d("✨ 线上信息: $data，已写入本地并刷新 UI")
        }, onError = { msg -> Timber.tag("EditProfile").e("❌ 获取用户信息失败: $msg") })

        // 3. 将线上信息写入本地
        val sOnArrival = serverUserInfo
        val sync = _state.value.ui
        val gateNow = _state.value.profileGateActive
        if (sOnArrival != null) {
            // Each committed field prefers the form value unless it is blank. For example, form
            // nickname "" with server nickname "abc" stores "abc", while form country "DE" beats
            // any server country.
            val nickCommit = if (sync.nickname.isBlank()) sOnArrival.nickname else sync.nickname
            // A form date such as 2000-01-31 is stored in ISO form; with no date picked, the
            // server birthday string is kept as is.
            val dobCommit =
                sync.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE) ?: sOnArrival.birthday
            val countryCommit = if (sync.country.isBlank()) sOnArrival.country ?: "" else sync.country
            val occCommit = if (sync.occupation.isBlank()) sOnArrival.occupation ?: "" else sync.occupation
            UserPrefs.saveUser(
                application,
                sOnArrival.uid.toLong(),
                nickCommit,
                sOnArrival.email,
                sync.gender.toInt(),
                dobCommit,
                countryCommit,
                occCommit,
                if (gateNow) 0 else null
            )
            // Runs only when valid server info arrived.
            PersonalConfigHelper.syncFromServer(application, sOnArrival.personalConfigs)
        }

        // 4. 拉取使用场景
        val loadedScenarios = UserPrefs.loadUsageScenarioTypes(application)
        // Local scenarios are shown first and later replaced by the server list when that call
        // succeeds.
        _state.update { it.copy(selectedScenarioTypes = loadedScenarios) }

        var targetScenariosResult: List<Int>? = null
        ApiCallUtils.executeSilent(
            apiCall = { ApiProvider.service.getUsageScenarios() },
            onSuccess = { data ->
                val typesFromApi = data?.scenarioTypes ?: emptyList()
                targetScenariosResult = typesFromApi
                // 同步到 UI 状态
                _state.update { it.copy(selectedScenarioTypes = typesFromApi) }
                Timber.tag("EditProfile").d("✨ 使用场景: $typesFromApi")
            },
            onError = { msg -> Timber.tag("EditProfile").e("❌ 获取使用场景失败: $msg") }
        )
        // Persisted only when the server call succeeded; a null response body still stores an
        // empty list.
        targetScenariosResult?.let { list ->
            UserPrefs.saveUsageScenarioTypes(application, list)
        }
        }
    }

    /** 从子页返回后调用；**仅本地**读昵称与场景 */
    fun onResumeFromChildScreen() {
        // Overwrites only the nickname and scenarios. With no stored user the nickname becomes
        // empty; other unsaved form fields are kept.
        val app = getApplication<Application>()
        viewModelScope.launch {
        val scenarios = UserPrefs.loadUsageScenarioTypes(app)
        val nick = UserPrefs.loadUser(app)?.nickname.orEmpty()
        _state.update {
            it.copy(
                selectedScenarioTypes = scenarios,
                ui = it.ui.copy(nickname = nick)
            )
        }
        }
    }

    fun updateUi(transform: (ProfileUi) -> ProfileUi) {
        // The transform receives the current form and its result replaces it wholesale; nothing is
        // saved here.
        _state.update { it.copy(ui = transform(it.ui)) }
    }

    fun applyCountry(country: String) {
        updateUi { it.copy(country = country) }
        // Under the gate a country change is only drafted locally; otherwise it is saved to the
        // server immediately, without leaving the screen.
        if (_state.value.profileGateActive) {
            saveDraftToLocalPrefs()
        } else {
            saveProfile(exitOnSuccess = false)
        }
    }

    /** Picked in the gender menu; saved like the other fields (draft under the gate). */
    fun setGender(gender: Gender) {
        updateUi { it.copy(gender = gender) }
        if (_state.value.profileGateActive) saveDraftToLocalPrefs() else saveToPrefs()
    }

    /** Picked in the occupation menu; saved like the other fields (draft under the gate). */
    fun setOccupation(occupation: String) {
        updateUi { it.copy(occupation = occupation) }
        if (_state.value.profileGateActive) saveDraftToLocalPrefs() else saveToPrefs()
    }

    /** Shows or clears the notice dots on the rows the profile still needs. */
    fun setUseNotice(show: Boolean) {
        _state.update { it.copy(useNotice = show) }
    }

    fun saveToPrefs() {
        // Does nothing while the gate is active; otherwise it saves to the server.
        if (_state.value.profileGateActive) return
        saveProfile(exitOnSuccess = false)
    }

    /** 资料完成门禁下：仅写入本地，不调接口 */
    fun saveDraftToLocalPrefs() {
        // Reads the form before launching, so later edits are not included in this draft.
        if (!_state.value.profileGateActive) return
        val snapshot = _state.value.ui
        // A form without a valid user id is never written.
        if (snapshot.id <= 0) return
        viewModelScope.launch {
            // NonCancellable lets the write finish even if viewModelScope is cancelled mid-way,
            // for example when the screen is closed.
            withContext(NonCancellable) {
                val app = getApplication<Application>()
                UserPrefs.saveUser(
                    app,
                    id = snapshot.id,
                    nickname = snapshot.nickname,
                    email = snapshot.email,
                    gender = snapshot.gender.toInt(),
                    birthday = snapshot.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
                    country = snapshot.country,
                    occupation = snapshot.occupation,
                    profileCompleted = 0
                )
            }
        }
    }

    fun saveProfile(exitOnSuccess: Boolean = false) {
        viewModelScope.launch {
            profileSaveMutex.withLock {
                // State is read after acquiring the lock, so a queued save sends the form as it is
                // when its turn comes.
                val preSaveState = _state.value
                val uiSnapshotAtTrigger = preSaveState.ui
                val gateAtSaveStart = preSaveState.profileGateActive
                // Returns before isSaving is set; withLock still releases the mutex on this early
                // return.
                if (uiSnapshotAtTrigger.id <= 0) return@launch

                _state.update { it.copy(profileSaving = true) }
                try {
                    // Records exactly what was sent, so the merge can tell server changes from
                    // edits made while the request was in flight.
                    val snapshotSavedBody = uiSnapshotAtTrigger.toSnapshot()

                    val request = UpdateUserInfoRequest(
                        userId = uiSnapshotAtTrigger.id.toInt(),
                        nickname = uiSnapshotAtTrigger.nickname,
                        gender = uiSnapshotAtTrigger.gender.toInt(),
                        birthday = uiSnapshotAtTrigger.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
                        country = uiSnapshotAtTrigger.country,
                        occupation = uiSnapshotAtTrigger.occupation
                    )

                    var savedUser: User? = null
                    // Set only when the call fails while the form still has a valid id. A success
                    // response with no valid user leaves both flags unset, and then nothing is
                    // written locally.
                    var apiSaveFailed = false
                    ApiCallUtils.executeSilent(
                        apiCall = { ApiProvider.service.updateUserInfo(request) },
                        onSuccess = { data ->
                            if (data != null && data.id > 0) {
                                savedUser = data
                                val uiNow = _state.value.ui
                                val mergedUi =
                                    mergeProfileUiAfterSave(uiNow, snapshotSavedBody, data)
                                // The merged result becomes the new clean baseline.
                                lastSavedSnapshot = mergedUi.toSnapshot()
                                _state.update { s -> s.copy(ui = mergedUi) }
                            }
                        },
                        onError = { msg ->
                            Timber.tag("EditProfile").e("❌ 更新用户信息失败: $msg")
                            apiSaveFailed = _state.value.ui.id > 0
                        }
                    )

                    // savedUser is non-null only when onSuccess accepted a user with id > 0.
                    if (savedUser != null) {
                        val uiAfterMerge = _state.value.ui
                        // Completion requires an exit request, an active gate at save start, and
                        // met requirements using the scenarios from trigger time.
                        val completeProfileOk =
                            exitOnSuccess &&
                                gateAtSaveStart &&
                                profileOnboardingRequirementsMet(uiAfterMerge, preSaveState.selectedScenarioTypes)
                        // Exit with gate and requirements met gives 1. Gate active but not
                        // complete gives 0, so the gate survives restarts. Without the gate, the
                        // server value is used only when it is 0 or 1, else null.
                        val profileCompletedForPrefs: Int? = when {
                            completeProfileOk -> 1
                            gateAtSaveStart -> 0
                            else -> savedUser?.profileCompleted?.takeIf { it in 0..1 }
                        }
                        UserPrefs.saveUser(
                            getApplication<Application>(),
                            uiAfterMerge.id,
                            uiAfterMerge.nickname,
                            uiAfterMerge.email,
                            uiAfterMerge.gender.toInt(),
                            uiAfterMerge.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
                            uiAfterMerge.country,
                            uiAfterMerge.occupation,
                            profileCompleted = profileCompletedForPrefs
                        )
                        Timber.tag("EditProfile").d("✅ 用户信息已更新并写入本地: $savedUser")
                        if (completeProfileOk) {
                            // Clears the gate before signalling navigation, so the state no longer
                            // shows the gate once the main screen opens.
                            _state.update { it.copy(profileGateActive = false) }
                            _navigateToMainAfterComplete.trySend(Unit)
                        }
                    } else if (apiSaveFailed) {
                        // On failure the current form is still kept locally, so edits survive
                        // until a later save.
                        val uiOnly = _state.value.ui
                        UserPrefs.saveUser(
                            getApplication<Application>(),
                            uiOnly.id,
                            uiOnly.nickname,
                            uiOnly.email,
                            uiOnly.gender.toInt(),
                            uiOnly.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
                            uiOnly.country,
                            uiOnly.occupation
                        )
                    }
                } finally {
                    // Runs on success, failure and cancellation, so the saving flag is always
                    // cleared.
                    _state.update { it.copy(profileSaving = false) }
                }
            }
        }
    }

}
