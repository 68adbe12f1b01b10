/*
 * Renders the scrollable edit-profile page as a composable lambda with a BoxScope receiver: a
 * circular avatar badge, two card sections and a footer hint. The class holds the screen's
 * MutableState holders and passes them through to EditProfileCardContent3, so that child reads and
 * writes the same state the caller owns. Only ui also goes to EditProfileCardContent2. The footer
 * reads profileGateActive, so its text recomposes whenever that flag changes.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing the function type lets an instance be passed wherever a BoxScope content lambda is
 * expected, with invoke receiving that scope as its argument.
 */
private class EditProfileScreenContent(
    private val scrollState: ScrollState,
    private val ui: MutableState<ProfileUi>,
    private val navController: NavHostController,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val genderExpanded: MutableState<Boolean>,
    private val profileGateActive: MutableState<Boolean>,
    private val profileSaving: MutableState<Boolean>,
    private val lastSavedSnapshot: MutableState<ProfileFormSnapshot>,
    private val selectedScenarioTypes: MutableState<List<Int>>,
    private val countryQuery: MutableState<String>,
    private val countrySheetVisible: MutableState<Boolean>,
    private val occupationExpanded: MutableState<Boolean>,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // Scrolling is driven by the caller's scrollState, so the position lives outside this
        // class. Padding comes after verticalScroll, so the 16 dp side inset is applied inside the
        // scrolling area.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(pageContentTopSpacing))
            // The Box stacks its children in order: the 104 dp circular Surface is drawn first,
            // then the 56 dp image is centred on top of it.
            Box(
                modifier =
                    Modifier
                        .size(104.dp)
                        .align(Alignment.CenterHorizontally),
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = CircleShape,
                    color = cardBackground,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) {
                    ProfileAvatar()
                }
                // A null contentDescription marks the image as decorative, so accessibility
                // services skip it.
                Image(
                    painter = painterResource(id = R.drawable.white_rennorio),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .size(56.dp)
                            .align(Alignment.Center),
                )
            }
            Spacer(Modifier.height(20.dp))
            EditProfileScreenCardSection {
                EditProfileCardContent2(ui)
            }
            Spacer(Modifier.height(12.dp))
            EditProfileScreenCardSection {
                // Arguments are passed by position, so their order must match
                // EditProfileCardContent3's parameters. Passing the MutableState objects rather
                // than their values lets the card update shared state such as profileSaving or
                // lastSavedSnapshot.
                EditProfileCardContent3(
                    navController,
                    ctx,
                    scope,
                    ui,
                    genderExpanded,
                    profileGateActive,
                    profileSaving,
                    lastSavedSnapshot,
                    selectedScenarioTypes,
                    countryQuery,
                    countrySheetVisible,
                    occupationExpanded,
                )
            }
            Spacer(Modifier.height(18.dp))
            // The footer shows profile_complete_hint while profileGateActive is true and
            // profile_ai_accuracy_tip otherwise.
            Text(
                text =
                    stringResource(
                        if (profileGateActive.value) R.string.profile_complete_hint else R.string.profile_ai_accuracy_tip,
                    ),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = textSecondary,
                fontSize = 13.sp,
            )
            // The closing spacer leaves room below the hint at the end of the scroll.
            Spacer(Modifier.height(18.dp))
        }
    }

}
