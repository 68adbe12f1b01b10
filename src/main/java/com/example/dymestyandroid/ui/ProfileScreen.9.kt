/*
 * Each helper returns the holder's value at the moment of the call, so a read made during
 * composition is tracked by Compose, and a later change to that holder causes recomposition.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.EditProfileViewState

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
