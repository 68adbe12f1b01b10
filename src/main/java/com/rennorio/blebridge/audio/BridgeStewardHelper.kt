/*
 * Forwards acquire and release requests for the BridgeRecording and LossAlertTts reasons to a
 * route steward class in the host app by reflection. Each call resolves the class, its nested
 * Reason enum and the enum constant anew. It then invokes the static acquire or release with that
 * constant, and any failure is only logged.
 */
package com.rennorio.blebridge.audio

import timber.log.Timber

/** 通过反射调用宿主进程的 [com.example.dymestyandroid.audio.SystemAudioRouteSteward] 的 acquire / release。 */
object BridgeStewardHelper {
    private const val STEWARD = "com.example.dymestyandroid.audio.SystemAudioRouteSteward"
    private const val TAG = "BridgeStewardHelper"

    /**
     * The $ forms the nested enum's binary name, which Class.forName needs in place of a dot.
     */
    private fun reasonClass(): Class<*> = Class.forName("$STEWARD\$Reason")

    /**
     * Enum.valueOf throws when no constant has this name; the calling method's catch then logs it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun reasonEnum(name: String): Any =
        java.lang.Enum.valueOf(reasonClass() as Class<out Enum<*>>, name)

    fun acquireBridgeRecording() {
        try {
            val c = Class.forName(STEWARD)
            c.getMethod("acquire", reasonClass()).invoke(null, reasonEnum("BridgeRecording"))
        } catch (e: Exception) {
            Timber.tag(TAG).w("acquire BridgeRecording failed: ${e.message}")
        }
    }

    fun releaseBridgeRecording() {
        try {
            val c = Class.forName(STEWARD)
            c.getMethod("release", reasonClass()).invoke(null, reasonEnum("BridgeRecording"))
        } catch (e: Exception) {
            Timber.tag(TAG).w("release BridgeRecording failed: ${e.message}")
        }
    }

    fun acquireLossAlertTts() {
        try {
            val c = Class.forName(STEWARD)
            c.getMethod("acquire", reasonClass()).invoke(null, reasonEnum("LossAlertTts"))
        } catch (e: Exception) {
            Timber.tag(TAG).w("acquire LossAlertTts failed: ${e.message}")
        }
    }

    fun releaseLossAlertTts() {
        try {
            val c = Class.forName(STEWARD)
            c.getMethod("release", reasonClass()).invoke(null, reasonEnum("LossAlertTts"))
        } catch (e: Exception) {
            Timber.tag(TAG).w("release LossAlertTts failed: ${e.message}")
        }
    }
}
