/*
 * Shows one user guide by its id, backed by a UserGuideDetailViewModel that is built with the
 * Application and that id. The screen collects the view model's uiState and, on each emission,
 * picks one body: a network notice, a loading hint, a failure message, or the guide as an article
 * or as step cards. The page title comes from the loaded detail and otherwise from a string
 * resource. The back action pops the navigation stack.
 */
package com.example.dymestyandroid.ui

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuidePresentation
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.theme.UserGuideColors
import com.example.dymestyandroid.ui.viewmodel.UserGuideDetailViewModel

private const val TAG_UG_VIDEO = "UserGuideVideo"

/** 单个换行（前后都不是换行符） */
private val SINGLE_NEWLINE_BREAKS = Regex("(?<!\\n)\\n(?!\\n)")

@Composable
fun UserGuideDetailScreen(controller: NavHostController, guideId: Long) {
    val context = LocalContext.current
    // Keyed on guideId so a new id gets a new factory, but viewModel() only calls the factory when
    // the store has no UserGuideDetailViewModel yet.
    val factory = remember(guideId) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Passing the applicationContext keeps the view model from holding on to the
                // Activity context.
                val app = context.applicationContext as Application
                return UserGuideDetailViewModel(app, guideId) as T
            }
        }
    }
    val vm: UserGuideDetailViewModel = viewModel(factory = factory)
    // Each new uiState value recomposes the screen, which re-runs the title and branch choice
    // below.
    val uiState by vm.uiState.collectAsState()

    val fallbackTitle = stringResource(R.string.home_user_guide)
    // A missing or blank title falls back, so a detail whose title is "  " shows the
    // home_user_guide string.
    val title = uiState.detail?.title?.takeIf { it.isNotBlank() } ?: fallbackTitle
    // The lambda is remembered per controller and ends in Unit because popBackStack returns a
    // Boolean that the () -> Unit type can't return.
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack(); Unit } }

    PageScaffold(
        title = title,
        onBack = onBack,
        containerColor = Color.Transparent,
        contentHorizontalPadding = UserGuideColors.horizontalInset,
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .padding(inner),
            contentAlignment = Alignment.TopStart,
        ) {
            val detail = uiState.detail
            // Branch order matters: needNetworkFirst wins even when detail is loaded, loading
            // shows only while no detail exists so a reload keeps the old content, and a null
            // detail with loading false counts as a failure.
            when {
                uiState.needNetworkFirst -> {
                    CenterState(
                        text = stringResource(R.string.webview_support_need_network_first),
                        color = UserGuideColors.muted,
                    )
                }

                uiState.loading && detail == null -> {
                    CenterState(
                        text = stringResource(R.string.guide_loading),
                        color = UserGuideColors.muted,
                    )
                }

                detail == null -> {
                    CenterState(
                        text = stringResource(R.string.guide_load_failed),
                        color = UserGuideColors.error,
                    )
                }

                else -> {
                    // The when has no else, so adding a UserGuidePresentation value makes this
                    // fail to compile until it is handled.
                    when (detail.presentation) {
                        UserGuidePresentation.ARTICLE ->
                            UserGuideArticleBody(detail = detail, controller = controller)
                        UserGuidePresentation.STEPS ->
                            UserGuideCardsBody(steps = detail.steps, controller = controller)
                    }
                }
            }
        }
    }
}

/** 居中显示的状态提示文字 */
@Composable
private fun CenterState(text: String, color: Color) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The 64dp padding keeps long messages away from the screen edges while they stay
        // centered.
        Text(
            text = text,
            modifier = Modifier.padding(64.dp),
            color = color,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
