/*
 * Lets the signed-in user change their nickname. The text field starts from the remembered user's
 * nickname and is checked when Submit is pressed. Valid input goes to ChangeNicknameViewModel,
 * whose uiState sets the button's loading label, the field's error text, and the return to the
 * previous screen once it reports success. The only other state is a local flag that shows an
 * alert when the nickname is too long.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.AppTextField
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.viewmodel.ChangeNicknameViewModel
import com.example.dymestyandroid.utils.UserDataUtils

@Composable
fun ChangeNicknameScreen(navController: NavHostController) {
    ChangeNicknameScreenContent(navController)
}

@Composable
fun ChangeNicknameScreenContent(navController: NavHostController) {
    val context = LocalContext.current
    // Created with remember rather than a ViewModel provider, so this instance only survives
    // recompositions while the screen stays in composition; leaving and re-entering the screen
    // creates a new one with fresh state.
    val vm = remember { ChangeNicknameViewModel() }
    val uiState = vm.uiState.collectAsState()
    val (user, _) = UserDataUtils.rememberUser(context)
    // The typed nickname lives here, not in the view model, so it is lost whenever this composable
    // leaves composition.
    var nickname by remember { mutableStateOf("") }
    val isLoading = uiState.value.loading
    val errorMessage = uiState.value.error
    val showDialog = remember { mutableStateOf(false) }

    // 初始化昵称
    LaunchedEffect(user) {
        // Keyed on user, so each time the remembered user changes the field is reset to that
        // user's nickname, discarding any edits. A null user yields an empty field.
        nickname = user?.nickname ?: ""
        vm.loadNickname(context)
    }

    // 成功后返回
    LaunchedEffect(uiState.value.success) {
        // The effect restarts whenever the success flag changes, and it pops only when the flag is
        // true, so the initial false value never navigates.
        if (uiState.value.success) navController.popBackStack()
    }

    PageScaffold(
        title = stringResource(R.string.profile_change_nickname),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(top = pageContentTopSpacing, bottom = pageContentBottomPadding)
                .navigationBarsPadding()
        ) {
            // 内容区域
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = pageContentHorizontalPadding)
            ) {
                Text(
                    text = stringResource(R.string.profile_nickname),
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal
                )

                // 昵称输入框
                Spacer(modifier = Modifier.height(AppDimens.componentGap))

                // The field is marked as an error exactly when the view model holds a non-null
                // error message, and that message is shown beneath it.
                AppTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    label = stringResource(R.string.profile_nickname),
                    showDivider = true, // 需要分割线效果
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
                    isError = errorMessage != null,
                    errorMessage = errorMessage
                )
            }

            // 确认按钮（仅在修改昵称时可用）
            val submitText = if (isLoading) stringResource(R.string.app_processing) else stringResource(R.string.common_submit)
            // The button is enabled only when nothing is loading, the input is non-blank and it
            // differs from the stored nickname. For example, stored "Ann" and typed "Ann" keeps it
            // disabled. The click handler clears any previous error first, so a stale message
            // never sits beside a fresh attempt.
            AppButton(
                text = submitText,
                onClick = {
                    vm.clearError()

                    if (user == null) return@AppButton

                    // 验证新昵称
                    if (nickname.isBlank()) {
                        // 空昵称，清除错误状态
                        vm.clearError()
                        return@AppButton
                    } else if (nickname.length > 20) {
                        // 长度超过20字符：弹窗
                        showDialog.value = true
                        // The length counts UTF-16 chars: 20 chars passes to the update call,
                        // while 21 opens the alert and submits nothing.
                        return@AppButton
                    }

                    // 提交昵称修改
                    vm.updateNickname(context, user.id, nickname)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading && nickname.isNotBlank() && nickname != user?.nickname,
                loading = isLoading,
                type = AppButtonType.PRIMARY
            )
        }
    }
    val lengthMessage = stringResource(R.string.length_cannot_exceed_20_characters)

    // Declared after PageScaffold so it draws over the page. Its visibility follows showDialog
    // only, and closing it resets the flag so the next over-length submit can show it again.
    GlobalAlertDialog(
        visible = showDialog.value,
        titleText = "",
        message = lengthMessage,
        confirmText = stringResource(R.string.common_close),
        onDismiss = { showDialog.value = false }
    )
}
