/*
 * Keeps the signed-in user's profile, VIP-gift flags, usage scenarios and Gmail/Outlook calendar
 * binding state in one Preferences DataStore. Writes go through edit blocks. One-shot reads take
 * the first snapshot of the data flow, while isLoggedIn, userEmailFlow and observeUser return live
 * flows that re-emit on every change to the store. saveUser and clear link the stored id to other
 * per-user state: when the id changes or the store is wiped,
 * ScheduleCloudSync.clearLocalSyncStateForUid is called with the previous id, and clear also wipes
 * TranslationPrefs. A stored id greater than zero is what marks a user as logged in.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.dymestyandroid.logging.IdTrace
import com.example.dymestyandroid.model.UsageScenario
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

/**
 * 简易 DataStore 封装：保存已登录用户最小信息。
 */
object UserPrefs {
    private const val DS_NAME = "user_prefs"

    /**
     * The delegate gives one shared DataStore for the file name DS_NAME, so every function here
     * reads and writes the same store whichever Context it is given.
     */
    private val Context.dataStore by preferencesDataStore(name = DS_NAME)

    private val KEY_ID = longPreferencesKey("id")
    private val KEY_NICKNAME = stringPreferencesKey("nickname")
    private val KEY_EMAIL = stringPreferencesKey("email")
    private val KEY_GENDER = intPreferencesKey("gender")
    private val KEY_BIRTHDAY = stringPreferencesKey("birthday")
    private val KEY_COUNTRY = stringPreferencesKey("country")               // 国家
    private val KEY_OCCUPATION = stringPreferencesKey("occupation")         // 职业
    private val KEY_PROFILE_COMPLETED = intPreferencesKey("profile_completed") // 资料是否完善：0=未完善，1=已完善
    
    // 🎁 待领取的 VIP 礼包标记
    private val KEY_PENDING_REGISTER_VIP_GIFT = booleanPreferencesKey("pending_register_vip_gift")
    /**
     * Both gift flags are written only as true; passing false removes the key, and the readers
     * treat a missing key as false.
     */
    private val KEY_PENDING_BIND_VIP_GIFT = booleanPreferencesKey("pending_bind_vip_gift")
    
    // 用户使用场景
    private val KEY_USAGE_SCENARIO_TYPES = stringPreferencesKey("usage_scenario_types")
    
    // Gmail 绑定状态
    private val KEY_GMAIL_BOUND = booleanPreferencesKey("gmail_bound")
    private val KEY_GMAIL_SUPPRESS_PROVIDER_CAL = booleanPreferencesKey("gmail_suppress_provider_cal")
    private val KEY_GMAIL_EMAIL = stringPreferencesKey("gmail_email")
    private val KEY_GMAIL_NAME = stringPreferencesKey("gmail_name")
    
    // Outlook 绑定状态
    private val KEY_OUTLOOK_BOUND = booleanPreferencesKey("outlook_bound")
    private val KEY_OUTLOOK_SUPPRESS_PROVIDER_CAL = booleanPreferencesKey("outlook_suppress_provider_cal")
    private val KEY_OUTLOOK_EMAIL = stringPreferencesKey("outlook_email")
    private val KEY_OUTLOOK_NAME = stringPreferencesKey("outlook_name")
    private val KEY_OUTLOOK_TOKEN = stringPreferencesKey("outlook_token")

    /**
     * Rejects ids of zero or below before touching storage, then reads the current snapshot to
     * detect a user switch, then writes everything in one edit. Example: with id 7 stored, saving
     * id 9 clears the sync state for 7 and drops the scenario types; saving 7 again keeps both.
     */
    suspend fun saveUser(
        ctx: Context, 
        id: Long, 
        nickname: String?, 
        email: String,
        gender: Int? = null,
        birthday: String? = null,
        country: String? = null,
        occupation: String? = null,
        profileCompleted: Int? = null
    ) {
        // 🔥 验证用户ID有效性
        if (id <= 0) {
            // Logs and returns without writing, so an invalid id never overwrites the stored user.
            Timber.tag("UserPrefs").e("\u274c \u5c1d\u8bd5\u4fdd\u5b58\u65e0\u6548\u7684\u7528\u6237ID: id=$id\uff0c\u5df2\u62d2\u7edd\u4fdd\u5b58")
            return
        }
        
        IdTrace.create("auth", "userId" to id)
        
        // 切换用户时，清除上一个用户的本地同步状态
        val prev = ctx.dataStore.data.first()
        // A missing id counts as 0, which never triggers the switch cleanup, so the first login
        // after install or after clear skips it.
        val prevId = prev[KEY_ID] ?: 0L
        if (prevId > 0L && prevId != id) {
            // Runs before the edit and outside it. Sync state for the old user is cleared before
            // the new id is written, and if this call throws, the edit is never reached.
            ScheduleCloudSync.clearLocalSyncStateForUid(ctx, prevId)
        }
        
        ctx.dataStore.edit { prefs ->
            if (prevId > 0L && prevId != id) {
                // 切换用户时，清除上一个用户的场景数据
                prefs.remove(KEY_USAGE_SCENARIO_TYPES)
            }
            prefs[KEY_ID] = id
            // A null nickname is stored as an empty string, so loadUser later returns "" rather
            // than null for it.
            prefs[KEY_NICKNAME] = nickname ?: ""
            prefs[KEY_EMAIL] = email
            
            // 可选字段：有值则写入，为 null 则移除
            if (gender != null) prefs[KEY_GENDER] = gender else prefs.remove(KEY_GENDER)
            if (birthday != null) prefs[KEY_BIRTHDAY] = birthday else prefs.remove(KEY_BIRTHDAY)
            if (country != null) prefs[KEY_COUNTRY] = country else prefs.remove(KEY_COUNTRY)
            if (occupation != null) prefs[KEY_OCCUPATION] = occupation else prefs.remove(KEY_OCCUPATION)
            // Unlike the other optional fields, null here leaves any earlier value in place
            // instead of removing it. A value that was never saved reads back as 1.
            if (profileCompleted != null) prefs[KEY_PROFILE_COMPLETED] = profileCompleted
        }
    }

    data class User(
        val id: Long, 
        val nickname: String?, 
        val email: String,
        val gender: Int?,
        val birthday: String?,
        val country: String?,
        val occupation: String?,
        val profileCompleted: Int = 1 // 默认1（已完善）
    ) {
        /**
         * Any value other than 1 counts as incomplete, including 0 or an unexpected number such as
         * 2.
         */
        fun isProfileComplete(): Boolean = profileCompleted == 1
    }

    /**
     * Returns null unless both id and email are stored. The id is not checked to be positive here,
     * so only the guard in saveUser keeps it that way.
     */
    suspend fun loadUser(ctx: Context): User? {
        val prefs = ctx.dataStore.data.first()
        val id = prefs[KEY_ID] ?: return null
        val email = prefs[KEY_EMAIL] ?: return null
        return User(
            id = id,
            nickname = prefs[KEY_NICKNAME],
            email = email,
            gender = prefs[KEY_GENDER],
            birthday = prefs[KEY_BIRTHDAY],
            country = prefs[KEY_COUNTRY],
            occupation = prefs[KEY_OCCUPATION],
            profileCompleted = prefs[KEY_PROFILE_COMPLETED] ?: 1 // 未保存时默认1
        )
    }

    /**
     * Emits false for a missing or non-positive id. It re-emits on every DataStore change,
     * including unrelated ones such as binding flags.
     */
    fun isLoggedIn(ctx: Context): Flow<Boolean> = ctx.dataStore.data.map { (it[KEY_ID] ?: 0L) > 0L }

    /** Stored email of the signed-in user; null while none is saved. */
    fun userEmailFlow(ctx: Context): Flow<String?> = ctx.dataStore.data.map { it[KEY_EMAIL] }

    /**
     * Uses the same mapping as loadUser but as a live flow. A missing id or email yields null, as
     * happens right after clear.
     */
    fun observeUser(ctx: Context): Flow<User?> =
        ctx.dataStore.data.map { prefs ->
            val id = prefs[KEY_ID] ?: return@map null
            val email = prefs[KEY_EMAIL] ?: return@map null
            User(
                id = id,
                nickname = prefs[KEY_NICKNAME],
                email = email,
                gender = prefs[KEY_GENDER],
                birthday = prefs[KEY_BIRTHDAY],
                country = prefs[KEY_COUNTRY],
                occupation = prefs[KEY_OCCUPATION],
                profileCompleted = prefs[KEY_PROFILE_COMPLETED] ?: 1
            )
        }
    
    /**
     * 获取登录/注册后的目标页面
     * 
     * @param profileCompleted 资料是否完善：0=未完善，1=已完善
     * @return "profile" 如果资料未完善，否则返回 "main"
     */
    fun postAuthDestination(profileCompleted: Int): String = if (profileCompleted == 0) "profile" else "main"
    
    /**
     * 🎁 设置待领取注册VIP标记
     */
    suspend fun setPendingRegisterVipGift(ctx: Context, pending: Boolean) {
        ctx.dataStore.edit { prefs ->
            if (pending) {
                prefs[KEY_PENDING_REGISTER_VIP_GIFT] = true
            } else {
                prefs.remove(KEY_PENDING_REGISTER_VIP_GIFT)
            }
        }
    }
    
    /**
     * 🎁 检查是否有待领取的注册VIP
     */
    suspend fun isPendingRegisterVipGift(ctx: Context): Boolean {
        val prefs = ctx.dataStore.data.first()
        // Comparing with true maps a missing key to false.
        return prefs[KEY_PENDING_REGISTER_VIP_GIFT] == true
    }
    
    /**
     * 🎁 设置待领取绑定VIP标记
     */
    suspend fun setPendingBindVipGift(ctx: Context, pending: Boolean) {
        ctx.dataStore.edit { prefs ->
            if (pending) {
                prefs[KEY_PENDING_BIND_VIP_GIFT] = true
            } else {
                prefs.remove(KEY_PENDING_BIND_VIP_GIFT)
            }
        }
    }
    
    /**
     * 🎁 检查是否有待领取的绑定VIP
     */
    suspend fun isPendingBindVipGift(ctx: Context): Boolean {
        val prefs = ctx.dataStore.data.first()
        return prefs[KEY_PENDING_BIND_VIP_GIFT] == true
    }
    
    /**
     * 保存用户使用场景
     * @param types 场景type列表，如 [1, 2, 3]
     */
    suspend fun saveUsageScenarioTypes(ctx: Context, types: List<Int>) {
        ctx.dataStore.edit { prefs ->
            if (types.isEmpty()) {
                prefs.remove(KEY_USAGE_SCENARIO_TYPES)
            } else {
                // 排序后用逗号连接，如 "1,2,3"
                prefs[KEY_USAGE_SCENARIO_TYPES] = types.sorted().joinToString(",")
            }
        }
    }
    
    /**
     * 读取用户使用场景
     * @return 有效的场景type列表（已排序），如 [1, 2, 3]；未保存时返回空列表
     */
    suspend fun loadUsageScenarioTypes(ctx: Context): List<Int> {
        val prefs = ctx.dataStore.data.first()
        val raw = prefs[KEY_USAGE_SCENARIO_TYPES] ?: return emptyList()
        // Spaces are trimmed, and entries that are not numbers or not in UsageScenario.ALL_TYPES
        // are dropped. Example: raw "3, x,1,99" gives [1, 3] when 1 and 3 are listed and 99 is
        // not.
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it in UsageScenario.ALL_TYPES }.sorted()
    }

    /** 读取 UserPrefs 中存储的用户ID（0 表示未登录） */
    suspend fun storedUserIdForSchedulePrefs(ctx: Context): Long {
        val prefs = ctx.dataStore.data.first()
        // A stored id of 0 or below is reported as 0, the same as a missing one.
        return prefs[KEY_ID]?.takeIf { id -> id > 0L } ?: 0L
    }

    /**
     * Order matters: the uid has to be read before the wipe, because after edit { clear() } the id
     * is gone and the read would return 0.
     */
    suspend fun clear(ctx: Context) {
        // 先取出 uid，用于日志和清除同步状态
        val uid = storedUserIdForSchedulePrefs(ctx)
        IdTrace.log("auth", "CLEAR", "userId" to uid)
        
        // Removes every key in this store, not just the user fields. That includes the
        // Gmail/Outlook bindings, the Outlook token, the VIP-gift flags and the usage scenarios.
        ctx.dataStore.edit { it.clear() }
        
        // 清除翻译相关偏好，避免跨用户串号
        TranslationPrefs.clear(ctx)
        
        // 跨用户污染防护：清除该用户的本地同步状态
        ScheduleCloudSync.clearLocalSyncStateForUid(ctx, uid)
    }
    
    /**
     * 保存 Gmail 绑定状态。
     *
     * @param bound 是否已连接 Gmail
     * @param email 用户的 Gmail 邮箱
     * @param name 显示名称
     */
    suspend fun saveGmailBinding(
        ctx: Context,
        bound: Boolean,
        email: String? = null,
        name: String? = null
    ) {
        // Binding with a null email or name keeps whatever was stored for that field before.
        // Unbinding removes both, together with the suppress flag.
        ctx.dataStore.edit { prefs ->
            prefs[KEY_GMAIL_BOUND] = bound
            if (bound) {
                prefs.remove(KEY_GMAIL_SUPPRESS_PROVIDER_CAL)
                if (email != null) prefs[KEY_GMAIL_EMAIL] = email
                if (name != null) prefs[KEY_GMAIL_NAME] = name
            } else {
                prefs.remove(KEY_GMAIL_SUPPRESS_PROVIDER_CAL)
                prefs.remove(KEY_GMAIL_EMAIL)
                prefs.remove(KEY_GMAIL_NAME)
            }
        }
    }
    
    /** 
     * 是否屏蔽 Gmail 的本地日历，始终返回 false
     */
    suspend fun shouldSuppressGmailProviderCalendar(ctx: Context): Boolean = false

    /**
     * 检查 Google Calendar 是否已绑定
     */
    suspend fun isGmailBound(ctx: Context): Boolean {
        val prefs = ctx.dataStore.data.first()
        // A missing key reads as false, so a user who never bound counts as unbound.
        return prefs[KEY_GMAIL_BOUND] ?: false
    }
    
    /**
     * 获取 Google Calendar 绑定信息
     */
    suspend fun getGmailInfo(ctx: Context): Pair<String?, String?> {
        // The pair is (email, name), and each element is null when it was not stored.
        val prefs = ctx.dataStore.data.first()
        return Pair(
            prefs[KEY_GMAIL_EMAIL],
            prefs[KEY_GMAIL_NAME]
        )
    }
    
    /**
     * 保存 Outlook 绑定状态，解绑时同时清除 token
     */
    suspend fun saveOutlookBinding(
        ctx: Context,
        bound: Boolean,
        email: String? = null,
        name: String? = null
    ) {
        // Follows the same rules as saveGmailBinding, except that unbinding also removes the
        // stored token. Binding leaves any earlier token in place.
        ctx.dataStore.edit { prefs ->
            prefs[KEY_OUTLOOK_BOUND] = bound
            if (bound) {
                prefs.remove(KEY_OUTLOOK_SUPPRESS_PROVIDER_CAL)
                if (email != null) prefs[KEY_OUTLOOK_EMAIL] = email
                if (name != null) prefs[KEY_OUTLOOK_NAME] = name
            } else {
                prefs.remove(KEY_OUTLOOK_SUPPRESS_PROVIDER_CAL)
                prefs.remove(KEY_OUTLOOK_EMAIL)
                prefs.remove(KEY_OUTLOOK_NAME)
                prefs.remove(KEY_OUTLOOK_TOKEN)
            }
        }
    }
    
    /**
     * 是否屏蔽 Outlook 的本地日历，始终返回 false
     */
    suspend fun shouldSuppressOutlookProviderCalendar(ctx: Context): Boolean = false

    /**
     * 检查 Outlook Calendar 是否已绑定
     */
    suspend fun isOutlookBound(ctx: Context): Boolean {
        val prefs = ctx.dataStore.data.first()
        return prefs[KEY_OUTLOOK_BOUND] ?: false
    }
    
    /**
     * 获取 Outlook Calendar 绑定信息
     */
    suspend fun getOutlookInfo(ctx: Context): Pair<String?, String?> {
        val prefs = ctx.dataStore.data.first()
        return Pair(
            prefs[KEY_OUTLOOK_EMAIL],
            prefs[KEY_OUTLOOK_NAME]
        )
    }

    /**
     * 保存 Outlook Access Token
     */
    suspend fun saveOutlookToken(ctx: Context, token: String) {
        // Written independently of KEY_OUTLOOK_BOUND, so a token can be stored while the account
        // is not marked as bound.
        ctx.dataStore.edit { prefs ->
            prefs[KEY_OUTLOOK_TOKEN] = token
        }
    }

    /**
     * 获取 Outlook Access Token
     */
    suspend fun getOutlookToken(ctx: Context): String? {
        val prefs = ctx.dataStore.data.first()
        // Null until saveOutlookToken runs, and null again after an Outlook unbind or clear.
        return prefs[KEY_OUTLOOK_TOKEN]
    }
}
