/*
 * Reconciles the profile form state (ProfileUi) with server profile data while protecting edits
 * the user has not saved. Gender is converted to and from stored integers, and birthdays are
 * parsed from ISO strings, with null on any failure. toSnapshot produces a plain-value copy of the
 * editable fields, and equality of snapshots decides whether the form is dirty. The after-save
 * merge compares the current form with a snapshot taken when the save request was sent, so callers
 * must capture that snapshot before sending.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.UserInfoResp
import com.example.dymestyandroid.model.User
import java.time.LocalDate
import java.time.format.DateTimeFormatter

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
        uid = remote.uid,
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
            uid = server.id,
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
        uid = server.id,
        email = server.email,
        nickname = mergedNick,
        gender = mergedGenderValue,
        dob = mergedDob,
        country = mergedCountry,
        occupation = mergedOccupation
    )
}
