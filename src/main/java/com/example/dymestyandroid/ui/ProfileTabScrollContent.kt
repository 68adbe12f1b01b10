/*
 * Builds the scrollable body of the profile tab: a membership card, then two sections of labelled
 * icon entries, each bound to a navigation route or an action. The caller passes in every display
 * value and shared state, and the class only arranges them. invoke is composable and reads
 * recordTimeInfo.value while composing, so a change to that state recomposes the card. Entry taps
 * either call navController.navigate with route strings, write to shared MutableState such as
 * showCallDialog, or go through helpers that receive the same shared state.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.config.ApiConfig
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import kotlinx.coroutines.CoroutineScope

/** Profile tab inner column. */
internal class ProfileTabScrollContent(
    private val profileTabScrollState: ScrollState,
    private val nickname: String,
    private val email: String,
    private val totalMinutes: Int,
    private val usedMinutes: Int,
    private val usageLabel: String,
    private val activeUntilDate: String,
    private val autoRenewEnabled: Boolean,
    private val autoRenewText: String,
    private val remainingPercent: Float,
    private val membershipLoading: Boolean,
    private val displayTier: String,
    private val isExpired: Boolean,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val user: UserPrefs.User,
    private val loggedIn: State<Boolean>,
    private val uiState: SimpleUiStateManager,
    private val recordTimeInfo: MutableState<UserRecordTimeData?>,
    private val ctx: Context,
    private val faq: String,
    private val isNavigatingToMembership: MutableState<Boolean>,
    private val showCallDialog: MutableState<Boolean>
) {
    /**
     * The operator form lets a holder of this object call it like a function. Scroll position
     * lives in the ScrollState the caller supplies, so it is kept across recompositions rather
     * than reset.
     */
    @Composable
    operator fun invoke(scrollbarScope: BoxScope) {
        // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled
        // content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(profileTabScrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The arguments are positional, so their order must match the card's parameter list
            // exactly. The three trailing lambdas are the membership navigation, the sync action
            // and opening "membershipDetail".
            OptimizedMembershipCard(
                Modifier,
                nickname,
                email,
                recordTimeInfo.value,
                totalMinutes,
                usedMinutes,
                usageLabel,
                activeUntilDate,
                autoRenewEnabled,
                autoRenewText,
                remainingPercent,
                membershipLoading,
                displayTier,
                isExpired,
                {
                    // This entry point and the membership row below call the same helper with the
                    // same isNavigatingToMembership state, so both share one flag.
                    navigateToMembershipSafely(
                        navController, scope, isNavigatingToMembership, displayTier
                    )
                },
                {
                    // A new ProfileTabSyncAction is built on every tap. It receives recordTimeInfo
                    // as the MutableState itself, not its value, which gives it access to the same
                    // state the card reads above.
                    ProfileTabSyncAction(
                        scope = scope,
                        user = user,
                        uiState = uiState,
                        loggedIn = loggedIn,
                        recordTimeInfo = recordTimeInfo,
                        ctx = ctx
                    ).invoke()
                },
                { navController.navigate("membershipDetail") }
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Each item is a Triple of label text, drawable resource id and click handler. The
            // trailing lambda after each Triple(...) call supplies the third component.
            ProfileSection(
                title = stringResource(R.string.profile_main_features),
                items = listOf(
                    Triple(
                        stringResource(R.string.profile_profile),
                        R.drawable.ic_profile
                    ) { navController.navigate("profile") },
                    Triple(
                        stringResource(R.string.profile_membership),
                        R.drawable.ic_benefits
                    ) {
                        navigateToMembershipSafely(
                            navController = navController,
                            scope = scope,
                            isNavigatingToMembership = isNavigatingToMembership,
                            displayTier = displayTier
                        )
                    },
                    Triple(stringResource(R.string.profile_support), R.drawable.ic_support) {
                        // Only sets the shared flag. Whichever composable observes showCallDialog
                        // decides whether the dialog appears.
                        showCallDialog.value = true
                    },
                    Triple(stringResource(R.string.profile_devices), R.drawable.ic_devices) {
                        navController.navigate("trusted")
                    },
                    Triple(stringResource(R.string.profile_security), R.drawable.ic_security) {
                        navController.navigate("security")
                    },
                    Triple(stringResource(R.string.profile_template), R.drawable.model_personal) {
                        // The route carries fromProfile=true as a query argument for the template
                        // destination.
                        navController.navigate("template?fromProfile=true")
                    },
                    Triple(stringResource(R.string.profile_settings), R.drawable.ic_settings) {
                        navController.navigate("settings")
                    }
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            ProfileSection(
                title = stringResource(R.string.profile_additional_features),
                items = listOf(
                    Triple(stringResource(R.string.profile_faq), R.drawable.ic_faq) {
                        // The language is read at tap time, so a language change applies to the
                        // next FAQ open without recomposing this column.
                        val currentLanguage = LocaleManager.getCurrentLanguage(ctx)
                        val faqUrl = "${ApiConfig.BASE_URL}/FAQ?lang=$currentLanguage"
                        // The whole URL is escaped, including its ':', '/', '?' and '='. For
                        // example "base/FAQ?lang=en" becomes "base%2FFAQ%3Flang%3Den", so its
                        // query string stays inside the url argument instead of splitting the
                        // webview route's own parameters.
                        val encodedUrl = Uri.encode(faqUrl)
                        navController.navigate("webview?title=$faq&url=$encodedUrl")
                    },
                    Triple(
                        stringResource(R.string.profile_feedback),
                        R.drawable.ic_feedback
                    ) { navController.navigate("feedback") },
                    Triple(stringResource(R.string.profile_share_app), R.drawable.ic_tab_share) {
                        shareWebsite(ctx)
                    },
                    Triple(stringResource(R.string.profile_about_us), R.drawable.ic_about_us) {
                        navController.navigate("about")
                    }
                )
            )

            // Placed last inside the scrolling column, so the clearance scrolls with the content
            // after the final section.
            BottomTabListClearance()
        }
    }
}
