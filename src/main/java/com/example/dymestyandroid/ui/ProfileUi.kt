package com.example.dymestyandroid.ui

import java.time.LocalDate

/** In-memory editable profile form. */
data class ProfileUi(
    val id: Long = 0L,
    val email: String = "",
    val nickname: String = "",
    val phone: String = "",
    val gender: Gender = Gender.PREFER_NOT_TO_SAY,
    val dob: LocalDate? = null,
    val country: String = "",
    val occupation: String = ""
)
