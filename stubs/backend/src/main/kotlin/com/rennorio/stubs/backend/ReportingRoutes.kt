/*
 * Stands in for the app backend's reporting endpoints: analytics events (/api/event/log), device
 * status logs (/api/device/status/log) and push-token registration (/api/push/register). The
 * bodies are kept in BackendState (events, deviceStatusLogs, pushRegistrations).
 */
package com.rennorio.stubs.backend

import com.google.gson.reflect.TypeToken

private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

private fun Call.bodyMap(): Map<String, Any?> = Json.gson.fromJson(bodyText.ifBlank { "{}" }, mapType)

internal fun reportingRoutes(routes: Routes) {
    // AppEventLogRequest: events come before sign-in too (uid may be null), so no token is needed.
    routes.post("/api/event/log", auth = false) { call ->
        val event = call.bodyMap()
        if (event["action"] == null && event["module"] == null) return@post Json.fail(400, "missing module/action")
        call.state.events += event
        Json.ok(null)
    }

    // UpdateLogReq -> String
    routes.post("/api/device/status/log", auth = false) { call ->
        call.state.deviceStatusLogs += call.bodyMap()
        Json.ok("ok")
    }

    // PushRegisterReq {uid, platform, token, appVersion, osVersion, deviceModel} -> bare status
    // (the app reads only isSuccessful): 401 without a live session, 403 for another uid.
    routes.post("/api/push/register", auth = false) { call ->
        val session = call.state.sessionFor(call.token) ?: return@post Json.status(401)
        val req = call.bodyMap()
        val uid = (req["uid"] as? Number)?.toLong()
        val token = req["token"] as? String
        when {
            uid != session.uid -> Json.status(403)
            token.isNullOrBlank() -> Json.status(400)
            else -> {
                call.state.pushRegistrations[token] = req
                Json.status(200)
            }
        }
    }
}
