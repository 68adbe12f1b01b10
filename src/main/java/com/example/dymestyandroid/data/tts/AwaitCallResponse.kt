package com.example.dymestyandroid.data.tts

import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * Delegates to AutoTtsPcmClient's awaitResponse and returns its Response as is.
 */
private suspend fun CoroutineScope.awaitCallResponse(
  call: Call<ResponseBody>,
): Response<ResponseBody> = with(AutoTtsPcmClient) { call.awaitResponse() }
