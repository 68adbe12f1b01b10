/*
 * Writes messages at info level through Timber, under the fixed BIND_ALIGN or LOSS_ALIGN tags or a
 * tag the caller gives.
 */
package com.rennorio.blebridge.logging

import timber.log.Timber

/**
 * Cheap structured anchors for bind/loss alignment diagnostics.
 */
object AlignDiag {
  const val TAG_BIND = "BIND_ALIGN"
  const val TAG_LOSS = "LOSS_ALIGN"

  fun i(tag: String, msg: String) {
    // Tags are cut to 64 characters, and a blank tag becomes BleBridge.
    Timber.tag(tag.take(64).ifBlank { "BleBridge" }).i("%s", msg)
  }

  fun bind(msg: String) {
    i(TAG_BIND, msg)
  }

  fun loss(msg: String) {
    i(TAG_LOSS, msg)
  }
}
