package com.example.dymestyandroid.data.tts

import kotlinx.coroutines.awaitCancellation
import okhttp3.ResponseBody
import retrofit2.Call

/** Suspends until this coroutine is cancelled, then cancels the call. */
private suspend fun holdUntilCancelled(call: Call<ResponseBody>): Nothing {
  try {
    awaitCancellation()
  } catch (e: Throwable) {
    // awaitCancellation only exits by throwing, so this always runs; the rethrow keeps
    // cancellation propagating.
    call.cancel()
    throw e
  }
}
