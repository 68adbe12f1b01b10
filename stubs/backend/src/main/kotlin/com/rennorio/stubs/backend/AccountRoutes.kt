/*
 * Stands in for the app backend's account endpoints: e-mail codes, register, log in (e-mail and
 * OAuth), tokens, profile (getUserInfo, update-info), usage scenarios, login records, password
 * reset, log out and deactivation. Answers come from the users and sessions in BackendState.
 * Error codes: 2004 token expired (the dispatcher), 404 e-mail not registered, 1001 e-mail
 * already registered, 1002 wrong or expired e-mail code, 1003 wrong e-mail or password, 403 a uid
 * that is not the caller's.
 */
package com.rennorio.stubs.backend

import okhttp3.mockwebserver.MockResponse

internal fun accountRoutes(routes: Routes) {
    // SendEmailBody {target, type}: type 0 = register, 1 = reset password.
    routes.post("/api/verification/sendEmail", auth = false) { call ->
        val email = call.body.need("target").trim()
        val type = call.body.int("type") ?: 0
        val exists = call.state.userByEmail(email) != null
        when {
            type == 0 && exists -> Json.fail(1001, "Email already registered")
            type != 0 && !exists -> Json.fail(404, "Email not registered")
            else -> {
                val code = call.state.issueEmailCode(email, type)
                println("[backend] mail to $email: verification code ${code.code}")
                Json.ok(null)
            }
        }
    }

    // RegisterBody {email, code, password, deveice, version} -> User
    routes.post("/api/user/register", auth = false) { call ->
        val email = call.body.need("email").trim()
        val password = call.body.need("password")
        val state = call.state
        when {
            state.userByEmail(email) != null -> Json.fail(1001, "Email already registered")
            !state.consumeEmailCode(email, 0, call.body.str("code").orEmpty()) ->
                Json.fail(1002, "Invalid or expired verification code")
            else -> {
                val user = StubUser(state.nextId(), email, password, nickname = email.substringBefore('@'),
                    grantedRegistrationTrial7d = true)
                state.users[user.id] = user
                Json.ok(user.toUserJson())
            }
        }
    }

    // LoginBody {email, password, deveice, version} -> User, token in Set-Cookie
    routes.post("/api/user/login", auth = false) { call ->
        val user = call.state.userByEmail(call.body.need("email"))
        if (user == null || user.password != call.body.str("password")) {
            Json.fail(1003, "Incorrect email or password")
        } else {
            signIn(call, user, call.body.str("deveice").orEmpty(), call.body.str("version").orEmpty())
        }
    }

    // OAuthLoginBody {email, device, version, type}: the provider has vouched for the e-mail, so
    // an unknown e-mail gets a new account.
    routes.post("/api/user/oauth-login", auth = false) { call ->
        val email = call.body.need("email").trim()
        val state = call.state
        val user = state.userByEmail(email) ?: StubUser(state.nextId(), email, password = java.util.UUID.randomUUID().toString(),
            nickname = email.substringBefore('@'), grantedRegistrationTrial7d = true).also { state.users[it.id] = it }
        signIn(call, user, call.body.str("device").orEmpty(), call.body.str("version").orEmpty())
    }

    // ResetPwdBody {email, code, newPassword}
    routes.post("/api/user/reset-password", auth = false) { call ->
        val email = call.body.need("email")
        val user = call.state.userByEmail(email)
        when {
            user == null -> Json.fail(404, "Email not registered")
            !call.state.consumeEmailCode(email, 1, call.body.str("code").orEmpty()) ->
                Json.fail(1002, "Invalid or expired verification code")
            else -> {
                user.password = call.body.need("newPassword")
                Json.ok(null)
            }
        }
    }

    routes.get("/api/user/getUserInfo") { call -> Json.ok(call.user.toUserInfoJson()) }

    // UpdateUserInfoRequest {userId, nickname, gender?, birthday?, country?, occupation?} -> User
    routes.post("/api/user/update-info") { call ->
        val user = call.user
        val asked = call.body.long("userId") ?: call.body.long("uid") ?: call.body.long("id")
        if (asked != null && asked != user.id) return@post Json.fail(403, "Not your account")
        call.body.str("nickname")?.let { user.nickname = it }
        call.body.int("gender")?.let { user.gender = it }
        call.body.str("birthday")?.let { user.birthday = it }
        call.body.str("country")?.let { user.country = it }
        call.body.str("occupation")?.let { user.occupation = it }
        updateProfileCompleted(user)
        Json.ok(user.toUserJson())
    }

    // The user's personal configs, one JSON string per configModule (shown as personalConfigs).
    // UserPersonalConfigModuleReq {configModule} -> UserPersonalConfigResp, or null when none is saved
    routes.post("/api/user/personal-config/get") { call ->
        Json.ok(call.user.personalConfigs[call.body.need("configModule")]?.toJson())
    }

    // UserPersonalConfigSaveReq {configModule, configJson} -> UserPersonalConfigResp
    routes.post("/api/user/personal-config/save") { call ->
        val module = call.body.need("configModule")
        val json = call.body.need("configJson")
        val config = call.user.personalConfigs.getOrPut(module) { PersonalConfig(module, json) }
        config.configJson = json
        config.updateTime = Json.now()
        Json.ok(config.toJson())
    }

    // UserPersonalConfigModuleReq {configModule} -> UserPersonalConfigDeleteResp
    routes.post("/api/user/personal-config/delete") { call ->
        Json.ok(linkedMapOf("success" to (call.user.personalConfigs.remove(call.body.need("configModule")) != null)))
    }

    // UserUsageScenarioTypesReq {scenarioTypes} -> UserUsageScenarioListResp
    routes.get("/api/user/usage-scenarios") { call -> Json.ok(scenarios(call.user)) }
    routes.post("/api/user/usage-scenarios") { call ->
        val user = call.user
        for (type in call.body.ints("scenarioTypes").orEmpty()) {
            user.usageScenarios.getOrPut(type) { UsageScenario(call.state.nextId(), type) }
        }
        updateProfileCompleted(user)
        Json.ok(scenarios(user))
    }
    routes.put("/api/user/usage-scenarios") { call ->
        val user = call.user
        val types = call.body.ints("scenarioTypes").orEmpty().distinct()
        user.usageScenarios.keys.retainAll(types.toSet())
        for (type in types) {
            user.usageScenarios.getOrPut(type) { UsageScenario(call.state.nextId(), type) }.updateTime = Json.now()
        }
        updateProfileCompleted(user)
        Json.ok(scenarios(user))
    }

    // -> List<LoginRecord {id, uid, device, version, createTime}>, newest first
    routes.get("/api/user/login-records") { call ->
        val user = call.user
        val uid = call.query("uid")?.toLongOrNull()
        if (uid != null && uid != user.id) return@get Json.fail(403, "Not your account")
        Json.ok(call.state.loginRecords.filter { it.uid == user.id }.reversed().map {
            linkedMapOf("id" to it.id, "uid" to it.uid, "device" to it.device, "version" to it.version, "createTime" to it.createTime)
        })
    }

    // LoginOutReq {pushToken}: ends this token's session and drops the push registration.
    routes.post("/api/user/loginOut") { call ->
        call.state.sessions.remove(call.session!!.token)
        call.body.str("pushToken")?.let { call.state.pushRegistrations.remove(it) }
        Json.ok(null)
    }

    // deactivateBody {uid} -> Long (the uid removed)
    routes.post("/api/user/deactivate") { call ->
        val user = call.user
        val uid = call.body.long("uid")
        if (uid != null && uid != user.id) return@post Json.fail(403, "Not your account")
        val state = call.state
        state.users.remove(user.id)
        state.sessions.values.removeIf { it.uid == user.id }
        state.pushRegistrations.values.removeIf { (it["uid"] as? Number)?.toLong() == user.id }
        Json.ok(user.id)
    }
}

private fun signIn(call: Call, user: StubUser, device: String, version: String): MockResponse {
    val session = call.state.newSession(user, device, version)
    return Json.ok(user.toUserJson()).addHeader("Set-Cookie", "token=${session.token}; Path=/; HttpOnly")
}

private fun scenarios(user: StubUser): Map<String, Any?> = linkedMapOf(
    "scenarioTypes" to user.usageScenarios.keys.toList(),
    "items" to user.usageScenarios.values.map {
        linkedMapOf("id" to it.id, "scenarioType" to it.scenarioType, "createTime" to it.createTime, "updateTime" to it.updateTime)
    },
)

/** Complete when country, occupation and at least one usage scenario are set (as the app's gate). */
private fun updateProfileCompleted(user: StubUser) {
    if (!user.country.isNullOrBlank() && !user.occupation.isNullOrBlank() && user.usageScenarios.isNotEmpty()) {
        user.profileCompleted = 1
    }
}
