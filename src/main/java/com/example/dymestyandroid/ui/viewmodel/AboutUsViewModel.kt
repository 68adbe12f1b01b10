/*
 * About-us page state: the installed app's version name and build number, read once from the
 * package manager. A package that cannot be read leaves both empty.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class AboutUsUiState(
    val versionName: String = "",
    val buildNumber: String = ""
)

class AboutUsViewModel(
    private val context: Context
) : ViewModel() {

    private val _uiState = MutableStateFlow(AboutUsUiState())
    val uiState: StateFlow<AboutUsUiState> = _uiState.asStateFlow()

    init {
        loadVersion()
    }

    private fun loadVersion() {
        val info = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        }.getOrNull() ?: return
        _uiState.value = AboutUsUiState(
            versionName = info.versionName.orEmpty(),
            buildNumber = info.longVersionCode.toString()
        )
    }
}
