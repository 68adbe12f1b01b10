/*
 * Composables for an edit mode: a tinted capsule button with one line of text, and a centred bar
 * that shows how many items are selected next to optional edit and delete icon buttons. Both draw
 * their outer shape with GlassCapsule and handle taps through UiUtil's noRippleClick. The bar's
 * icon buttons share EditModeDoneBackground and EditModeButtonShape with any other caller, and its
 * sizes come from the private constants at the end of the file. The caller owns the selection
 * count and decides what edit and delete do; the bar only blocks calls when the count does not
 * allow them.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.SelectedBackground
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Fill behind both icon buttons in the delete bar; it is public, so changing it also changes other
 * screens that use it.
 */
val EditModeDoneBackground = Color(0xFF001F3C)
val EditModeButtonShape = CircleShape

// Edit-mode colours under the names the list screens import: the done/action fill, the fill of a
// selected row (a light tint of the same navy, so dark text stays readable on it) and the accent
// of a selected row's check mark and title.
@get:JvmName("editModeDoneBackground")
val editModeDoneBackground = EditModeDoneBackground
val editModeSelectedBg = SelectedBackground
val editModeSelectionPrimary = PrimaryBlue
private val EditModeActionButtonHeight = 36.dp

/**
 * The width stays between 56dp and 100dp, so a long label is cut to one ellipsized line instead of
 * growing the button.
 */
@Composable
fun EditModeActionButton(
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    GlassCapsule(
        modifier = with(UiUtil) {
            Modifier
                .widthIn(min = 56.dp, max = 100.dp)
                .noRippleClick(onClick = onClick)
        },
        height = EditModeActionButtonHeight,
        tint = backgroundColor,
    ) {
        // Filling the capsule's width lets TextAlign.Center centre short labels; at the 100dp
        // maximum, the 14dp padding on each side leaves 72dp for the text.
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * The edit button appears only when onEditClick is non-null, and the delete button is always
 * shown; selectedCount drives the label and whether taps go through.
 */
@Composable
fun EditModeSelectedDeleteBar(
    selectedCount: Int,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
    onEditClick: (() -> Unit)? = null,
) {
    Box(
        modifier = modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // wrapContentWidth makes the capsule only as wide as its row, and the outer Box centres it
        // across the full width.
        GlassCapsule(
            modifier = Modifier.wrapContentWidth(),
            height = EditModeDeleteBarHeight,
            tint = HomeLiquidGlassParams.defaultTint,
        ) {
            // The 5dp padding at the top and bottom fits the 36dp buttons exactly into the 46dp
            // bar (46 − 5 − 5 = 36); the 16dp start gives the label room from the curved edge.
            Row(
                modifier = Modifier.padding(
                    start = 16.dp,
                    end = EditModeDeleteBarInnerPadding,
                    top = EditModeDeleteBarInnerPadding,
                    bottom = EditModeDeleteBarInnerPadding,
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The count is passed as a format argument to the string resource.
                Text(
                    text = stringResource(R.string.common_selected, selectedCount),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    color = TextPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.width(16.dp))
                if (onEditClick != null) {
                    // Editing is only possible with exactly one item selected
                    val editEnabled = selectedCount == 1
                    Box(
                        modifier = with(UiUtil) {
                            Modifier
                                .height(EditModeDeleteActionSize)
                                .width(56.dp)
                                .alpha(if (editEnabled) 1f else 0.4f)
                                .background(EditModeDoneBackground, EditModeButtonShape)
                                .noRippleClick(onClick = {
                                    if (editEnabled) onEditClick()
                                })
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_bo_edit),
                            contentDescription = stringResource(R.string.app_edit),
                            modifier = Modifier.size(18.dp),
                            tint = Color.White,
                        )
                    }
                    Spacer(modifier = Modifier.width(AppDimens.buttonGap))
                }
                Box(
                    modifier = with(UiUtil) {
                        Modifier
                            .height(EditModeDeleteActionSize)
                            .width(56.dp)
                            .background(EditModeDoneBackground, EditModeButtonShape)
                            .noRippleClick(onClick = {
                                if (selectedCount > 0) onDeleteClick()
                            })
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_bo_delete),
                        contentDescription = stringResource(R.string.app_delete),
                        modifier = Modifier.size(18.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * These top-level values may be declared after use; changing the bar height without the inner
 * padding breaks the 36dp fit.
 */
private val EditModeDeleteBarHeight = 46.dp
private val EditModeDeleteBarInnerPadding = 5.dp
private val EditModeDeleteActionSize = 36.dp
