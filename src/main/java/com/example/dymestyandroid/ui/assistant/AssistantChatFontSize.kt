package com.example.dymestyandroid.ui.assistant

object AssistantChatFontSize {
    private const val BASE_BODY_SP = 16f
    private const val BASE_H1_SP = 17f
    private const val BASE_H2_SP = 16f
    private const val BASE_H_OTHER_SP = 15f

    /**
     * Out-of-range levels are clamped. For example, -2 gives level 0 (14sp) and 9 gives level 4
     * (20sp).
     */
    fun clampLevel(level: Int): Int = level.coerceIn(0, 4)

    fun bodySp(level: Int): Float {
        return when (clampLevel(level)) {
            0 -> 14f
            1 -> 15f
            2 -> 16f
            3 -> 18f
            4 -> 20f
            else -> BASE_BODY_SP
        }
    }

    /**
     * At a 20sp body, h1 is 17 × 20/16 = 21.25sp.
     */
    fun headingSp(headingLevel: Int, bodySp: Float): Float {
        val base = when (headingLevel) {
            1 -> BASE_H1_SP
            2 -> BASE_H2_SP
            else -> BASE_H_OTHER_SP
        }
        // Preserve hierarchy vs default 16sp body (h1=17, h2=16, h3=15).
        return base * (bodySp / BASE_BODY_SP)
    }

    /**
     * For example, a 16sp body gets a 20sp line height.
     */
    fun bodyLineHeightSp(level: Int): Float = bodySp(level) * 1.25f

    /** Line heights of 24/23/22sp at the default 16sp body, scaled with the heading size. */
    fun headingLineHeightSp(headingLevel: Int, bodySp: Float): Float {
        val fontSp = headingSp(headingLevel, bodySp)
        return fontSp * when (headingLevel) {
            // These ratios are 24/17, 23/16 and 22/15. An h1 at a 16sp body is 17sp with a 24sp
            // line height.
            1 -> 1.4117647f
            2 -> 1.4375f
            else -> 1.4666667f
        }
    }

    /** System/name label: 3sp smaller than body, at least 12sp. */
    fun systemPromptSp(bodySp: Float): Float = (bodySp - 3f).coerceAtLeast(12f)
}
