/*
 * Keeps speech rates on a fixed ladder, and label and iconRes both call normalize first, so they
 * only ever see one of the seven listed steps.
 */
package com.example.dymestyandroid.ui.components.common

import com.example.dymestyandroid.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 朗读语速档位：可选项、归一化、标签与图标。
 */
object TranslationSpeechRates {
    val OPTIONS: List<Double> = listOf(4.0, 3.5, 3.0, 2.5, 2.0, 1.5, 1.0)
    const val DEFAULT: Double = 2.0

    /** 找最近档位（容错浮点）；null 或非有限值返回默认档位。 */
    fun normalize(rate: Double?): Double {
        if (rate == null || !rate.isFinite()) return DEFAULT
        // minByOrNull keeps the first minimum, so ties go to the faster step: 2.25 is 0.25 from
        // both 2.5 and 2.0 and yields 2.5.
        return OPTIONS.minByOrNull { kotlin.math.abs(it - rate) } ?: DEFAULT
    }

    /** 形如 `"2.0X"`。 */
    fun label(rate: Double): String =
        String.format(Locale.US, "%.1fX", normalize(rate))

    /** 档位 → drawable。 */
    fun iconRes(rate: Double): Int = when ((normalize(rate) * 10).roundToInt()) {
        // Scaling by ten and rounding gives an exact integer key, so 2.5 matches 25 without
        // comparing doubles.
        40 -> R.drawable.icon_speed_4_0
        35 -> R.drawable.icon_speed_3_5
        30 -> R.drawable.icon_speed_3_0
        25 -> R.drawable.icon_speed_2_5
        20 -> R.drawable.icon_speed_2_0
        15 -> R.drawable.icon_speed_1_5
        else -> R.drawable.icon_speed_1_0
    }
}
