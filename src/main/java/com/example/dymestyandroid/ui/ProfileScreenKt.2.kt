/*
 * Renders the editable profile rows and sends each tap either to a navigation route or to an
 * in-place dropdown. Nickname, country and usage scenarios navigate by route string, and birthday
 * hands the showDatePicker state to pickDate. Gender and occupation each wrap their row in a Box
 * that records the row's window position and size after every layout pass. Those values anchor a
 * GlassAnchoredDropdownOverlay, which is shown while the caller-owned MutableState flag is true.
 * Picking an option writes it to EditProfileViewModel, clears the use notice if it is showing, and
 * closes the overlay; the highlight is read from ProfileUi, so it moves only when the caller
 * passes a new ui.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassAnchoredDropdownOverlay
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.theme.error
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.ui.viewmodel.EditProfileViewModel
import java.time.format.DateTimeFormatter

// Card content of the edit-profile screen: the nickname, gender, birthday, country,
// occupation and usage-scenario rows, together with the dropdown overlays for gender
// and occupation.
@Composable
fun ColumnScope.editProfileContent(
    ui: ProfileUi,
    controller: NavHostController,
    entry: NavBackStackEntry,
    useNotice: Boolean,
    genderExpanded: MutableState<Boolean>,
    model: EditProfileViewModel,
    showDatePicker: MutableState<Boolean>,
    occupationExpanded: MutableState<Boolean>,
    scenariosForSelf: List<*>
) {
    // The click lambda is remembered with controller as its key, so ItemRow gets the same instance
    // across recompositions and a new one only when the controller changes.
    ItemRow(
        label = stringResource(R.string.profile_nickname),
        value = ui.nickname,
        showArrow = true,
        onClick = remember(controller) { {
            controller.navigate("profile/edit/nickname")
        } },
        showDivider = true
    )
    // Window position and size of the gender row, used to anchor its dropdown
    val genderAnchorOffset = remember { mutableStateOf(IntOffset.Zero) }
    val genderAnchorSize = remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = Modifier.onGloballyPositioned { coordinates ->
            val position = coordinates.positionInWindow()
            // positionInWindow gives float pixels and toInt truncates them, so 120.7 becomes 120.
            // Until the first layout pass the anchor stays at zero offset and zero size. Writing
            // to these states recomposes the overlay that reads them.
            genderAnchorOffset.value = IntOffset(position.x.toInt(), position.y.toInt())
            genderAnchorSize.value = coordinates.size
        },
        contentAlignment = Alignment.TopStart
    ) {
        ItemRow(
            label = stringResource(R.string.profile_gender),
            value = ui.gender.getDisplayName(),
            showArrow = true,
            onClick = remember { { genderExpanded.value = true } },
            showDivider = true
        )
        // values() returns the enum constants in declaration order, which is the menu order; a
        // newly added constant appears without any change here.
        val genders = Gender.values()
        // The overlay is visible only while genderExpanded is true and is left-aligned to the row
        // (alignToAnchorEnd = false). A tap outside calls onDismissRequest, which clears the same
        // flag the row's click sets.
        GlassAnchoredDropdownOverlay(
            expanded = genderExpanded.value,
            anchorOffset = genderAnchorOffset.value,
            anchorSize = genderAnchorSize.value,
            onDismissRequest = remember { { genderExpanded.value = false } },
            width = 200.dp,
            maxHeight = 240.dp,
            contentVerticalPadding = 4.dp,
            alignToAnchorEnd = false,
            dismissOnOutsideClick = true,
        ) {
            genders.forEachIndexed { index, gender ->
                val selected = ui.gender == gender
                // useNotice is a remember key because the lambda captures it. Without that key,
                // the lambda would keep the value from its first composition.
                val itemClick = remember(model, gender, useNotice) {
                    {
                        // setUseNotice(false) runs only while the notice is showing, and it runs
                        // before the gender is stored. The menu closes last, after the model has
                        // the new value.
                        if (useNotice) model.setUseNotice(false)
                        model.setGender(gender)
                        genderExpanded.value = false
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = itemClick)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Enum equality against ui.gender decides the blue highlight, so exactly one
                    // entry is blue once the ui reflects the choice.
                    Text(
                        text = gender.getDisplayName(),
                        color = if (selected) primaryBlue else textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal
                    )
                }

                // Dividers go only between entries. With three genders, indices 0 and 1 get one
                // and index 2 does not.
                if (index != genders.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = pageContentHorizontalPadding),
                        thickness = 0.5.dp,
                        color = dividerColor.copy(alpha = 0.45f)
                    )
                }
            }
        }
    }

    // A null dob shows an empty value through orEmpty; otherwise ISO_LOCAL_DATE prints
    // year-month-day with zero-padded month and day.
    ItemRow(
        label = stringResource(R.string.profile_birthday),
        value = ui.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE).orEmpty(),
        showArrow = true,
        onClick = remember { { pickDate(showDatePicker) } },
        showDivider = true
    )

    // The lambda is keyed on ui, so it is rebuilt whenever the profile changes and always writes
    // the current country. showDot puts the notice dot on this row while useNotice is true.
    ItemRow(
        label = stringResource(R.string.profile_country),
        value = ui.country,
        showArrow = true,
        onClick = remember(entry, ui, controller) {
            {
                // The country is placed in this entry's savedStateHandle before navigate, so the
                // value is already stored when the destination opens. The key "current_country"
                // must match the reader's key exactly.
                entry.savedStateHandle["current_country"] = ui.country
                controller.navigate("profile/edit/country")
            }
        },
        showDivider = true,
        showDot = useNotice
    )

    // Window position and size of the occupation row, used to anchor its dropdown
    val occAnchorOffset = remember { mutableStateOf(IntOffset.Zero) }
    val occAnchorSize = remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = Modifier.onGloballyPositioned { coordinates ->
            val position = coordinates.positionInWindow()
            occAnchorOffset.value = IntOffset(position.x.toInt(), position.y.toInt())
            occAnchorSize.value = coordinates.size
        },
        contentAlignment = Alignment.TopStart
    ) {
        ItemRow(
            label = stringResource(R.string.profile_occupation),
            value = ui.occupation,
            showArrow = true,
            onClick = remember { { occupationExpanded.value = true } },
            showDivider = true,
            showDot = useNotice
        )
        // Each resource ID resolves to its localized string on every composition. setOccupation
        // stores that displayed text, and the highlight compares ui.occupation to it, so a value
        // stored in another locale or spelling highlights nothing.
        val occupations = OCCUPATION_OPTIONS_RES_IDS.map { stringResource(it) }
        val occupationListHeight = 320.dp
        // The occupation overlay sets scrollable = true and passes occupationListHeight as
        // minScrollableHeight alongside maxHeight. Its content has no vertical padding, unlike the
        // 4dp used for gender.
        GlassAnchoredDropdownOverlay(
            expanded = occupationExpanded.value,
            anchorOffset = occAnchorOffset.value,
            anchorSize = occAnchorSize.value,
            onDismissRequest = remember { { occupationExpanded.value = false } },
            width = 220.dp,
            maxHeight = 260.dp,
            minScrollableHeight = occupationListHeight,
            contentVerticalPadding = 0.dp,
            alignToAnchorEnd = false,
            dismissOnOutsideClick = true,
            scrollable = true,
        ) {
            occupations.forEachIndexed { index, option ->
                val selected = ui.occupation == option
                // The keys here mirror the gender items: option and useNotice are captured, so a
                // change to either rebuilds the lambda.
                val itemClick = remember(model, option, useNotice) {
                    {
                        // The order matches the gender menu: clear the notice if it is showing,
                        // store the choice, then close the overlay.
                        if (useNotice) model.setUseNotice(false)
                        model.setOccupation(option)
                        occupationExpanded.value = false
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = itemClick)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = option,
                        color = if (selected) primaryBlue else textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal
                    )
                }

                // The last occupation gets no divider, so the list ends flush with the overlay's
                // bottom edge.
                if (index != occupations.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = pageContentHorizontalPadding),
                        thickness = 0.5.dp,
                        color = dividerColor.copy(alpha = 0.45f)
                    )
                }
            }
        }
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This row is built inline rather than with ItemRow. noRippleClick navigates without a
        // ripple, and it comes before padding, so the whole compact-height row, padding included,
        // responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppDimens.listRowCompact)
                .background(Color.Transparent)
                .noRippleClick {
                    controller.navigate("profile/edit/usage-scenarios")
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the label take the space the count and chevron leave, so a long
            // label ellipsizes instead of pushing them off the row.
            Box(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.use_situation),
                    color = primaryBlue,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The 6dp dot is aligned to the label box's top end, then shifted 4dp right and
                // 3dp up. That places it just past the corner, the same cue showDot gives the rows
                // above.
                if (useNotice) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 4.dp, y = (-3).dp)
                            .size(6.dp)
                            .background(error, shape = CircleShape)
                    )
                }
            }

            Spacer(Modifier.width(12.dp))
            // Only the list's size is used; its elements are never read, so three entries show "3"
            // and an empty list shows "0".
            Text(
                text = scenariosForSelf.size.toString(),
                color = primaryBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(8.dp))
            // The fixed 20dp box, with the icon aligned to its end, keeps the chevron in the same
            // column whatever width the count text takes.
            Box(
                modifier = Modifier.width(20.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_right),
                    contentDescription = null,
                    tint = primaryBlue
                )
            }
        }
    }
}
