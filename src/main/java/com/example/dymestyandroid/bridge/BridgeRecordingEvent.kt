package com.example.dymestyandroid.bridge

import java.io.File

/**
 * ブリッジアプリの収録ファイルに関するイベント。
 *
 * @param sessionId  収録に対応付けられたセッションID。
 * @param file       収録ファイル。
 */
data class BridgeRecordingEvent(
    val sessionId: String,
    val file: File
)
