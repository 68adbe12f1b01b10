package com.example.dymestyandroid.api

// 返回的数据结构：一段提示词文字
data class TemplatePromptGenerateResp(
    val prompt: String = ""
)
