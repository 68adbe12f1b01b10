/*
 * Wraps a client as a Throwable callback that passes every error to handleAudioError.
 */
package com.example.dymestyandroid.network.audio.session

private class UplinkErrorHandler(private val receiver: ResumableTranslationClient) :
    (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        receiver.handleAudioError(throwable)
    }
}
