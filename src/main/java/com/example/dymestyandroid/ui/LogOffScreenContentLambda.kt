/*
 * Draws the log-off confirmation card: a white rounded column with a title and a row holding a
 * cancel button and a confirm button. Invoking an instance composes the card from the context,
 * user, navigation, coroutine scope, UI state and two mutable flags it was built with. Cancel only
 * sets confirmLogOff to false, so hiding the card is left to whoever reads that flag. Confirm
 * sends a missing user back to login, or else launches deactivateAccount in the given scope with
 * uiState and the haveLogOffDialog flag.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.ui.theme.checkBoxTextColor
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 注销账号页面内容lambda类
 * */
class LogOffScreenContentLambda(
    private val context: Context,
    private val user: UserPrefs.User?,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val uiState: SimpleUiStateManager,
    private val confirmLogOff: MutableState<Boolean>,
    private val haveLogOffDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {

        // Padding comes before background in the chain, so the white rounded fill is inset 40dp on
        // each side instead of spreading under the padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp)
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(18.dp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(22.dp))
            Text(
                modifier = Modifier.padding(horizontal = 10.dp),
                text = context.getString(R.string.log_off),
                color = checkBoxTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This lambda is remembered without keys, so one instance is kept across
                // recompositions; it only writes false into the class's confirmLogOff state.
                UiUtil.ImageButtonClick(
                    onClick = remember { { confirmLogOff.value = false } },
                    modifier = Modifier.border(1.dp, primaryBlue, RoundedCornerShape(18.dp)),
                    text = context.getString(R.string.common_cancel),
                    textSize = 18,
                    textColor = primaryBlue
                )
                // The lambda is keyed on the values it captures, so it is rebuilt whenever any of
                // them changes and does not keep an older user or scope.
                val confirm:()-> Unit = remember(user, navController, scope, uiState, context) {
                    {
                        // A null user cannot be deactivated, so the case is logged as a warning
                        // and routed to login; otherwise deactivateAccount runs in a coroutine
                        // launched in the passed scope.
                        if (user == null) {
                            Timber.tag("LogOffScreen").w("user is null when deactivate clicked")
                            // popUpTo(0) with inclusive pops the entire back stack, which leaves
                            // login as the only entry so Back cannot return here.
                            navController.navigate("login") { popUpTo(0) { inclusive = true } }
                        } else scope.launch { deactivateAccount(scope, uiState, user, context, haveLogOffDialog) }
                    }
                }
                UiUtil.ImageButtonClick(
                    onClick = confirm,
                    modifier = Modifier.background(
                        primaryBlue, RoundedCornerShape(18.dp)
                    ),
                    text = context.getString(R.string.common_confirm),
                    textSize = 18,
                    textColor = Color.White
                )
            }
            Spacer(modifier = Modifier.height(22.dp))
        }
    }
}
