/*
 * Supplies one shared close icon for a banner, sized 18 dp and tinted with the theme's
 * primaryBlue.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.primaryBlue

object ComposableSingletonsTranslationNetworkBannerKt {
    /**
     * Arguments are positional, in the order vector, content description, modifier and tint. The
     * description comes from the common_close string resource, so it follows the app's locale.
     */
    internal val `lambda$1034376103`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, stringResource(R.string.common_close), Modifier.size(18.dp), primaryBlue)
    }
}
