/*
 * Reconciles the profile form state (ProfileUi) with server profile data while protecting edits
 * the user has not saved. Gender is converted to and from stored integers, and birthdays are
 * parsed from ISO strings, with null on any failure. toSnapshot produces a plain-value copy of the
 * editable fields, and equality of snapshots decides whether the form is dirty. The after-save
 * merge compares the current form with a snapshot taken when the save request was sent, so callers
 * must capture that snapshot before sending.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.config.ApiConfig
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.UserInfoResp
import com.example.dymestyandroid.model.User
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.ui.components.common.GlassDialogButtonRow
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.viewmodel.EditProfileViewModel
import java.time.Instant
import java.time.ZoneOffset
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.theme.cardBackground
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.utils.UiUtil
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.draw.clip
import com.example.dymestyandroid.ui.components.common.GlassOverlay
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textSecondary
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.ui.draw.scale
import com.example.dymestyandroid.ui.components.common.glassDialogScrimColor
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.kyant.backdrop.Backdrop
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.example.dymestyandroid.ui.components.common.localLayerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.example.dymestyandroid.ui.viewmodel.EditProfileViewState
import androidx.compose.foundation.clickable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.navigation.NavBackStackEntry
import com.example.dymestyandroid.ui.components.common.GlassAnchoredDropdownOverlay
import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.theme.error

const val EDIT_PROFILE_ROUTE = "profile/edit"

val OCCUPATION_OPTIONS_RES_IDS = listOf(
    R.string.profile_student,
    R.string.profile_teacher,
    R.string.profile_doctor,
    R.string.profile_engineer,
    R.string.profile_freelancer,
    R.string.profile_businessman,
    R.string.profile_other
)

private val ProfileBirthdayDatePickerLayoutWidth: Dp = 360.dp

@Composable
fun Gender.getDisplayName(): String = stringResource(labelResId)

/**
 * Codes 1, 2 and 3 map directly; null and any other code, such as 0 or 7, fall back to
 * PREFER_NOT_TO_SAY.
 */
fun mapGender(value: Int?): Gender {
    return when (value) {
        1 -> Gender.MALE
        2 -> Gender.FEMALE
        3 -> Gender.PREFER_NOT_TO_SAY
        else -> Gender.PREFER_NOT_TO_SAY
    }
}

fun Gender.toInt(): Int {
    return storedValue
}

fun parseProfileBirthday(birthday: String?): LocalDate? {
    return try {
        // Null or blank input returns null before parsing is attempted.
        val normalized = birthday?.takeIf { it.isNotBlank() } ?: return null
        LocalDate.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE)
    } catch (_: Exception) {
        // Any parse failure, such as text not in year-month-day form, yields null instead of
        // throwing.
        null
    }
}

/** Onboarding: profile needs a country and occupation, plus at least one scenario role. */
fun profileOnboardingRequirementsMet(ui: ProfileUi, scenarioTypes: List<Int>): Boolean =
    ui.country.isNotBlank() && ui.occupation.isNotBlank() && scenarioTypes.isNotEmpty()

/**
 * Gender is stored as its int and the birthday as an ISO string, so snapshots compare by plain
 * values; uid and email are left out, so they never make the form dirty.
 */
fun ProfileUi.toSnapshot(): ProfileFormSnapshot = ProfileFormSnapshot(
    nickname = nickname,
    gender = gender.toInt(),
    dob = dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
    country = country,
    occupation = occupation
)

fun ProfileUi.isFormDirty(lastSaved: ProfileFormSnapshot?): Boolean {
    // With no saved snapshot the form always counts as clean.
    val saved = lastSaved ?: return false
    return toSnapshot() != saved
}

fun mergeUserInfoIntoProfileUi(
    current: ProfileUi,
    remote: UserInfoResp,
    lastSaved: ProfileFormSnapshot?,
    profileGateActive: Boolean
): ProfileUi {
    // Keep local edits when the form has unsaved changes or the profile gate is showing
    val preserveUserEdits = current.isFormDirty(lastSaved) || profileGateActive
    val remoteDob = parseProfileBirthday(remote.birthday)
    val remoteGender = mapGender(remote.gender)
    // uid and email are always taken from the server; nickname is filled from the server only
    // while the local one is blank, whether or not edits are preserved.
    return current.copy(
        id = remote.uid.toLong(),
        email = remote.email,
        nickname = if (current.nickname.isBlank()) remote.nickname ?: "" else current.nickname,
        gender = if (preserveUserEdits) current.gender else remoteGender,
        dob = when {
            // When preserving edits, a set local birthday wins; if the local birthday is null and
            // the server has one, the else branch adopts the server value.
            preserveUserEdits && current.dob != null -> current.dob
            preserveUserEdits && remoteDob == null -> current.dob
            else -> remoteDob
        },
        country = if (preserveUserEdits) current.country else current.country.ifBlank { remote.country ?: "" },
        occupation = if (preserveUserEdits) current.occupation else current.occupation.ifBlank { remote.occupation ?: "" }
    )
}

fun mergeProfileUiAfterSave(
    current: ProfileUi,
    atRequest: ProfileFormSnapshot,
    server: User
): ProfileUi {
    // If nothing changed since the request, every editable field adopts the server value, with
    // server nulls becoming empty strings or a null birthday.
    if (current.toSnapshot() == atRequest) {
        return current.copy(
            id = server.id,
            email = server.email,
            nickname = server.nickname ?: "",
            gender = mapGender(server.gender),
            dob = parseProfileBirthday(server.birthday),
            country = server.country ?: "",
            occupation = server.occupation ?: ""
        )
    }
    // Fields edited since the request keep the local value; the rest take the server's
    val isoDob = DateTimeFormatter.ISO_LOCAL_DATE
    // Example: the request sent nickname "a", the user then typed "b" and the server echoed "a";
    // "b" differs from "a", so "b" is kept.
    val mergedNick = if (current.nickname != atRequest.nickname) {
        current.nickname
    } else {
        server.nickname ?: ""
    }
    val mergedGenderValue = if (current.gender.toInt() != atRequest.gender) {
        current.gender
    } else {
        mapGender(server.gender)
    }
    // The birthday is compared through the same ISO format used in toSnapshot, so null matches
    // null and the comparison stays consistent.
    val mergedDob = if (current.dob?.format(isoDob) != atRequest.dob) {
        current.dob
    } else {
        parseProfileBirthday(server.birthday)
    }
    val mergedCountry = if (current.country != atRequest.country) {
        current.country
    } else {
        server.country ?: ""
    }
    val mergedOccupation = if (current.occupation != atRequest.occupation) {
        current.occupation
    } else {
        server.occupation ?: ""
    }
    return current.copy(
        id = server.id,
        email = server.email,
        nickname = mergedNick,
        gender = mergedGenderValue,
        dob = mergedDob,
        country = mergedCountry,
        occupation = mergedOccupation
    )
}

/*
 * Renders the profile editing screen by binding an EditProfileViewModel to the "profile/edit" back
 * stack entry and feeding its state into PageScaffold and editProfileContent. The dialog and
 * dropdown flags are held here as mutable state and passed down, so child content opens dialogs
 * that this function draws. A country chosen elsewhere comes back through the entry's saved state
 * handle and is applied once. Completion events from the view model navigate to the main route.
 * While the profile gate is active, back navigation is blocked and a chosen birthday is saved only
 * as a local draft.
 */
@Composable
fun EditProfileScreen(navController: NavHostController) {
    val context = LocalContext.current
    val app = context.applicationContext as Application
    // Looked up once per controller; getBackStackEntry throws if "profile/edit" is not on the back
    // stack, so this screen must be reached through that route.
    val backEntry = remember(navController) {
        navController.getBackStackEntry("profile/edit")
    }
    // Scoping to the back stack entry keeps one view model instance across recompositions and
    // while the picker screen sits on top of this entry.
    val model: EditProfileViewModel = viewModel(
        viewModelStoreOwner = backEntry,
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app)
    )
    val viewState by model.state.collectAsState()
    val ui = viewState.ui
    val profileGateActive = viewState.profileGateActive
    val saving = viewState.profileSaving
    val selectedScenarioTypes = viewState.selectedScenarioTypes
    // The lambda captures plain values rather than snapshot state, so only a change in one of
    // these three keys produces a new result.
    val requirementsMet = remember(ui.country, ui.occupation, selectedScenarioTypes) {
        derivedStateOf { profileOnboardingRequirementsMet(ui, selectedScenarioTypes) }
    }
    val retrofit = remember {
        Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    val service = remember { retrofit.create(Service::class.java) }
    val showOccupationDialog = remember { mutableStateOf(false) }
    val showCountryDropdown = remember { mutableStateOf(false) }
    val showBirthdayDatePicker = remember { mutableStateOf(false) }
    // Keyed on the model, so this runs once per view model instance rather than on every
    // recomposition.
    LaunchedEffect(model) { model.loadIfNeeded() }
    LaunchedEffect(model) {
        // Collects for as long as the screen is composed; each emission goes to MAIN and pops
        // everything from LOGIN upward, so back from main cannot return to login or this form.
        model.navigateToMainAfterComplete.collect {
            navController.navigate(Routes.MAIN) {
                popUpTo(Routes.LOGIN) {
                    inclusive = true
                }
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-run whenever the lifecycle owner changes; the helper gets the effect scope so it can
    // supply the onDispose cleanup.
    DisposableEffect(lifecycleOwner) { editProfileLifecycleEffect(lifecycleOwner, model, this) }
    // Country chosen on the picker screen comes back through the saved state handle.
    val selectedCountryFromPicker by backEntry.savedStateHandle
        .getStateFlow<String?>("selected_country", null)
        .collectAsState()
    LaunchedEffect(selectedCountryFromPicker) {
        val selectedCountry = selectedCountryFromPicker
        if (!selectedCountry.isNullOrBlank()) {
            // Clearing the key resets the flow to null, so the same country is not applied again
            // when this effect restarts, and a later pick of the same country still counts as a
            // change.
            backEntry.savedStateHandle.remove<String>("selected_country")
            model.applyCountry(selectedCountry)
        }
    }
    // Swallow back presses while the profile gate is active.
    BackHandler(enabled = profileGateActive) {}
    // The trailing Unit fixes the lambda type to () -> Unit, and the gate check makes the top bar
    // back a no-op during onboarding.
    val onBack = remember(profileGateActive, navController) {
        {
            if (!profileGateActive) {
                navController.popBackStack()
            }
            Unit
        }
    }
    PageScaffold(
        title = "",
        titleColor = textPrimary,
        onBack = onBack,
        showBackButton = !profileGateActive,
        containerColor = Color.Transparent,
        horizontalPadding = 16.dp,
    ) { paddingValues ->
        editProfileContent(
            profileGateActive,
            saving,
            navController,
            requirementsMet,
            model,
            ui,
            backEntry,
            showOccupationDialog,
            showBirthdayDatePicker,
            showCountryDropdown,
            selectedScenarioTypes,
            paddingValues
        )
    }
    if (showBirthdayDatePicker.value) {
        // Material date pickers work in UTC millis, so the date is taken at UTC midnight; a dob of
        // 1990-05-12 becomes 1990-05-12T00:00Z, and a null dob falls back to today.
        val initialSelectedDateMillis = remember(ui.dob) {
            (ui.dob ?: LocalDate.now()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = initialSelectedDateMillis)
        // Dismissing the dialog only hides it and changes no data.
        ProfileBirthdayDatePickerDialog({ showBirthdayDatePicker.value = false }) {
            ProfileBirthdayDatePickerContent(datePickerState)
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageContentHorizontalPadding)
            ) {
                GlassDialogButtonRow(
                    stringResource(R.string.common_confirm),
                    {
                        // Null when the user confirms without picking a day; in that case nothing
                        // is updated and the dialog just closes.
                        val selectedDateMillis = datePickerState.selectedDateMillis
                        if (selectedDateMillis != null) {
                            // Converted back through UTC to mirror the initial value, so
                            // 1990-05-12T00:00Z maps back to 12 May whatever the device zone.
                            val date = Instant.ofEpochMilli(selectedDateMillis)
                                .atZone(ZoneOffset.UTC)
                                .toLocalDate()
                            // The date is written into the UI state before either save call runs.
                            model.updateUi { it.copy(dob = date) }
                            // During onboarding only a local draft is kept.
                            if (profileGateActive) {
                                model.saveDraftToLocalPrefs()
                            } else {
                                model.saveToPrefs()
                            }
                        }
                        showBirthdayDatePicker.value = false
                    },
                    stringResource(R.string.common_cancel),
                    { showBirthdayDatePicker.value = false }
                )
            }
        }
    }
}

/*
 * Content of the edit-profile scaffold: a scrolling column (with its scrollbar) holding the email
 * card, the editable rows card and a hint line, and below it, only while the profile gate is
 * active, the go-to-home button. This is the plain-source form of the scaffold lambda whose
 * compiled form is ProfileScreenKt.kt.
 */
@Composable
private fun editProfileContent(
    showGoHome: Boolean,
    isSaving: Boolean,
    controller: NavHostController,
    isValid: State<Boolean>,
    model: EditProfileViewModel,
    profile: ProfileUi,
    entry: NavBackStackEntry,
    genderExpanded: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    occupationExpanded: MutableState<Boolean>,
    scenarioTypes: List<Int>,
    pad: PaddingValues,
) {
    Column(
        modifier = Modifier
            .padding(pad)
            .fillMaxSize()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // One scroll state drives both the scrollbar and the column, so they share one position.
        val scrollState = rememberScrollState()
        WithVerticalScrollbar(scrollState, Modifier.weight(1f)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 16.dp)
            ) {
                Spacer(Modifier.height(pageContentTopSpacing))
                CardSection {
                    ItemRow(title = stringResource(R.string.profile_email), value = profile.email)
                }
                Spacer(Modifier.height(AppDimens.componentGap))
                CardSection {
                    editProfileContent(
                        profile,
                        controller,
                        entry,
                        showGoHome,
                        genderExpanded,
                        model,
                        showDatePicker,
                        occupationExpanded,
                        scenarioTypes
                    )
                }
                Spacer(Modifier.height(AppDimens.componentGap))
                Text(
                    text = stringResource(
                        if (showGoHome) R.string.profile_complete_hint else R.string.profile_ai_accuracy_tip
                    ),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = textSecondary,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(AppDimens.componentGap))
            }
        }
        if (showGoHome) {
            // Disabled until the onboarding requirements are met, and while a save runs.
            val enabled = isValid.value && !isSaving
            PrimaryFullButton(
                text = stringResource(R.string.go_to_home),
                enabled = enabled,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
                onClick = remember(showGoHome, controller, isValid, model) {
                    { saveAndCompleteOrExit(showGoHome, controller, model, isValid) }
                }
            )
        }
    }
}

// Gives section content a full-width card with 14 dp corners on cardBackground.
@Composable
private fun CardSection(content: @Composable ColumnScope.() -> Unit) {
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        containerColor = cardBackground,
        content = content
    )
}

// During onboarding the profile is saved and onboarding completed (the view model then sends the
// navigate-to-main event); otherwise the screen is left.
private fun saveAndCompleteOrExit(
    profileGateActive: Boolean,
    navController: NavHostController,
    model: EditProfileViewModel,
    requirementsMet: State<Boolean>
) {
    if (profileGateActive) {
        if (!requirementsMet.value) return
        model.saveProfile(exitOnSuccess = true)
    } else {
        navController.popBackStack()
    }
}

// Opens the birthday picker dialog that EditProfileScreen draws.
private fun pickDate(showDatePicker: MutableState<Boolean>) {
    showDatePicker.value = true
}

// Calls onResumeFromChildScreen on every resume, so a nickname or scenarios changed on a child
// screen show up; the result removes the observer when the effect leaves.
private fun editProfileLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    model: EditProfileViewModel,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.onResumeFromChildScreen()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return EditProfileDisposable(lifecycleOwner, observer)
}

/*
 * Draws one row of a profile edit form: a fixed-height, full-width row with an optional divider
 * stacked below it. The title sits on the left and can carry a small red dot. The value takes the
 * remaining width, is right-aligned and cut off with an ellipsis. A 20dp slot on the right holds
 * an arrow or edit icon, and taps only register when a handler is passed.
 */
// One labelled row of the edit profile screen, with a title, a value,
// an optional arrow or edit icon, a required dot and a divider.
@Composable
private fun ItemRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    showArrow: Boolean = false,
    showEdit: Boolean = false,
    onClick: (() -> Unit)? = null,
    height: androidx.compose.ui.unit.Dp = com.example.dymestyandroid.ui.theme.AppDimens.listRowCompact,
    horizontalPadding: androidx.compose.ui.unit.Dp = com.example.dymestyandroid.ui.theme.AppDimens.spaceMd,
    trailingIconSpacing: androidx.compose.ui.unit.Dp = com.example.dymestyandroid.ui.theme.AppDimens.spaceSm,
    showBottomDivider: Boolean = false,
    showRequiredDot: Boolean = false
) {
    val primaryBlue = com.example.dymestyandroid.ui.theme.PrimaryBlue
    val dividerColor = com.example.dymestyandroid.ui.theme.DividerLight
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The caller's modifier goes on the outer Column, while the Row builds its own chain.
        // Inside with(UiUtil) the noRippleClick extension is in scope. The click comes before the
        // padding, so the whole row width, padding included, responds to taps.
        Row(
            modifier = with(UiUtil) {
                Modifier
                    .fillMaxWidth()
                    .height(height)
                    .background(androidx.compose.ui.graphics.Color.Transparent)
                    .noRippleClick(enabled = onClick != null) { onClick?.invoke() }
                    .padding(horizontal = horizontalPadding)
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // wrapContentWidth makes this box the size of the title text. The dot is aligned to
            // the box's top-right corner and offset 4dp right and 3dp up, so it sits just past the
            // title's last letter without changing the layout.
            Box(modifier = Modifier.wrapContentWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    text = title,
                    color = primaryBlue,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (showRequiredDot) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 4.dp, y = (-3).dp)
                            .size(6.dp)
                            .background(com.example.dymestyandroid.ui.theme.Error, CircleShape)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Row measures its unweighted children first: the title, the 12dp gap, the icon
            // spacing and the 20dp slot. This weighted text then gets whatever width is left, so a
            // long value is shortened rather than pushing the icon off the row. A value that is
            // blank or only whitespace shows the no-content string instead.
            Text(
                text = if (value.isBlank()) stringResource(com.example.dymestyandroid.R.string.record_detail_no_content) else value,
                color = primaryBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(trailingIconSpacing))
            // The 20dp slot is kept even when no icon is shown, so values in neighbouring rows end
            // at the same spot. If both flags are true, only the arrow is drawn.
            Box(modifier = Modifier.width(20.dp), contentAlignment = Alignment.CenterEnd) {
                if (showArrow) {
                    Icon(painter = painterResource(com.example.dymestyandroid.R.drawable.ic_right), contentDescription = null, tint = primaryBlue)
                } else if (showEdit) {
                    Icon(painter = painterResource(com.example.dymestyandroid.R.drawable.ic_edit), contentDescription = null, tint = primaryBlue)
                }
            }
        }
        // The padding comes before the background, so the 1dp line is inset by horizontalPadding
        // at both ends instead of spanning the full width.
        if (showBottomDivider) {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .padding(start = horizontalPadding, end = horizontalPadding)
                    .background(dividerColor)
            )
        }
    }
}

/*
 * Builds the profile screen's birthday date picker and the dialog that holds it. The picker
 * content puts an opaque rounded fill under a Material DatePicker that is laid out at a fixed
 * design width. BoxWithConstraints measures the width actually available, and that width goes to a
 * width-fitting modifier together with the design width. The dialog first asks GlassOverlay to
 * render its glass body over a backdrop. Only when that returns false does it draw a plain
 * fallback dialog, which gets the same dismiss callback and content.
 */
// Inner DatePicker design width (declared once, near the top of this file).

/**
 * DatePicker is an experimental Material 3 API, so the opt-in is required here. The caller owns
 * the state and reads the chosen date from it; this composable only renders that state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileBirthdayDatePickerContent(
    state: DatePickerState,
) {
    // The 22.dp passed by position equals the clip's corner radius, so the surface and its clip
    // share one rounding.
    LiquidGlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp)),
        22.dp,
    ) {
        // One color serves as both the backdrop box fill and the picker's containerColor, so the
        // picker has no visible edge against the fill behind it.
        val pickerOpaqueFill = HomeLiquidGlassParams.opaqueSurfaceColorForMaterialOverlay()
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // For example, if the parent allows 320.dp while the design width is 360.dp, both
            // values go to fitMaterialDatePickerWidth below.
            val pickerContentWidth = maxWidth
            // This Box is sized by the picker, and matchParentSize lets the fill take that size
            // without affecting how the Box is measured.
            Box(modifier = Modifier.fillMaxWidth()) {
                // Full-bleed opaque fill behind the picker.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(22.dp))
                        .background(pickerOpaqueFill),
                )
                // Setting title and headline to null and showModeToggle to false leaves only the
                // calendar area. Selected days and years are drawn in white on primaryBlue.
                DatePicker(
                    state = state,
                    modifier = Modifier
                        .width(ProfileBirthdayDatePickerLayoutWidth)
                        .fitMaterialDatePickerWidth(
                            designWidth = ProfileBirthdayDatePickerLayoutWidth,
                            availableWidth = pickerContentWidth,
                        ),
                    colors = DatePickerDefaults.colors(
                        containerColor = pickerOpaqueFill,
                        weekdayContentColor = textSecondary,
                        subheadContentColor = textPrimary,
                        navigationContentColor = primaryBlue,
                        yearContentColor = textPrimary,
                        currentYearContentColor = primaryBlue,
                        selectedYearContentColor = Color.White,
                        selectedYearContainerColor = primaryBlue,
                        dayContentColor = textPrimary,
                        selectedDayContentColor = Color.White,
                        selectedDayContainerColor = primaryBlue,
                        todayContentColor = primaryBlue,
                        todayDateBorderColor = primaryBlue,
                    ),
                    title = null,
                    headline = null,
                    showModeToggle = false,
                )
            }
        }
    }
}

@Composable
private fun ProfileBirthdayDatePickerDialog(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // GlassOverlay receives a lambda that takes a backdrop, and its Boolean result says whether
    // the glass version was shown.
    val glassReady = GlassOverlay { backdrop ->
        ProfileBirthdayDialogOverlayBody(
            backdrop = backdrop,
            onDismissRequest = onDismissRequest,
            content = content,
        )
    }
    // Plain dialog when the glass overlay is not shown.
    if (!glassReady) {
        // The fallback receives the same dismiss callback and content, so both paths behave the
        // same way for the caller.
        ProfileBirthdayDialogFallback(
            onDismissRequest = onDismissRequest,
            content = content,
        )
    }
}

/*
 * Shows the profile screen's birthday dialog as a full-screen modal overlay: a tappable dimmed
 * scrim sits under a centered glass card that holds the caller's column content. The system back
 * gesture and scrim taps both call the single onDismissRequest callback. The caller decides
 * whether the overlay stays in the composition.
 */
// Birthday dialog overlay body: draws the dialog over a dimmed scrim and animates
// its scale and fade in once it enters the composition.
@Composable
private fun ProfileBirthdayDialogOverlayBody(
    backdrop: Backdrop,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Back presses are caught while the overlay is composed, so system back closes the dialog
    // instead of leaving the screen.
    BackHandler(enabled = true, onBack = onDismissRequest)
    // Starting false makes the first frame draw at 0.92 scale with no scrim. Setting it to true
    // after the first composition gives both animations a change to run. Nothing sets it back to
    // false, so only the entry is animated.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }
    val dialogScale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.92f,
        animationSpec = tween(durationMillis = 180),
        label = "profileBirthdayDialogScale"
    )
    // This factor multiplies the scrim colour's own alpha. For example, a scrim colour at 0.5
    // alpha fades from 0 to 0.5 over 180 ms, not to full opacity.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "profileBirthdayDialogScrim"
    )
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The full-screen scrim is drawn first, so it sits behind the card. A tap anywhere outside
        // the card dismisses the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(glassDialogScrimColor.copy(alpha = glassDialogScrimColor.alpha * scrimAlpha))
                .noRippleClick(onClick = onDismissRequest)
        )
        // The system bar and IME padding keep the card clear of the bars and keyboard. Scale is
        // applied last, so it shrinks the card about its own center.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pageContentHorizontalPadding)
                .systemBarsPadding()
                .imePadding()
                .align(Alignment.Center)
                .scale(dialogScale),
            contentAlignment = Alignment.Center
        ) {
            // The card has its own no-op click handler, so a tap on the card runs that handler and
            // not the scrim's dismiss handler.
            LiquidGlassSurface(
                Modifier.fillMaxWidth().noRippleClick(onClick = {}),
                AppDimens.dialogCorner,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = AppDimens.dialogPaddingTop,
                            bottom = AppDimens.dialogPaddingBottom),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The content runs in ColumnScope, stacked from the top and centered
                    // horizontally inside the dialog's top and bottom padding.
                    content()
                }
            }
        }
    }
}

/*
 * Supplies a layout modifier that measures content at a fixed width and draws it shrunk through a
 * graphics layer so it fits narrower space.
 */
// Measures the content at its design width, then scales it down (never up) so it
// fits the available width, centering it horizontally.
private fun Modifier.fitMaterialDatePickerWidth(
    designWidth: Dp,
    availableWidth: Dp,
): Modifier = layout { measurable, constraints ->
    val designWidthPx = designWidth.roundToPx()
    // Clamping to the incoming max width keeps the reported layout width within the parent's
    // constraints.
    val availableWidthPx = availableWidth.roundToPx().coerceAtMost(constraints.maxWidth)
    // For a 360px design width and 300px available, scale is about 0.83; with 400px available it
    // stays at 1.
    val scale = minOf(1f, availableWidthPx / designWidthPx.toFloat())
    val placeable = measurable.measure(Constraints.fixedWidth(designWidthPx))
    val scaledWidth = (placeable.width * scale).roundToInt()
    val scaledHeight = (placeable.height * scale).roundToInt()

    // Layer scaling doesn't change the measured size, so the scaled height is reported here to
    // avoid leaving empty space below.
    layout(availableWidthPx, scaledHeight) {
        placeable.placeWithLayer(
            x = (availableWidthPx - scaledWidth) / 2,
            y = 0,
        ) {
            scaleX = scale
            scaleY = scale
            // A top-left origin makes the shrunk content start at the placement offset, so the
            // centering x computed above holds.
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
}

/*
 * Shows a full-screen dialog in which the caller's column content sits in a centred glass card
 * over a tinted scrim. Once composed, the dialog window loses its platform background, dimming and
 * width limit, so only the Compose scrim darkens the screen. The scrim records itself into a layer
 * backdrop, which is then provided through localLayerBackdrop so the glass surface above can
 * sample it. Tapping the scrim calls onDismissRequest, and taps on the card are consumed.
 */
// Glass-styled dialog with a scrim backdrop and a centred surface that hosts the caller's content.
@Composable
private fun ProfileBirthdayDialogFallback(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth false lets the content span the whole screen width.
    // decorFitsSystemWindows false lets it draw under the system bars, which is why the card
    // applies systemBarsPadding itself.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        // Make the dialog window transparent, undimmed and full-screen.
        DisposableEffect(Unit) {
            // The window is reached through the dialog's parent view. If that parent is not a
            // DialogWindowProvider, the cast yields null and every window call below is skipped.
            val window = (view.parent as? DialogWindowProvider)?.window
            window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            window?.setDimAmount(0f)
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            // The window changes are not reverted when the effect leaves composition.
            onDispose {}
        }
        // Only the scrim Box is given layerBackdrop, so this backdrop records just what that Box
        // draws.
        val liquidGlassDialogBackdrop = rememberLayerBackdrop {
            drawContent()
        }
        Box(modifier = Modifier.fillMaxSize()) {
            // The scrim is declared first, so it lies beneath the card for both drawing and
            // hit-testing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .layerBackdrop(liquidGlassDialogBackdrop)
                    .background(glassDialogScrimColor)
                    .noRippleClick(onClick = { onDismissRequest() }),
            )
            // LiquidGlassSurface and the caller's content read this backdrop from
            // localLayerBackdrop instead of any outer one.
            CompositionLocalProvider(localLayerBackdrop provides liquidGlassDialogBackdrop) {
                // imePadding adds the keyboard's inset as padding, so the centred card moves clear
                // of the keyboard when it opens.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding)
                        .systemBarsPadding()
                        .imePadding()
                        .align(Alignment.Center),
                    contentAlignment = Alignment.Center,
                ) {
                    // The empty click handler consumes taps on the card, so they never reach the
                    // scrim and dismiss the dialog.
                    LiquidGlassSurface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .noRippleClick(onClick = {}),
                        cornerRadius = AppDimens.dialogCorner,
                    ) {
                        // The caller's content runs in this ColumnScope, so it is centred
                        // horizontally and can use ColumnScope modifiers.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    top = AppDimens.dialogPaddingTop,
                                    bottom = AppDimens.dialogPaddingBottom,
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            content = content,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Each helper returns the holder's value at the moment of the call, so a read made during
 * composition is tracked by Compose, and a later change to that holder causes recomposition.
 */
// This file is one part of the ProfileScreen top-level declarations. It holds small helpers
// that read values out of Compose State holders for the edit-profile and birthday dialog screens.
private fun readEditProfileState(state: androidx.compose.runtime.State<EditProfileViewState>) = state.value

private fun readEditProfileFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readEditProfileText(state: androidx.compose.runtime.State<String>): String = state.value

/**
 * Both overlay helpers read their holder the same way, so which float each one returns depends
 * only on the State the caller passes in.
 */
private fun firstBirthdayOverlayValue(state: androidx.compose.runtime.State<Float>): Float = state.value

private fun secondBirthdayOverlayValue(state: androidx.compose.runtime.State<Float>): Float = state.value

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
        title = stringResource(R.string.profile_nickname),
        value = ui.nickname,
        showArrow = true,
        onClick = remember(controller) { {
            controller.navigate("profile/edit/nickname")
        } },
        showBottomDivider = true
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
            title = stringResource(R.string.profile_gender),
            value = ui.gender.getDisplayName(),
            showArrow = true,
            onClick = remember { { genderExpanded.value = true } },
            showBottomDivider = true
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
            minWidth = 200.dp,
            maxWidth = 200.dp,
            maxHeight = 240.dp,
            matchAnchorWidth = false,
            alignToAnchorEnd = false,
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
        title = stringResource(R.string.profile_birthday),
        value = ui.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE).orEmpty(),
        showArrow = true,
        onClick = remember { { pickDate(showDatePicker) } },
        showBottomDivider = true
    )

    // The lambda is keyed on ui, so it is rebuilt whenever the profile changes and always writes
    // the current country. showDot puts the notice dot on this row while useNotice is true.
    ItemRow(
        title = stringResource(R.string.profile_country),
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
        showBottomDivider = true,
        showRequiredDot = useNotice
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
            title = stringResource(R.string.profile_occupation),
            value = ui.occupation,
            showArrow = true,
            onClick = remember { { occupationExpanded.value = true } },
            showBottomDivider = true,
            showRequiredDot = useNotice
        )
        // Each resource ID resolves to its localized string on every composition. setOccupation
        // stores that displayed text, and the highlight compares ui.occupation to it, so a value
        // stored in another locale or spelling highlights nothing.
        val occupations = OCCUPATION_OPTIONS_RES_IDS.map { stringResource(it) }
        val occupationListHeight = 320.dp
        // The overlay scrolls its content once the list is taller than maxHeight, so the long
        // occupation list (design height occupationListHeight) scrolls inside the 260dp panel.
        GlassAnchoredDropdownOverlay(
            expanded = occupationExpanded.value,
            anchorOffset = occAnchorOffset.value,
            anchorSize = occAnchorSize.value,
            onDismissRequest = remember { { occupationExpanded.value = false } },
            minWidth = 220.dp,
            maxWidth = 220.dp,
            maxHeight = 260.dp,
            matchAnchorWidth = false,
            alignToAnchorEnd = false,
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
