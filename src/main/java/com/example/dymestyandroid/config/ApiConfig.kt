package com.example.dymestyandroid.config

object ApiConfig {
    /**
     * The server address, the one setting every host of the app's own server derives from; the
     * start and the tests point it at the backend replacement (e.g. http://127.0.0.1:8080).
     */
    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL

    /** The code's own server address, the default of [baseUrl]. */
    const val DEFAULT_BASE_URL = "https://api.v2.app.example"

    /**
     * Getters re-evaluate on each read rather than storing a value.
     */
    val BASE_URL: String
        get() = baseUrl

    val WS_URL: String
        get() = baseUrl.replaceFirst("http", "ws")

    val CHANNEL: String
        get() = "GOOGLE"
}
