/*
 * Request pairing the user's description with the output prompt's language; both required.
 */
package com.example.dymestyandroid.api

data class TemplatePromptGenerateReq(
    val userInput: String,   // 用户自然语言描述
    val language: String        // 输出提示词的语言
)
