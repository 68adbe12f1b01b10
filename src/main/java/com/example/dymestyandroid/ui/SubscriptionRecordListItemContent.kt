/*
 * Adds one card per subscription record to a lazy list, each a flat, rounded card that wraps
 * SubscriptionRecordRow with 16dp padding.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.cardBackground

internal fun LazyListScope.subscriptionRecordListItems(
    items: List<SubscriptionRecord>,
    key: (SubscriptionRecord) -> Any,
) {
    // The caller's key function must give each record a distinct, stable value, since Compose lazy
    // lists reject duplicate keys.
    items(items, key = key) { rec ->
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            SubscriptionRecordRow(rec, Modifier.padding(16.dp))
        }
    }
}
