/*
 * Process-wide flag that marks a translation mic-guard handoff as in progress; begin and complete
 * only act when the flag is not already in the target state, so repeated calls neither toggle nor
 * log again.
 */
package com.example.dymestyandroid.assistant

import timber.log.Timber

/**
 * 翻译麦克风守护交接的进行中标记（进程内全局）。
 */
object TranslationMicGuardHandoffGate {
    @Volatile
    var inProgress: Boolean = false
        private set

    fun begin() {
        if (inProgress) return
        inProgress = true
        Timber.tag("TranslationMicHandoff").i("gate begin")
    }

    fun complete(reason: String = "done") {
        if (!inProgress) return
        inProgress = false
        Timber.tag("TranslationMicHandoff").i("gate complete reason=$reason")
    }
}
