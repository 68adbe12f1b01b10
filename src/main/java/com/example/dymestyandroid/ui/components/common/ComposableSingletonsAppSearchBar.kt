/*
 * Provides two ready-made icon lambdas, a search icon and a clear icon. Both are drawn at 20 dp
 * and tinted black at 20 percent opacity.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

object ComposableSingletonsAppSearchBarKt {
    /**
     * Loads ic_search through painterResource. Its content description is a fixed literal, not a
     * string resource.
     */
    internal val `lambda$_393491003`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_search),
            "搜索",
            modifier = Modifier.size(20.dp),
            tint = Color.Black.copy(alpha = 0.2f)
        )
    }

    /**
     * Draws ic_clear with the same size and tint as the search icon, using a literal content
     * description.
     */
    internal val `lambda$_901533495`: @Composable () -> Unit = {

        Icon(
            painter = painterResource(R.drawable.ic_clear),
            contentDescription = "清除",
            modifier = Modifier.size(20.dp),
            tint = Color.Black.copy(alpha = 0.2f)
        )
    }
}
