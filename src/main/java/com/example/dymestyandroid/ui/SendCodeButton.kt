/*
 * Builds the send-code text button. It is enabled only for a valid email, a zero countdown and no
 * send in progress, and it shows the remaining seconds while cooling down. On tap, it checks the
 * network before asking the view model to send, passing whether mode is 0.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.state.RegisterUiState

/**
 * 发送验证码按钮
 * - 邮箱无效、倒计时未结束（countdown > 0）或正在发送时禁用
 * - 发送前先检查网络，再调用 viewModel.sendCode
 * - 第二个参数在 mode 为 0 时为 true
 */
@Composable
fun SendCodeButton(
    ctx: Context,
    viewModel: RegisterViewModel,
    mode: Int,
    email: MutableState<String>,
    uiState: State<RegisterUiState>
) {
    val emailValid = isValidEmail(email.value)
    // Only exactly 0 allows sending. For example, a countdown of 5 disables the button and labels
    // it "5s".
    val canSend = emailValid && uiState.value.countdown == 0
    // 冷却中显示剩余秒数（如 "30s"），否则显示"发送"
    val label = if (uiState.value.countdown == 0) {
        stringResource(R.string.common_send)
    } else {
        "${uiState.value.countdown}s"
    }
    // Enabled also requires sending to be false, so the button stays disabled while a request is
    // in flight.
    AppButton(
        text = label,
        onClick = {
            if (!requireNetworkForAuth(ctx)) return@AppButton
            viewModel.sendCode(
                email.value,
                mode == 0
            )
        },
        modifier = Modifier.height(40.dp),
        type = AppButtonType.TEXT,
        enabled = canSend && !uiState.value.sending
    )
}
