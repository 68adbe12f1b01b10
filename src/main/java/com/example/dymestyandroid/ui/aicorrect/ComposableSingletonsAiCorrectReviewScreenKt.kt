/*
 * Keeps one lazy-list item lambda in an object, so every read returns the same instance; it draws
 * only a vertical spacer.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.dymestyandroid.ui.theme.AppDimens

/**
 * 목적: AI 교정 리뷰 화면의 LazyColumn 아이템 람다를 싱글턴으로 제공한다. 동작: 컴포넌트 간격 높이의 구분 스페이서를 둔다.
 */
object ComposableSingletonsAiCorrectReviewScreenKt {
    /**
     * The height comes from AppDimens.componentGap, so changing that theme value resizes this gap.
     */
    internal val `lambda$401485612`: @Composable() LazyItemScope.() -> kotlin.Unit = {
        Spacer(Modifier.height(AppDimens.componentGap))
    }
}
