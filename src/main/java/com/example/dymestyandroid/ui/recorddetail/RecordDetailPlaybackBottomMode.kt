/*
 * Three states of the record detail page's bottom playback area.
 */
package com.example.dymestyandroid.ui.recorddetail

enum class RecordDetailPlaybackBottomMode {
    /** 播控可用 */
    Playback,
    /** 需要下载 */
    NeedDownload,
    /** 下载中 */
    Downloading,
}
