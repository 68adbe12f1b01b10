/*
 * Draws a single-line search field inside a LiquidGlassSurface. The caller owns the text: the
 * field shows `value` and reports edits through `onValueChange` without keeping any text state of
 * its own. `SearchBar` builds the glass capsule and passes a clear action that empties the text,
 * drops focus and reports `false`. `SearchBarTextField` draws a transparent OutlinedTextField and
 * reports every focus change through its modifier. The deprecated `AppSearchBar` only forwards to
 * `SearchBar`.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.primaryBlue
import kotlin.ReplaceWith

/**
 * The inner field uses RoundedCornerShape(50), which rounds by half its height. At the fixed 60.dp
 * height that gives 30dp, so the glass surface and the text field share the same capsule outline.
 */
private val SearchBarGlassCornerRadius = 30.dp

/**
 * Typed text only appears once the caller passes the updated string back as `value`, because this
 * composable never stores it.
 */
@Composable
fun SearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onFocusChange: ((Boolean) -> Unit)? = null,
    enabled: Boolean = true,
    showClearButton: Boolean = true
) {
    // The focus manager is read during composition so the clear lambda can call it later. It is
    // also a `remember` key, so a different manager rebuilds that lambda.
    val focusManager = LocalFocusManager.current

    LiquidGlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp),
        cornerRadius = SearchBarGlassCornerRadius
    ) {
        SearchBarTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder,
            enabled = enabled,
            showClearButton = showClearButton,
            // Clearing also drops focus and reports the focus loss
            onClear = remember(onValueChange, focusManager, onFocusChange) {
                {
                    // The text is emptied first. On the next composition `value.isNotBlank()` is
                    // false and the clear button is removed.
                    onValueChange("")
                    focusManager.clearFocus()
                    onFocusChange?.invoke(false)
                }
            },
            onFocusChanged = onFocusChange
        )
    }
}

/**
 * Keeps old call sites compiling. The replacement passes the five shared arguments positionally,
 * matching the order of `SearchBar` parameters.
 */
@Deprecated(
    message = "使用 SearchBar（玻璃胶囊）",
    replaceWith = ReplaceWith("SearchBar(value, onValueChange, placeholder, modifier, onFocusChanged)", "com.example.dymestyandroid.ui.components.common.SearchBar")
)
/**
 * Only `value`, `onValueChange`, `modifier`, `placeholder`, `enabled`, `showClearButton` and
 * `onFocusChanged` reach `SearchBar`.
 */
@Composable
fun AppSearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "搜索",
    @Suppress("UNUSED_PARAMETER") style: SearchBarStyle = SearchBarStyle.ROUNDED,
    enabled: Boolean = true,
    showClearButton: Boolean = true,
    @Suppress("UNUSED_PARAMETER") onClear: (() -> Unit)? = null,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    @Suppress("UNUSED_PARAMETER") transparentContainer: Boolean = false
) {
    // style, onClear and transparentContainer are accepted for compatibility but ignored
    SearchBar(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        modifier = modifier,
        onFocusChange = onFocusChanged,
        enabled = enabled,
        showClearButton = showClearButton
    )
}

/**
 * `onClear` may be null. In that case the clear button falls back to emptying the text only,
 * without touching focus.
 */
@Composable
private fun SearchBarTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    placeholder: String,
    enabled: Boolean,
    showClearButton: Boolean,
    onClear: (() -> Unit)?,
    onFocusChanged: ((Boolean) -> Unit)?
) {
    // The container and indicator colors are transparent so the glass surface behind shows
    // through. The clip uses the same 50 percent shape as the field, so the field stays within the
    // capsule.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .onFocusChanged { focusState ->
                onFocusChanged?.invoke(focusState.isFocused)
            },
        enabled = enabled,
        shape = RoundedCornerShape(50),
        placeholder = {
            Text(
                text = placeholder,
                color = Color.Black.copy(alpha = 0.2f)
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "搜索",
                tint = Color.Black.copy(alpha = 0.2f)
            )
        },
        trailingIcon = if (showClearButton && value.isNotBlank()) {
            {
                // The button only appears when `showClearButton` is true and the text has a
                // non-whitespace character. For example, "  " hides it and " a" shows it.
                IconButton(
                    onClick = remember(onClear, onValueChange) {
                        {
                            // `SearchBar` always supplies `onClear`, so the `else` branch runs
                            // only for other callers that pass null.
                            if (onClear != null) {
                                onClear()
                            } else {
                                onValueChange("")
                            }
                        }
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "清除",
                        tint = Color.Black.copy(alpha = 0.2f)
                    )
                }
            }
        } else null,
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color.Black.copy(alpha = 0.9f),
            unfocusedTextColor = Color.Black.copy(alpha = 0.9f),
            cursorColor = primaryBlue,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            selectionColors = TextSelectionColors(
                handleColor = primaryBlue,
                backgroundColor = primaryBlue.copy(alpha = 0.35f)
            )
        )
    )
}
