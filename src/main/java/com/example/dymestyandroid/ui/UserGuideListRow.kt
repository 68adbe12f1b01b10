/*
 * Renders one guide list row. Tapping it starts preloading that guide's detail in the background
 * and opens its detail screen.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.support.UserGuideListItem
import com.example.dymestyandroid.support.UserGuideRepository
import com.example.dymestyandroid.support.UserGuideUrls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.UserGuideListItemRow(
    items: List<UserGuideListItem>,
    itemIndex: Int,
    context: Context,
    scope: CoroutineScope,
    navController: NavHostController,
) {
    // itemIndex must lie within items, or this throws.
    val item = items[itemIndex]
    // A missing title shows as empty text.
    val title = item.title.orEmpty()
    // The click lambda is keyed on these four values, so it is rebuilt only when one of them
    // changes.
    val onClick =
        remember(context, scope, item, navController) {
            {
                val ctx = context.applicationContext
                val lang = UserGuideUrls.normalizeLang(LocaleManager.getCurrentLanguage(ctx).code)
                // The warmup runs on the IO dispatcher and navigation does not wait for it, so the
                // screen opens at once.
                scope.launch(Dispatchers.IO) {
                    UserGuideRepository.warmupDetail(ctx, item.id, lang)
                }
                navController.navigate("userGuide/detail/${item.id}")
            }
        }
    UserGuideRowCard(
        modifier = Modifier.padding(bottom = 8.dp),
        title = title,
        onClick = onClick,
    )
}
