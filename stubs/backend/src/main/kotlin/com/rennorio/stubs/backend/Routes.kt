/*
 * Stands in for the app backend's routing: the table of (method, path) -> handler that the
 * MockWebServer dispatcher of [Backend] consults. Paths may hold {name} segments
 * (e.g. /api/messages/{id}/read), read back with Call.pathParam("id").
 */
package com.rennorio.stubs.backend

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

typealias Handler = (Call) -> MockResponse

class Routes {
    private class Route(val method: String, val segments: List<String>, val auth: Boolean, val handler: Handler)

    private val table = mutableListOf<Route>()

    /**
     * Registers a handler. With auth = true (the default) the request must carry a live token
     * (Cookie: token=...); otherwise the answer is code 2004 and the handler does not run.
     */
    fun on(method: String, path: String, auth: Boolean = true, handler: Handler) {
        table += Route(method.uppercase(), path.trim('/').split('/'), auth, handler)
    }

    fun get(path: String, auth: Boolean = true, handler: Handler) = on("GET", path, auth, handler)
    fun post(path: String, auth: Boolean = true, handler: Handler) = on("POST", path, auth, handler)
    fun put(path: String, auth: Boolean = true, handler: Handler) = on("PUT", path, auth, handler)
    fun delete(path: String, auth: Boolean = true, handler: Handler) = on("DELETE", path, auth, handler)

    internal fun dispatch(request: RecordedRequest, state: BackendState): MockResponse {
        val method = request.method?.uppercase() ?: "GET"
        val segments = (request.requestUrl?.encodedPath ?: request.path?.substringBefore('?') ?: "/")
            .trim('/').split('/')
        var pathMatched = false
        for (route in table) {
            val params = match(route.segments, segments) ?: continue
            pathMatched = true
            if (route.method != method) continue
            val call = Call(request, state, params)
            return try {
                synchronized(state) {
                    if (route.auth) {
                        val session = state.sessionFor(call.token)
                            ?: return@synchronized Json.fail(2004, "Token 已过期，请重新登录")
                        call.session = session
                    }
                    route.handler(call)
                }
            } catch (e: BadRequest) {
                Json.fail(400, e.message ?: "bad request")
            } catch (e: Exception) {
                System.err.println("[backend] ${request.method} ${request.path} failed: $e")
                e.printStackTrace()
                Json.fail(500, "internal error: ${e.message}")
            }
        }
        val status = if (pathMatched) 405 else 404
        System.err.println("[backend] no route for ${request.method} ${request.path} -> $status")
        return MockResponse().setResponseCode(status).setBody("""{"code":$status,"message":"no route"}""")
            .setHeader("Content-Type", "application/json")
    }

    private fun match(pattern: List<String>, actual: List<String>): Map<String, String>? {
        if (pattern.size != actual.size) return null
        val params = mutableMapOf<String, String>()
        for (i in pattern.indices) {
            val p = pattern[i]
            if (p.startsWith("{") && p.endsWith("}")) {
                params[p.substring(1, p.length - 1)] = java.net.URLDecoder.decode(actual[i], "UTF-8")
            } else if (p != actual[i]) {
                return null
            }
        }
        return params
    }
}
