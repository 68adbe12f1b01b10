/*
 * Defines a private composable lambda that draws the ic_right drawable at a fixed 18 dp size.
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
 * Passing null as the content description marks the image as decorative, so accessibility services
 * skip it.
 */
private val appListItemIcon: @Composable () -> Unit = {
    Image(
        painterResource(R.drawable.ic_right),
        null,
        Modifier.size(18.dp)
    )
}
