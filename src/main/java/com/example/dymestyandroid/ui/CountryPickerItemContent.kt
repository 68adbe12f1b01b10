/*
 * Renders one country picker row as a composable that takes a lazy item scope and an index. It
 * fetches the item at that index and compares its display name with the shared selectedCountry
 * state to decide highlighting. It resolves the flag resource through the cache and context. It
 * then wraps the row body in a ripple-free clickable glass surface, whose click passes the item,
 * scope, controller and selection state to CountryPickerItemClick.
 */
package com.example.dymestyandroid.ui

import java.util.Locale
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.utils.UiUtil

internal class CountryPickerItemContent(
    private val items: List<CountryItem>,
    private val navController: NavHostController,
    private val selectedCountry: MutableState<String>,
    private val flagResCache: Map<String, Int>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Matching ignores case, so a stored "germany" still highlights the "Germany" row.
        val selected = selectedCountry.value.equals(item.displayName, true)

        val flagRes = CountryPickerScreenContentResolveFlagRes(
            flagResCache,
            context,
            item.isoCode
        )

        // The click handler is re-created only when the item, scope or controller change
        val onClick: () -> Unit = remember(item, scope, navController) {
            {
                CountryItemSelectAction(
                    item,
                    scope,
                    navController,
                    selectedCountry
                )()
            }
        }

        val clickable = UiUtil.noRippleClick(Modifier.fillMaxWidth(), onClick = onClick)

        // Selected rows use selectedBackground as the glass colour, and all other rows use white.
        LiquidGlassSurface(
            modifier = clickable,
            tint = if (selected) {
                selectedBackground
            } else {
                Color.White
            }
        ) {
            CountryItemContent(flagRes, item, selected)(this)
        }
    }
}

/**
 * Flag drawable for a country code: "tw" shares the "cn" flag, other codes are lowercased. A code
 * already in the cache is answered from it; 0 means no "flag_<code>" drawable exists.
 */
internal fun CountryPickerScreenContentResolveFlagRes(
    flagResCache: Map<String, Int>,
    context: Context,
    isoCode: String,
): Int {
    val normalizedCode = if (isoCode.equals("tw", ignoreCase = true)) "cn" else isoCode.lowercase(Locale.US)
    return flagResCache[normalizedCode]
        ?: context.resources.getIdentifier("flag_$normalizedCode", "drawable", context.packageName)
}
