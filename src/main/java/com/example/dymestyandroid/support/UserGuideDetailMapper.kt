/*
 * Converts a user-guide detail DTO into a UI model from one of two input shapes: a list of steps
 * whose media are tagged by role, or a list of pages built from typed, slotted blocks. toUi takes
 * the step path when steps exist and otherwise the page path. Both paths sort by sortOrder,
 * resolve a presentation mode, and then fill article blocks, step entries or both. Page blocks are
 * sorted into titles, bodies, media and actions by type, slot and source, and action payloads go
 * through parseActionJump. The object holds no state.
 */
package com.example.dymestyandroid.support

object UserGuideDetailMapper {
    fun toUi(dto: UserGuideDetailDto): UserGuideDetailUi {
        val steps = dto.steps
        // An empty step list counts as absent, so a DTO with steps = [] falls through to its
        // pages.
        if (!steps.isNullOrEmpty()) {
            return fromSteps(dto, steps)
        }
        return fromPages(dto, dto.pages.orEmpty())
    }

    private fun fromSteps(dto: UserGuideDetailDto, steps: List<UserGuideStepDto>): UserGuideDetailUi {
        val ordered = steps.sortedBy { it.sortOrder }
        val uiSteps = ordered.map { step ->
            val media = step.media.orEmpty().sortedBy { it.sortOrder }
            UserGuideStepUi(
                sortOrder = step.sortOrder,
                title = step.title.orEmpty().trim(),
                body = step.body.orEmpty().trim(),
                appMedia = media.firstOrNull { it.role.equals("APP", ignoreCase = true) }?.toUi(),
                glassesMedia = media.firstOrNull { it.role.equals("GLASSES", ignoreCase = true) }?.toUi(),
            )
        }
        // Here presentation is read before displayMode, the reverse of the page path, and media
        // detection uses each built step's hasMedia.
        val presentation = resolvePresentation(
            raw = dto.presentation ?: dto.displayMode,
            stepsHaveMedia = uiSteps.any { it.hasMedia },
        )
        var articleBlocks = emptyList<UserGuideArticleBlock>()
        if (presentation == UserGuidePresentation.ARTICLE) {
            // Each step flattens in order to title, body, app media and glasses media, skipping
            // blank text; uiSteps are still returned alongside these blocks.
            articleBlocks = uiSteps.flatMap { step ->
                buildList {
                    if (step.title.isNotBlank()) add(UserGuideArticleBlock.Title(step.title))
                    if (step.body.isNotBlank()) add(UserGuideArticleBlock.Body(step.body))
                    step.appMedia?.let { add(UserGuideArticleBlock.Media(it)) }
                    step.glassesMedia?.let { add(UserGuideArticleBlock.Media(it)) }
                }
            }
        }
        return UserGuideDetailUi(
            id = dto.id,
            categoryId = dto.categoryId,
            title = dto.title.orEmpty(),
            presentation = presentation,
            articleBlocks = articleBlocks,
            steps = uiSteps,
        )
    }

    private fun fromPages(dto: UserGuideDetailDto, pages: List<UserGuidePageDto>): UserGuideDetailUi {
        val ordered = pages.sortedBy { it.sortOrder }
        // A media block with a blank url fails isMediaBlock, so it never pushes a mode-less guide
        // into STEPS.
        val presentation = resolvePresentation(
            raw = dto.displayMode ?: dto.presentation,
            stepsHaveMedia = ordered.any { page -> page.blocks.orEmpty().any { it.isMediaBlock() } },
        )
        if (presentation == UserGuidePresentation.ARTICLE) {
            return UserGuideDetailUi(
                id = dto.id,
                categoryId = dto.categoryId,
                title = dto.title.orEmpty(),
                presentation = UserGuidePresentation.ARTICLE,
                articleBlocks = ordered.flatMap(::pageToArticleBlocks),
                steps = emptyList(),
            )
        }
        return UserGuideDetailUi(
            id = dto.id,
            categoryId = dto.categoryId,
            title = dto.title.orEmpty(),
            presentation = UserGuidePresentation.STEPS,
            articleBlocks = emptyList(),
            steps = ordered.map(::pageToStep),
        )
    }

    private fun pageToArticleBlocks(page: UserGuidePageDto): List<UserGuideArticleBlock> {
        // An ICON_TEXT_ROW page collapses into at most one block, and its blocks skip the flow
        // rules below.
        if (page.layoutType.orEmpty().uppercase() == "ICON_TEXT_ROW") {
            return listOfNotNull(iconTextRowBlock(page.blocks.orEmpty()))
        }
        return page.blocks.orEmpty()
            .sortedBy { it.sortOrder }
            .mapNotNull(::flowBlockToArticle)
    }

    private fun iconTextRowBlock(blocks: List<UserGuideBlockDto>): UserGuideArticleBlock? {
        val ordered = blocks.sortedBy { it.sortOrder }
        // The body is the first block in slot BODY of any type, or any TEXT block outside the
        // TITLE slot; null content gives an empty body.
        val icon = ordered.firstOrNull { it.slot.equals("PRIMARY", ignoreCase = true) && it.isMediaBlock() }?.toMediaUi()
        val body = ordered.firstOrNull { it.slot.equals("BODY", ignoreCase = true) || (it.blockType.equals("TEXT", ignoreCase = true) && !it.slot.equals("TITLE", ignoreCase = true)) }
            ?.content
            ?.trim()
            .orEmpty()
        // With an icon and body "Tap here" this gives IconTextRow, with an icon only Media, with
        // body only Body; null is dropped by listOfNotNull.
        return when {
            icon != null && body.isNotBlank() -> UserGuideArticleBlock.IconTextRow(icon, body)
            icon != null -> UserGuideArticleBlock.Media(icon)
            body.isNotBlank() -> UserGuideArticleBlock.Body(body)
            else -> null
        }
    }

    private fun flowBlockToArticle(block: UserGuideBlockDto): UserGuideArticleBlock? {
        val slot = block.slot?.uppercase().orEmpty()
        val type = block.blockType.orEmpty()
        // The action check comes before the text check, so a TEXT block in the ACTION slot becomes
        // an action or, if its url does not parse, nothing. The label is the block's trimmed
        // content.
        if (slot == "ACTION" || type.equals("BUTTON", ignoreCase = true)) {
            val action = parseActionJump(block.url) ?: return null
            return UserGuideArticleBlock.Action(action.copy(label = block.content?.trim().orEmpty()))
        }
        if (type.equals("TEXT", ignoreCase = true)) {
            val text = block.content?.trim().orEmpty()
            if (text.isEmpty()) return null
            return when (slot) {
                "TITLE" -> UserGuideArticleBlock.Title(text)
                else -> UserGuideArticleBlock.Body(text)
            }
        }
        // Media in other slots, such as BODY, are dropped in the article flow.
        if (block.isMediaBlock() && (slot == "PRIMARY" || slot.isEmpty() || slot == "SECONDARY")) {
            return block.toMediaUi()?.let { UserGuideArticleBlock.Media(it) }
        }
        return null
    }

    private fun pageToStep(page: UserGuidePageDto): UserGuideStepUi {
        val blocks = page.blocks.orEmpty().sortedBy { it.sortOrder }
        // The title is the first TEXT block in slot TITLE.
        val title = blocks.firstOrNull { it.blockType.equals("TEXT", ignoreCase = true) && it.slot.equals("TITLE", ignoreCase = true) }
            ?.content
            ?.trim()
            .orEmpty()
        // The other texts are joined with blank lines, so "A", " " and "B" give "A\n\nB".
        val body = blocks
            .filter { it.blockType.equals("TEXT", ignoreCase = true) && !it.slot.equals("TITLE", ignoreCase = true) && !it.slot.equals("ACTION", ignoreCase = true) }
            .mapNotNull { it.content?.trim()?.takeIf { text -> text.isNotEmpty() } }
            .joinToString("\n\n")
        // Prefer an explicit app/primary media block, otherwise any media block that is not secondary
        // or glasses-sourced.
        val appMedia = blocks.firstOrNull { it.isMediaBlock() && (it.slot.equals("PRIMARY", ignoreCase = true) || it.source.equals("APP", ignoreCase = true)) }?.toMediaUi()
            ?: blocks.firstOrNull { it.isMediaBlock() && !it.slot.equals("SECONDARY", ignoreCase = true) && !it.source.equals("GLASSES", ignoreCase = true) }?.toMediaUi()
        // The app and glasses lookups are independent, so one block with slot PRIMARY and source
        // GLASSES fills both.
        val glassesMedia = blocks.firstOrNull { it.isMediaBlock() && (it.slot.equals("SECONDARY", ignoreCase = true) || it.source.equals("GLASSES", ignoreCase = true)) }?.toMediaUi()
        // Every ACTION-slot or BUTTON block whose url parses yields an action, in block order.
        val actions = blocks.mapNotNull { block ->
            if (block.slot.equals("ACTION", ignoreCase = true) || block.blockType.equals("BUTTON", ignoreCase = true)) {
                parseActionJump(block.url)?.copy(label = block.content?.trim().orEmpty())
            } else {
                null
            }
        }
        return UserGuideStepUi(
            sortOrder = page.sortOrder,
            title = title,
            body = body,
            appMedia = appMedia,
            glassesMedia = glassesMedia,
            actions = actions,
        )
    }

    // Extracts "url" and "type" string fields from the raw action payload; falls back to the raw text as the URL on failure.
    fun parseActionJump(raw: String?): UserGuideActionUi? {
        val json = raw?.trim().orEmpty()
        // Blank payloads and payloads longer than 1024 characters give null before any regex runs.
        if (json.isEmpty() || json.length > MAX_ACTION_JSON_LENGTH) return null
        return runCatching {
            val url = Regex("\"url\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
                .find(json)
                ?.groupValues
                ?.getOrNull(1)
                ?.replace("\\\"", "\"")
                ?.replace("\\\\", "\\")
                ?.trim()
                .orEmpty()
            val type = Regex("\"type\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
                .find(json)
                ?.groupValues
                ?.getOrNull(1)
                ?.replace("\\\"", "\"")
                ?.replace("\\\\", "\\")
                ?.trim()
                .orEmpty()
            // Both url and type must be non-empty. jumpRaw keeps the whole raw payload, not just
            // the extracted url.
            if (url.isEmpty() || type.isEmpty() || isBlockedScheme(url)) null else UserGuideActionUi(label = "", jumpRaw = json, url = url, type = type)
        }.getOrElse {
            // This fallback runs only if the block throws; text with no url or type match returns
            // null from the block instead.
            if (isBlockedScheme(json)) null else UserGuideActionUi(label = "", jumpRaw = json, url = json, type = "")
        }
    }

    private fun isBlockedScheme(url: String): Boolean {
        // The scheme is the text before the first colon, lowercased, so "JavaScript:x" is blocked,
        // while a string without a colon gives an empty scheme and passes.
        val scheme = url.substringBefore(':', "").lowercase()
        return scheme == "javascript" || scheme == "data" || scheme == "vbscript"
    }

    private fun UserGuideMediaDto.toUi(): UserGuideMediaUi? {
        val resourceUrl = url?.trim().orEmpty()
        if (resourceUrl.isEmpty()) return null
        // A blank blockType defaults to IMAGE.
        return UserGuideMediaUi(blockType = blockType.orEmpty().ifBlank { "IMAGE" }, url = resourceUrl)
    }

    private fun UserGuideBlockDto.isMediaBlock(): Boolean {
        val type = blockType.orEmpty()
        // Only IMAGE, VIDEO and GIF blocks with a non-blank url count as media.
        return (type.equals("IMAGE", ignoreCase = true) ||
            type.equals("VIDEO", ignoreCase = true) ||
            type.equals("GIF", ignoreCase = true)) && !url.isNullOrBlank()
    }

    private fun UserGuideBlockDto.toMediaUi(): UserGuideMediaUi? {
        val resourceUrl = url?.trim().orEmpty()
        if (resourceUrl.isEmpty()) return null
        return UserGuideMediaUi(blockType = blockType.orEmpty().ifBlank { "IMAGE" }, url = resourceUrl)
    }

    // Explicit modes win; otherwise guides with media are shown as steps and plain text as an article.
    private fun resolvePresentation(raw: String?, stepsHaveMedia: Boolean): UserGuidePresentation {
        // " cards " normalizes to CARDS and maps to STEPS, while null or an unknown value falls
        // through to the media check.
        val normalized = raw?.trim()?.uppercase().orEmpty()
        return when (normalized) {
            "ARTICLE" -> UserGuidePresentation.ARTICLE
            "STEPS", "CARDS" -> UserGuidePresentation.STEPS
            else -> if (stepsHaveMedia) UserGuidePresentation.STEPS else UserGuidePresentation.ARTICLE
        }
    }

    /**
     * The limit is checked against the trimmed payload.
     */
    private const val MAX_ACTION_JSON_LENGTH = 1024
}
