/*
 * Guide article content is a closed set of block kinds, so a `when` over them can cover every case
 * without an else branch.
 */
package com.example.dymestyandroid.support

/** 展示块：标题 / 正文 / 媒体 / 图标+文本 / 动作 */
sealed class UserGuideArticleBlock {
    data class Title(val text: String) : UserGuideArticleBlock()
    data class Body(val text: String) : UserGuideArticleBlock()
    data class Media(val media: UserGuideMediaUi) : UserGuideArticleBlock()
    /**
     * Pairs one icon media item with its text.
     */
    data class IconTextRow(val icon: UserGuideMediaUi, val text: String) : UserGuideArticleBlock()
    data class Action(val action: UserGuideActionUi) : UserGuideArticleBlock()
}
