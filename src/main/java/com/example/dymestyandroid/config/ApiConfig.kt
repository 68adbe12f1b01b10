package com.example.dymestyandroid.config

object ApiConfig {
    /**
     * Getters re-evaluate on each read rather than storing a value.
     */
    val BASE_URL: String
        get() = "https://api.v2.app.example"

    val WS_URL: String
        get() = "wss://api.v2.app.example"

    val CHANNEL: String
        get() = "GOOGLE"
}
