package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.audio.PeakNormalizePlayback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** ピーク正規化を準備（スコープが非アクティブになるとキャンセル扱い） */
private fun CoroutineScope.preparePeakNormalization(
    sourcePath: String,
    ctx: Context,
): PeakNormalizePlayback.Result =
    PeakNormalizePlayback.prepare(
        sourcePath = sourcePath,
        cacheDir = ctx.cacheDir,
        isCancelled = { !isActive },
    )
