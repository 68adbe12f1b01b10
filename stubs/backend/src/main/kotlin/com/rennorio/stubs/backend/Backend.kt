/*
 * Stands in for the app's own backend (the REST server under ApiConfig.BASE_URL that
 * com.example.dymestyandroid.api.Service calls). An okhttp MockWebServer whose Dispatcher looks
 * each request up in a route table and answers from the state kept in [BackendState] while it runs.
 * Used in-process by the tests (Backend().start(); backend.url; backend.shutdown()) and on its own
 * through BackendMain.kt.
 */
package com.rennorio.stubs.backend

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Every area of the server, one function each (in its own file), registering its routes.
 * To add an area: write `internal fun fooRoutes(routes: Routes) { ... }` in FooRoutes.kt and add
 * `::fooRoutes` here.
 */
internal val AREAS: List<(Routes) -> Unit> = listOf(
    ::accountRoutes,
    ::reportingRoutes,
    ::voiceRoutes,
    ::feedbackRoutes,
    ::messageRoutes,
    ::supportRoutes,
    ::bleRoutes,
    ::chatRoutes,
    ::aiHistoryRoutes,
    ::ttsRoutes,
    ::recordingRoutes,
    ::detailRoutes,
    ::translationRoutes,
    ::translationFolderRoutes,
    ::deviceRoutes,
    ::scheduleRoutes,
    ::calendarRoutes,
    ::billingRoutes,
)

class Backend(val state: BackendState = BackendState()) {
    private val server = MockWebServer()
    private val routes = Routes().also { table -> AREAS.forEach { it(table) } }

    /** Every request answered so far, newest last (for the tests). */
    val requests: MutableList<RecordedRequest> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes.dispatch(request, state)
            }
        }
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    fun start(port: Int = 0): Backend {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** The base address without a trailing slash, e.g. http://127.0.0.1:8080 */
    val url: String get() = "http://127.0.0.1:${server.port}"

    val port: Int get() = server.port

    fun shutdown() {
        server.shutdown()
    }
}
