/*
 * Keeps five lazy-list item lambdas as fields of one object, so each is built once and the same
 * instance comes back on every read. Three are identical componentGap spacers kept as separate
 * fields. They share no state and need no call order.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.AppDimens

/**
 * 목적: AI 교정 V2 리뷰 본문의 LazyColumn 섹션에서 사용하는 람다를 singleton으로 제공한다. 동작: `AiCorrectV2ReviewContent` 내 Spacer·설명 텍스트 등 컬럼 아이템 람다를 담는다.
 */
object ComposableSingletonsAiCorrectV2ReviewContentKt {
    internal val `lambda$-217034859`: @Composable() LazyItemScope.() -> kotlin.Unit = {
        Spacer(Modifier.height(AppDimens.componentGap))
    }

    internal val `lambda$148069649`: @Composable() LazyItemScope.() -> kotlin.Unit = {
        Spacer(Modifier.height(AppDimens.componentGap))
    }

    /**
     * Uses a fixed 8 dp gap instead of componentGap, then the applied-suffix string in OnSurface
     * at normal weight.
     */
    internal val `lambda$-743869487`: @Composable() LazyItemScope.() -> kotlin.Unit = {
        Spacer(Modifier.height(8.dp))
        Text(text = stringResource(R.string.record_detail_ai_correct_applied_suffix), color = OnSurface, fontWeight = FontWeight.Normal)
    }

    internal val `lambda$-871996499`: @Composable() LazyItemScope.() -> kotlin.Unit = {
        Spacer(Modifier.height(AppDimens.componentGap))
    }

    /**
     * Draws only the history body string, in HintGray at 14 sp, with no spacer of its own.
     */
    internal val `lambda$-965234690`: @Composable() LazyItemScope.() -> kotlin.Unit = {
        Text(text = stringResource(R.string.record_detail_ai_correct_history_body), color = HintGray, fontSize = 14.sp)
    }
}
