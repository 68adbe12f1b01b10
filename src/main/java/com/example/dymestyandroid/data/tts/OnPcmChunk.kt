/*
 * Hands each received PCM byte chunk, along with the stream's shared state and metadata, straight
 * to enqueuePcm.
 */
package com.example.dymestyandroid.data.tts

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okio.BufferedSource

private suspend fun onPcmChunk(
  bytes: ByteArray,
  scope: CoroutineScope,
  isFirstChunkRef: Ref.BooleanRef,
  attempt: Int,
  meta: AutoTtsPcmProtocol.PcmMeta,
  t0: Long,
  bytesRef: Ref.LongRef,
  source: BufferedSource,
  stream: AutoTtsPcmClient.PcmStream,
) {
  // The Ref holders are shared objects, so any change enqueuePcm makes to them carries over to
  // later chunks.
  enqueuePcm(scope, isFirstChunkRef, attempt, meta, t0, bytesRef, source, stream, bytes)
}
