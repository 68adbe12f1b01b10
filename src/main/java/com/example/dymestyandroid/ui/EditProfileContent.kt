/*
 * Lays out the editable rows of a profile form inside a column: nickname, gender, birthday,
 * country, occupation and usage scenarios. All form and UI state comes from the enclosing class as
 * MutableState objects supplied by the caller, so every row reads and writes the same ProfileUi.
 * Some rows navigate to another route, one opens a country sheet by setting flags, and two open
 * dropdowns. When a dropdown choice is picked, ui.value is updated first and then saved, through
 * the draft call while profileGateActive is true or the full save call otherwise.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppDropdownMenu
import com.example.dymestyandroid.ui.theme.CardBackground
import com.example.dymestyandroid.ui.theme.Error
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to state that the caller creates, plus the navigation controller, context and
 * coroutine scope. Changes made here through .value are seen by the caller and by the save
 * helpers, which receive the same objects.
 */
private class EditProfileContent(
    val navController: NavHostController,
    val ctx: Context,
    val scope: CoroutineScope,
    val ui: MutableState<ProfileUi>,
    val genderExpanded: MutableState<Boolean>,
    val profileGateActive: MutableState<Boolean>,
    val profileSaving: MutableState<Boolean>,
    val lastSavedSnapshot: MutableState<ProfileFormSnapshot>,
    val selectedScenarioTypes: MutableState<List<Int>>,
    val countryQuery: MutableState<String>,
    val countrySheetVisible: MutableState<Boolean>,
    val occupationExpanded: MutableState<Boolean>
) {
    /**
     * Declared as a ColumnScope extension, so it must be called inside a Column and emits its rows
     * in source order. Reading ui.value, profileGateActive.value and the other states during
     * composition makes the rows recompose when those values change.
     */
    @Composable
    fun ColumnScope.Content() {
// 닉네임
editProfileItemRow(
    title = stringResource(R.string.profile_nickname),
    content = ui.value.nickname,
    onClick = { navController.navigate("profile/edit/nickname") },
    showArrow = true
)

// 성별
Box {
    // Tapping only sets genderExpanded to true. The dropdown below reads that flag, so the menu
    // opens on the next recomposition.
    editProfileItemRow(
        title = stringResource(R.string.profile_gender),
        content = ui.value.gender.displayName,
        onClick = { genderExpanded.value = true },
        showArrow = true
    )

    // The menu labels come from Gender.values() in declaration order, so a clicked index maps back
    // to the same enum entry. For example, index 1 is the second declared Gender.
    AppDropdownMenu(
        expanded = genderExpanded.value,
        onDismissRequest = { genderExpanded.value = false },
        modifier = Modifier.width(200.dp),
        items = Gender.values().map { it.displayName },
        onItemClick = { index ->
            val selectedGender = Gender.values()[index]
            ui.value = ui.value.copy(gender = selectedGender)
            genderExpanded.value = false

            if (profileGateActive.value) {
                // Runs after ui.value has been replaced, so the save call already sees the newly
                // chosen gender. This draft path receives only the scope, gate flag, ui and
                // context.
                editProfileSaveDraftToLocalPrefs(scope, profileGateActive, ui, ctx)
            } else {
                // This path gets the full set of state: the saving flag, last saved snapshot,
                // selected scenario types and nav controller.
                editProfileSaveToPrefs(profileGateActive, scope, profileSaving, ctx, ui, lastSavedSnapshot, selectedScenarioTypes, navController)
            }
        }
    )
}

// 생년월일
editProfileItemRow(
    title = stringResource(R.string.profile_birthday),
    content = ui.value.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE) ?: "",
    onClick = { editProfilePickDate(ctx, ui, profileGateActive, scope, profileSaving, lastSavedSnapshot, selectedScenarioTypes, navController) },
    showArrow = true
)

// 국가(바텀시트)
editProfileItemRow(
    title = stringResource(R.string.profile_country),
    content = ui.value.country,
    onClick = {
        countryQuery.value = ""
        countrySheetVisible.value = true
    },
    showRequiredDot = profileGateActive.value,
    showArrow = true
)

// 직업 Dropdown
Box {
    editProfileItemRow(
        title = stringResource(R.string.profile_occupation),
        content = ui.value.occupation,
        onClick = { occupationExpanded.value = true },
        showRequiredDot = profileGateActive.value,
        showArrow = true
    )

    // The resource IDs are resolved to strings during composition. The selected label itself is
    // stored in ui.occupation, so the stored value follows the current locale's wording.
    val occupationOptions = OCCUPATION_OPTIONS_RES_IDS.map { stringResource(it) }
    AppDropdownMenu(
        expanded = occupationExpanded.value,
        onDismissRequest = { occupationExpanded.value = false },
        modifier = Modifier.width(220.dp),
        items = occupationOptions,
        onItemClick = { index ->
            ui.value = ui.value.copy(occupation = occupationOptions[index])
            occupationExpanded.value = false
            if (profileGateActive.value) {
                // As with gender, the choice is written into ui.value before this save, and the
                // gate flag decides between the draft call and the full save call.
                editProfileSaveDraftToLocalPrefs(scope, profileGateActive, ui, ctx)
            } else {
                editProfileSaveToPrefs(profileGateActive, scope, profileSaving, ctx, ui, lastSavedSnapshot, selectedScenarioTypes, navController)
            }
        }
    )
}

// 이용상황 (다중 선택)
Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // This row is built inline because it shows a count instead of a text value. Tapping anywhere
    // in the 60dp-tall row opens the usage-scenarios route.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(CardBackground)
            .noRippleClick { navController.navigate("profile/edit/usage-scenarios") }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1f lets the title take all space left over by the count, spacers and
        // arrow, so a long title is cut with an ellipsis instead of pushing them off the row.
        Box(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.use_situation),
                fontSize = 16.sp,
                color = PrimaryBlue,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, // 넘치면 말줄임(...)으로 표시
                maxLines = 1
            )

            // The red dot follows the same rule as showRequiredDot on the country and occupation
            // rows: it is visible only while profileGateActive is true.
            if (profileGateActive.value) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 4.dp, y = (-3).dp)
                        .size(6.dp)
                        .background(Error, CircleShape)
                )
            }
        }
        Spacer(Modifier.width(12.dp))

        // 우측 숫자: 선택된 이용상황 개수
        Text(
            text = selectedScenarioTypes.value.size.toString(),
            fontSize = 16.sp,
            color = PrimaryBlue,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis, // 넘치면 말줄임(...)으로 표시
            maxLines = 1
        )
        Spacer(Modifier.width(8.dp))
        // The fixed 20dp width right-aligns the arrow in a constant slot, so its position does not
        // shift when the count grows, for example from 9 to 10.
        Box(Modifier.width(20.dp), contentAlignment = Alignment.CenterEnd) {
            Icon(
                painter = painterResource(R.drawable.ic_right),
                contentDescription = null,
                tint = PrimaryBlue
            )
        }
    }
}
    }
}
