/*
 * Lays out the device screen's main card as a full-width, centered column. A fixed device picture
 * sits on top, followed by a spacer and then the battery row. The battery row is filled from the
 * DeviceInfo given at construction, and calling the instance composes the card.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

// Content Card
internal class DeviceScreenContentCard(
    private val deviceInfo: DeviceInfo
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The picture spans the full width at a fixed 248dp height. ContentScale.Fit keeps the
            // whole image visible with its aspect ratio, leaving empty bands instead of cropping,
            // and the 12dp rounded clip trims the corners.
            Image(
                painter = painterResource(id = R.drawable.glasses),
                contentDescription = "Device Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(248.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(12.dp))

            // 传递 privacy 状态给 BatteryRow
            BatteryRow(
                batteryLeft = deviceInfo.batteryLeft,
                batteryRight = deviceInfo.batteryRight,
                privacyLeft = deviceInfo.privacyLeft,
                privacyRight = deviceInfo.privacyRight
            )
        }
    }
}
