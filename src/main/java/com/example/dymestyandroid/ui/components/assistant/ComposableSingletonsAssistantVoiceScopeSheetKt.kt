/*
 * Provides stateless composable pieces for the voice scope sheet: three section headers for a lazy
 * list, plus the cancel and done labels for a row of actions.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextSecondary

internal object `ComposableSingletons$AssistantVoiceScopeSheetKt` {
    /**
     * Each header is emitted as a lazy-list item, and all three go through SectionLabel so they
     * share one style.
     */
    internal val `lambda$_1169721727`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(stringResource(R.string.assistant_voice_scope_recordings))
    }

    internal val `lambda$1863320696`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            stringResource(R.string.assistant_voice_scope_translations)
        )
    }

    internal val `lambda$1696368569`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(stringResource(R.string.assistant_voice_scope_folders))
    }

    /**
     * Cancel uses the muted TextSecondary colour while done uses PrimaryBlue, which marks done as
     * the main action.
     */
    internal val `lambda$_691858996`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.common_cancel),
            color = TextSecondary,
        )
    }

    /**
     * FontWeight.Normal is set explicitly, so the done label never takes a heavier weight from the
     * enclosing text style.
     */
    internal val `lambda$_1252570109`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.common_done),
            color = PrimaryBlue,
            fontWeight = FontWeight.Normal,
        )
    }
}
