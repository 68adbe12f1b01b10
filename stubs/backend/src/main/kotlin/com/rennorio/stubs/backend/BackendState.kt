/*
 * Stands in for the app backend's storage: everything the replacement server knows while it runs
 * (users, sessions/tokens, issued e-mail codes, login records, usage scenarios, logged events,
 * push registrations). Other areas keep their own state through [area]. All access happens under
 * the dispatcher's lock on this object.
 */
package com.rennorio.stubs.backend

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

class StubUser(
    val id: Long,
    var email: String,
    var password: String,
    var nickname: String? = null,
    /** 1 active; deactivated accounts are removed from [BackendState.users]. */
    var status: Int = 1,
    /** 3 = not set (as UserInfoResp's default). */
    var gender: Int = 3,
    var birthday: String? = null,
    var country: String? = null,
    var occupation: String? = null,
    var mobile: String? = null,
    var profile: String? = null,
    var profileCompleted: Int = 0,
    var grantedRegistrationTrial7d: Boolean = false,
    val createTime: String = Json.now(),
) {
    /** configModule -> (configJson, createTime, updateTime); shown as personalConfigs. */
    val personalConfigs: MutableMap<String, PersonalConfig> = linkedMapOf()
    /** scenarioType -> item, in the order added. */
    val usageScenarios: MutableMap<Int, UsageScenario> = linkedMapOf()

    /** The shape of com.example.dymestyandroid.model.User. */
    fun toUserJson(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "status" to status,
        "nickname" to nickname,
        "email" to email,
        "gender" to gender,
        "birthday" to birthday,
        "country" to country,
        "occupation" to occupation,
        "profileCompleted" to profileCompleted,
        "personalConfigs" to personalConfigs.values.map { it.toJson() },
        "grantedRegistrationTrial7d" to grantedRegistrationTrial7d,
    )

    /** The shape of com.example.dymestyandroid.api.UserInfoResp. */
    fun toUserInfoJson(): Map<String, Any?> = linkedMapOf(
        "uid" to id,
        "nickname" to nickname,
        "email" to email,
        "gender" to gender,
        "country" to country,
        "occupation" to occupation,
        "profile" to profile,
        "mobile" to mobile,
        "birthday" to birthday,
        "personalConfigs" to personalConfigs.values.map { it.toJson() },
    )
}

class PersonalConfig(val configModule: String, var configJson: String, val createTime: String = Json.now(), var updateTime: String = createTime) {
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "configModule" to configModule, "configJson" to configJson, "createTime" to createTime, "updateTime" to updateTime,
    )
}

class UsageScenario(val id: Long, val scenarioType: Int, val createTime: String = Json.now(), var updateTime: String = createTime)

class Session(
    val token: String,
    val uid: Long,
    val device: String,
    val version: String,
    val issuedAt: Long,
    var expiresAt: Long,
)

class LoginRecordEntry(val id: Long, val uid: Long, val device: String, val version: String, val createTime: String)

/** A code issued by /api/verification/sendEmail; type 0 = register, 1 = reset password. */
class EmailCode(val email: String, val type: Int, val code: String, val expiresAt: Long) {
    var used: Boolean = false
}

class BackendState {
    private val random = SecureRandom()
    private val ids = AtomicLong(10_000L)

    /** How long a token lives; a request with an older token is answered with code 2004. */
    @Volatile var tokenTtlMs: Long = 30L * 24 * 3600 * 1000
    /** How long an e-mail code stays valid. */
    @Volatile var emailCodeTtlMs: Long = 10L * 60 * 1000

    val users = linkedMapOf<Long, StubUser>()
    val sessions = linkedMapOf<String, Session>()
    /** Every code sent, newest last ("the mailbox"). */
    val emailsSent = mutableListOf<EmailCode>()
    val loginRecords = mutableListOf<LoginRecordEntry>()
    /** Bodies posted to /api/event/log, /api/device/status/log and /api/push/register. */
    val events = mutableListOf<Map<String, Any?>>()
    val deviceStatusLogs = mutableListOf<Map<String, Any?>>()
    /** push token -> registration body */
    val pushRegistrations = linkedMapOf<String, Map<String, Any?>>()

    private val areas = mutableMapOf<String, Any>()

    /** A fresh id, unique across the whole server. */
    fun nextId(): Long = ids.incrementAndGet()

    /**
     * State of another area, made on first use: `state.area("folders") { FolderState() }`.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(key: String, init: () -> T): T = synchronized(this) {
        areas.getOrPut(key, init) as T
    }

    fun userByEmail(email: String): StubUser? =
        users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    /** The live session of a token, or null when the token is unknown or expired. */
    fun sessionFor(token: String?): Session? {
        val s = sessions[token ?: return null] ?: return null
        if (System.currentTimeMillis() >= s.expiresAt || users[s.uid] == null) return null
        return s
    }

    fun newSession(user: StubUser, device: String, version: String): Session {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val now = System.currentTimeMillis()
        val session = Session(token, user.id, device, version, now, now + tokenTtlMs)
        sessions[token] = session
        loginRecords += LoginRecordEntry(nextId(), user.id, device, version, Json.now())
        return session
    }

    /** Makes a token answer 2004 from now on (for tests of the expiry path). */
    fun expireToken(token: String) = synchronized(this) {
        sessions[token]?.expiresAt = 0L
    }

    fun expireAllTokens() = synchronized(this) {
        sessions.values.forEach { it.expiresAt = 0L }
    }

    fun issueEmailCode(email: String, type: Int): EmailCode {
        val code = (100_000 + random.nextInt(900_000)).toString()
        val issued = EmailCode(email.trim(), type, code, System.currentTimeMillis() + emailCodeTtlMs)
        emailsSent += issued
        return issued
    }

    /** The last code sent to [email] (what the user reads in the mail), or null. */
    fun lastEmailCode(email: String): String? = synchronized(this) {
        emailsSent.lastOrNull { it.email.equals(email.trim(), ignoreCase = true) }?.code
    }

    /** Uses up a matching, unexpired code; false when there is none. */
    fun consumeEmailCode(email: String, type: Int, code: String): Boolean {
        val hit = emailsSent.lastOrNull {
            it.email.equals(email.trim(), ignoreCase = true) && it.type == type && it.code == code.trim() &&
                !it.used && System.currentTimeMillis() < it.expiresAt
        } ?: return false
        hit.used = true
        return true
    }
}
