/*
 * Holds five composable lambdas as fields of one singleton object, so each is created once and
 * reused. Three run in LazyItemScope and pass section heading strings to SectionLabel; two run in
 * RowScope and supply cancel and done text.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textSecondary

// Compose singleton lambdas for AssistantVoiceScopeSheet.
internal object `ComposableSingletons$AssistantVoiceScopeSheetKt` {
    /**
     * These three differ only in the string resource handed to SectionLabel: recordings,
     * translations, then folders.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(stringResource(R.string.assistant_voice_scope_recordings))
    }
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(stringResource(R.string.assistant_voice_scope_translations))
    }
    internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(stringResource(R.string.assistant_voice_scope_folders))
    }
    /**
     * Cancel is drawn in textSecondary at default weight, while done below uses primaryBlue and
     * SemiBold, so the two labels differ in emphasis.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = textSecondary,
        )
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_done),
            color = primaryBlue,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
