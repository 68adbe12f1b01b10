package com.example.dymestyandroid.network.audio

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 4 of 9 of the AudioUplinkClient class. It holds the codec
// switching logic: public setCodec and the private switchCodec that drives the
// format handshake, opus padding and boundary confirmation.
// Members used here but declared in other parts of the class:
//   private suspend fun completePendingSwitch()
//   private fun computeMergedQueuedMs(appQueuedMs: Double): Double
//   private suspend fun awaitFormatGate(forceImmediate: Boolean)
//   private suspend fun emitOpusPadding()
//   private suspend fun awaitControl(s: String, s1: String, l: Long = ..., function: () -> Unit): AudioUplinkMessages.AudioStatus
//   private fun sendText(json: String): Boolean
//   private fun nextMessageId(prefix: String): String
//   class Options
//   private class PendingSwitch
class AudioUplinkClient(
    private val options: Options
  ) {
    private val mutex = Mutex()

    private val codecSwitchMutex = Mutex()

    private val disposed = AtomicBoolean(false)

    private val finished = AtomicBoolean(false)

    private val detached = AtomicBoolean(false)

    private val formatPending = AtomicBoolean(false)

    private val earlyHoldDrain = AtomicBoolean(false)

    private val lastCongested = AtomicBoolean(false)

    private val policy = AudioUplinkNetworkPolicy()

    private var codec: AudioUplinkCodec = options.codec

    private var codecEpoch = 0

    @Volatile
    private var inputThroughSample = 0L

    @Volatile
    private var sequence = 0L

    @Volatile
    private var pendingSwitch: PendingSwitch? = null

    private var interruptedCodecTarget: AudioUplinkCodec? = null

    private var shortTailSeen = false

    suspend fun setCodec(target: AudioUplinkCodec) {
      codecSwitchMutex.withLock {
        formatPending.set(true)
        try {
          switchCodec(target)
        } catch (e: Exception) {
          // Recovery is reported only when tracking is on, the client is still attached, no switch
          // is pending and a short tail was seen.
          if (shortTailSeen && options.trackUnackedFrames && !detached.get() && pendingSwitch == null) {
            options.onError?.invoke(IllegalStateException("audio_format_recovery_required", e))
          }
          throw e
        } finally {
          if (pendingSwitch == null && !shortTailSeen) interruptedCodecTarget = null
          // The flag stays set only when unacked frames are tracked and a switch is still pending
          // or a short tail was seen. In every other case it is cleared.
          formatPending.set(options.trackUnackedFrames && (pendingSwitch != null || shortTailSeen))
          earlyHoldDrain.set(false)
        }
      }
    }

    private suspend fun switchCodec(target: AudioUplinkCodec) {
      if (disposed.get() || finished.get() || detached.get()) return
      if (target == codec) return
      if (target == AudioUplinkCodec.OPUS && options.createOpusEncoder == null) {
        throw IllegalStateException("createOpusEncoder required for Opus")
      }
      if (pendingSwitch != null) throw IllegalStateException("audio_format_recovery_required")
      // Set before any wait so an interrupted switch still records its target. The finally block
      // in setCodec clears it.
      interruptedCodecTarget = target
      earlyHoldDrain.set(true)
      // The format gate is skipped when the last check was congested or at least 2000 ms of audio
      // is queued.
      val forceImmediate = lastCongested.get() ||
        computeMergedQueuedMs(0.0) >= 2000.0
      awaitFormatGate(forceImmediate)

      if (options.trackUnackedFrames) {
        val confirmed = mutex.withLock {
          if (codec == AudioUplinkCodec.OPUS) emitOpusPadding()
          // Taken under the mutex after the Opus padding, so the pair is the last sequence number
          // sent (sequence - 1) and the sample count covered by it.
          sequence - 1 to inputThroughSample
        }
        val ackId = nextMessageId("format-ack")
        val status = awaitControl(ackId, "ack") {
          val ok = sendText(
            AudioUplinkMessages.buildAck(ackId, options.businessAction, options.streamIndex),
          )
          if (!ok) throw IllegalStateException("format_ack_send_rejected")
        }
        // The switch goes ahead only if the server reports the last sent sequence and says every
        // sample sent so far has been received, decoded and dispatched. Any mismatch aborts before
        // a format message is built.
        if (status.receivedSequence != confirmed.first ||
          status.inputThroughSample != confirmed.second ||
          status.decodedThroughSample != confirmed.second ||
          status.dispatchedThroughSample != confirmed.second
        ) {
          throw IllegalStateException("audio_boundary_not_confirmed")
        }
      }

      val ps = mutex.withLock {
        // The state may have changed while waiting; nothing left to switch then.
        if (disposed.get() || finished.get() || detached.get() || target == codec) return@withLock null
        if (codec == AudioUplinkCodec.OPUS) {
          emitOpusPadding()
        }
        val through = inputThroughSample
        // Only proposed here; codecEpoch itself is not changed in this method.
        val epoch = codecEpoch + 1
        val encoder = if (target == AudioUplinkCodec.OPUS) options.createOpusEncoder!!.create() else null
        val pre = encoder?.preSkipSamples ?: 0
        val fmtId = nextMessageId("fmt")
        val fmtJson = AudioUplinkMessages.buildFormat(fmtId, options.businessAction, options.streamIndex, target, epoch, through, through, pre)
        PendingSwitch(fmtId, fmtJson, encoder, epoch, through, pre, target)
      }

      if (ps == null) {
        if (codec == AudioUplinkCodec.PCM && !policy.earlyHold()) {
          earlyHoldDrain.set(false)
        }
        return
      }

      pendingSwitch = ps
      try {
        completePendingSwitch()
      } catch (e: Exception) {
        // Without tracking, a failed switch is thrown away: its encoder is closed and both switch
        // fields are cleared. With tracking, pendingSwitch is kept.
        if (!options.trackUnackedFrames) {
          ps.newEncoder?.close()
          pendingSwitch = null
          interruptedCodecTarget = null
        }
        if (options.trackUnackedFrames && !detached.get()) {
          options.onError?.invoke(IllegalStateException("audio_format_recovery_required", e))
        }
        throw e
      }
    }
}
