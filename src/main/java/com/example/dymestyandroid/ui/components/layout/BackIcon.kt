/*
 * Holds a reusable no-argument composable that draws the back arrow, ready to pass into any icon
 * slot.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

/**
 * Fixed at 24 dp, and its content description lets screen readers announce it.
 */
val backIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.ic_back),
        contentDescription = "返回",
        modifier = Modifier.size(24.dp)
    )
}
