package com.example.dymestyandroid.api

/** 模板项：id 用于标识，title=卡片标题，subtitle=副文描述，prompt=提炼指令 */
data class Template(
    val id: Int,
    val title: String,
    val subtitle: String = "",
    val prompt: String,
    val tags: String
)
