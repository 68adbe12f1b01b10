/*
 * Holds one guide's detail content and derives the media URLs it refers to, either every URL or a
 * short list to load first, chosen by presentation.
 */
package com.example.dymestyandroid.support

data class UserGuideDetailUi(
    val id: Long,
    val categoryId: Long,
    val title: String,
    val presentation: UserGuidePresentation,
    val articleBlocks: List<UserGuideArticleBlock>,
    val steps: List<UserGuideStepUi>,
) {
    fun allMediaUrls(): List<String> {
        // A linked set drops repeated URLs but keeps first-seen order, so article URLs come before
        // step URLs.
        val urls = linkedSetOf<String>()
        articleBlocks.forEach { block ->
            when (block) {
                is UserGuideArticleBlock.Media -> urls.add(block.media.url)
                is UserGuideArticleBlock.IconTextRow -> urls.add(block.icon.url)
                else -> Unit
            }
        }
        steps.forEach { step ->
            step.appMedia?.url?.let { urls.add(it) }
            step.glassesMedia?.url?.let { urls.add(it) }
        }
        return urls.toList()
    }

    fun priorityMediaUrls(articleLimit: Int = 4): List<String> {
        val urls = linkedSetOf<String>()
        // ARTICLE keeps the first articleLimit media or icon URLs, for example 4 of 6 blocks; the
        // limit applies before repeats are removed, so repeats can give fewer. STEPS uses only the
        // first step's two URLs.
        when (presentation) {
            UserGuidePresentation.ARTICLE -> {
                val media = articleBlocks.mapNotNull { block ->
                    when (block) {
                        is UserGuideArticleBlock.Media -> block.media.url
                        is UserGuideArticleBlock.IconTextRow -> block.icon.url
                        else -> null
                    }
                }
                media.take(articleLimit).forEach(urls::add)
            }
            UserGuidePresentation.STEPS -> {
                val firstStep = steps.firstOrNull()
                firstStep?.appMedia?.url?.let(urls::add)
                firstStep?.glassesMedia?.url?.let(urls::add)
            }
        }
        return urls.toList()
    }
}
