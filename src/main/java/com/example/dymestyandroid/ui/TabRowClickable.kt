package com.example.dymestyandroid.ui

/** 可点击的 Tab：AI 翻译 / 内容 / 摘要 */
enum class TabRowClickable { AITranslation, Content, AISummary }
