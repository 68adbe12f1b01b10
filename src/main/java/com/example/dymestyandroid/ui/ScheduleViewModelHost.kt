/*
 * Gives Compose screens view models from the right owner. Two are shared by the whole Activity
 * through the Android application factory. The record detail one belongs to a navigation back
 * stack entry. Each call reuses the instance its owner already holds.
 */
package com.example.dymestyandroid.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.example.dymestyandroid.locale.LocalActivity
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryViewModel
import com.example.dymestyandroid.ui.viewmodel.ScheduleViewModel

/** 현재 Activity 범위의 ScheduleViewModel을 돌려준다. */
@Composable
fun scheduleActivityViewModel(): ScheduleViewModel {
    // The cast throws unless the Activity is a ComponentActivity, which is what provides the view
    // model store.
    val activity = LocalActivity.current as ComponentActivity
    // Scoping to the Activity rather than to the nearest owner keeps one instance for every screen
    // in that Activity.
    return viewModel(
        viewModelStoreOwner = activity,
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application),
        extras = if (activity is HasDefaultViewModelProviderFactory) {
            activity.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
}

/** 현재 Activity 범위의 RecordHistoryViewModel을 돌려준다. */
@Composable
fun recordHistoryActivityViewModel(): RecordHistoryViewModel {
    // This uses the same owner, factory and extras as the schedule model, so both live in the
    // Activity's store.
    val activity = LocalActivity.current as ComponentActivity
    return viewModel(
        viewModelStoreOwner = activity,
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application),
        extras = if (activity is HasDefaultViewModelProviderFactory) {
            activity.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
}

/** 백스택 항목 범위의 RecordDetailViewModel을 돌려준다. 항목의 인자를 SavedStateHandle 기본값으로 넘긴다. */
@Composable
fun recordDetailViewModel(backStackEntry: NavBackStackEntry): RecordDetailViewModel {
    // The factory gets the application context once and hands it to each RecordDetailViewModel it
    // builds.
    val app = LocalContext.current.applicationContext as Application
    return viewModel(
        viewModelStoreOwner = backStackEntry,
        factory = object : AbstractSavedStateViewModelFactory(backStackEntry, backStackEntry.arguments) {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                key: String,
                modelClass: Class<T>,
                handle: SavedStateHandle,
            ): T = RecordDetailViewModel(app, handle) as T
        },
        extras = if (backStackEntry is HasDefaultViewModelProviderFactory) {
            backStackEntry.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
}
