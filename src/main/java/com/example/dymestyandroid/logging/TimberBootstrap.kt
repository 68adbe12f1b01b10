/*
 * Initializes ClientDailyLog with the application context, then plants ReleaseLogcatTree and
 * ClientDailyLogTree; the planted flag makes repeat calls return early.
 */
package com.example.dymestyandroid.logging

import android.content.Context

import timber.log.Timber

/**
 * Plant Timber trees in the main process only.
 */
object TimberBootstrap {

    @Volatile private var planted = false

    fun plantMainProcess(context: Context) {
        if (planted) return
        planted = true

        ClientDailyLog.init(context.applicationContext)

        Timber.plant(ReleaseLogcatTree())
        Timber.plant(ClientDailyLogTree())
    }
}
