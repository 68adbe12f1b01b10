/*
 * Holds thin wrappers around platform calls from newer Android levels. One sets
 * Configuration.fontWeightAdjustment; the others call the three-argument startForeground, which
 * takes a foreground service type, on each of four service classes.
 */
package com.rennorio.blebridge.ble

import android.app.Notification
import android.content.res.Configuration

import com.rennorio.blebridge.rec.RecordingService
import com.example.dymestyandroid.service.TranslationSessionService
import com.example.dymestyandroid.service.VoiceSessionService

internal object BleMonitorApiHelper {
    fun setFontWeightAdjustment(configuration: Configuration, fontWeightAdjustment: Int) {
        configuration.fontWeightAdjustment = fontWeightAdjustment
    }

    /**
     * Lint's NewApi warning is silenced and no API-level check is made here, so any version guard
     * has to happen before the call.
     */
    @Suppress("NewApi")
    fun startRecorderForeground(service: RecordingService, id: Int, notification: Notification, foregroundServiceType: Int) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    @Suppress("NewApi")
    fun startRecorderForeground(service: com.example.dymestyandroid.recorder.RecordingService, id: Int, notification: Notification, foregroundServiceType: Int) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    @Suppress("NewApi")
    fun startTranslationForeground(service: TranslationSessionService, id: Int, notification: Notification, foregroundServiceType: Int) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    @Suppress("NewApi")
    fun startVoiceForeground(service: VoiceSessionService, id: Int, notification: Notification, foregroundServiceType: Int) {
        service.startForeground(id, notification, foregroundServiceType)
    }
}
