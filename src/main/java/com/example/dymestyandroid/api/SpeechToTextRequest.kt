/*
 * Speech-to-text request in which only recordTime is optional and defaults to null.
 */
package com.example.dymestyandroid.api

data class SpeechToTextRequest(
    val fileUrl: String,//文件存储地址
    val uid: String,//上传用户id
    val recordTime: Int? = null
)
