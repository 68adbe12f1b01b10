/*
 * Profile fields with a default for each, so ProfileData() builds a blank profile whose dob is
 * null.
 */
package com.example.dymestyandroid.ui.viewmodel

import java.time.LocalDate

data class ProfileData(
    val id: Long = 0,
    val email: String = "",
    val nickname: String = "",
    val phone: String = "",
    val gender: Int = 3,
    val dob: LocalDate? = null,
    val country: String = "",
    val occupation: String = ""
)
