/*
 * Holds the player of the translation history page: the player card hands over the ExoPlayer it
 * builds, and the page stops and releases it when it leaves.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.media3.common.Player

class PlayerManager private constructor() {
    private var player: Player? = null

    /** Makes [p] the player that [stopPlay] ends. */
    fun attach(p: Player) {
        player = p
    }

    /** Stops and releases the attached player, if any. */
    fun stopPlay() {
        val p = player ?: return
        player = null
        runCatching { p.stop() }
        runCatching { p.release() }
    }

    companion object {
        @Volatile
        private var instance: PlayerManager? = null

        fun getInstance(context: Context): PlayerManager =
            instance ?: synchronized(this) { instance ?: PlayerManager().also { instance = it } }
    }
}
