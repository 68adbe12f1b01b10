/*
 * Shows Gmail and Outlook rows, each offering to bind or unbind that mail account. The view
 * model's mailAccountState goes through bindingFor, which turns each provider's flags into a
 * BindingState. That state picks both the row's tap action and the look of its chip. Tapping an
 * unbound row starts Google sign-in through an activity-result launcher, or Outlook sign-in with
 * the host Activity. Tapping a bound row asks the view model to unbind. While either unbind runs,
 * the system back, the top-bar back and every bind or unbind action are ignored.
 */
package com.example.dymestyandroid.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.diag.TrackPageEnterLeave
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.layout.AppTopBar
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.ui.viewmodel.ScheduleViewModel
import timber.log.Timber

// 在 Compose 环境里拿到 Activity（用于 Outlook 登录）
private fun findHostActivity(context: Context): Activity? {
    // LocalContext can be a ContextWrapper around the Activity rather than the Activity itself, so
    // this follows baseContext until it finds an Activity. It returns null on the first context
    // that is neither.
    var ctx: Context? = context
    while (ctx != null) {
        when (ctx) {
            is Activity -> return ctx
            is ContextWrapper -> ctx = ctx.baseContext
            else -> return null
        }
    }
    // Reached only when some wrapper's baseContext was null.
    return null
}

@Composable
fun AddMailAccountScreen(
    navController: NavHostController,
    viewModel: ScheduleViewModel = scheduleActivityViewModel()
) {
    val context = LocalContext.current
    TrackPageEnterLeave(context, "schedule", "AddMailAccountViewController")
    // The local functions below read .value when they run, so a click sees the latest flags rather
    // than those from an older composition.
    val mailAccountState = viewModel.mailAccountState.collectAsStateWithLifecycle()

    // 解绑进行中屏蔽系统返回
    val mailBusy = mailAccountState.value.unbindingGmail || mailAccountState.value.unbindingOutlook
    // When enabled, this handler consumes the back press, and its empty body makes back do nothing
    // while unbinding. When disabled, back navigates as usual.
    BackHandler(enabled = mailBusy) {
        // 做为“拦截器”，这里什么都不做
    }

    // Runs once each time the screen enters composition, so bindings changed elsewhere show up on
    // return.
    LaunchedEffect(Unit) {
        viewModel.refreshMailBindingsFromPrefs()
    }
    // collect stays suspended for as long as the screen is composed and is cancelled when it
    // leaves. It gets its own effect so the refresh above does not wait behind it.
    LaunchedEffect(Unit) {
        viewModel.mailEffects.collect(MailEffectCollector(context))
    }

    // Google 登录结果回调
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.onGoogleSignInActivityResult(result.resultCode, result.data)
    }

    // mailBusy is the value from the current composition; an unbind in progress blocks a new
    // sign-in.
    fun signInWithGoogle() {
        if (mailBusy) return
        googleSignInLauncher.launch(viewModel.googleSignInIntent())
    }

    fun signInWithOutlook() {
        if (mailBusy) return
        // signInOutlook needs an Activity. If none can be found, the tap is logged and dropped
        // with no feedback to the user.
        val act = findHostActivity(context)
        if (act == null) {
            Timber.tag("AddMailAccount").e("无法解析 Activity")
            return
        }
        viewModel.signInOutlook(act)
    }

    fun unbindAccount(name: String) {
        if (mailBusy) return
        // Names other than the two literals do nothing.
        when (name) {
            "Gmail" -> viewModel.unbindGmail()
            "Outlook" -> viewModel.unbindOutlook()
        }
    }

    // Unbinding is checked before bound, so a row being unbound shows the spinner even though it
    // is still flagged bound. Example: unbindingGmail=true and gmailBound=true give Unbinding. Any
    // other name gives NotBinding.
    fun bindingFor(name: String): BindingState = when (name) {
        "Gmail" -> {
            when {
                mailAccountState.value.unbindingGmail ->  BindingState.Unbinding
                mailAccountState.value.gmailBound ->  BindingState.IsBinding
                else ->  BindingState.NotBinding
            }
        }
        "Outlook" -> {
            when {
                mailAccountState.value.unbindingOutlook ->  BindingState.Unbinding
                mailAccountState.value.outlookBound ->  BindingState.IsBinding
                else ->  BindingState.NotBinding
            }
        }
        else -> BindingState.NotBinding
    }

    // Pairs a drawable with a provider name. The name must match the string literals in
    // bindingFor, unbindAccount and itemOnClick exactly, or the row never binds.
    val tabItems = listOf(
        R.drawable.gmail_png to "Gmail",
        R.drawable.outlook_png to "Outlook"
    )

    AppLazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.spacedBy(pageContentTopSpacing)
    ) {

        // 顶部
        item {
            AppTopBar(
                title = stringResource(R.string.add_mail_title),
                onBackClick = {
                    // 解绑中禁止返回
                    if (!mailBusy) navController.popBackStack()
                },
                horizontalPadding = 20.dp,
            )
        }


        itemsIndexed(tabItems) { index, data ->

            val bindingState = bindingFor(data.second)
            // NotBinding starts the matching sign-in; anything else unbinds. An Unbinding row
            // never calls this, since MailAccountTabRow removes its click, and unbindAccount would
            // return early on mailBusy anyway.
            val itemOnClick: () -> Unit = {
                if (bindingState == BindingState.NotBinding) {
                    when (data.second) {
                        "Gmail" -> signInWithGoogle()
                        "Outlook" -> signInWithOutlook()
                        else -> {}
                    }
                } else {
                    unbindAccount(data.second)
                }
            }


            MailAccountTabRow(
                bindingState = bindingState,
                img = data.first,
                title = data.second,
                fontBig = 16,
                fontWeight = FontWeight.Normal,
                onClick = itemOnClick
            )

            // This spacer adds to the column's spacedBy gap, so rows are separated by twice
            // pageContentTopSpacing.
            Spacer(Modifier.height(pageContentTopSpacing))

        }

        // 底部留白
        item {
            Spacer(Modifier.height(pageContentTopSpacing))
        }
    }
}

/**
 * Draws one provider row as a glass card with icon, title and action chip. The whole row is the
 * tap target, except while unbinding.
 */
@Composable
fun MailAccountTabRow(
    bindingState: BindingState,
    img: Int,
    title:String,
    fontBig:Int,
    fontWeight: FontWeight,
    onClick: () -> Unit
){
    // Clicks are dropped only during Unbinding, so a bound row stays tappable to unbind.
    val clickable = bindingState != BindingState.Unbinding
    GlassCard(

        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .height(60.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (clickable)
                        Modifier.noRippleClick { onClick() }
                    else
                        Modifier
                )
                .padding(end = 6.dp)
            ,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .wrapContentWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
                ,
            ) {
                // 图标
                Image(
                    painter = painterResource(id = img),
                    contentDescription = "listFirstImage",
                    modifier = Modifier.aspectRatio(1f).fillMaxHeight().padding(20.dp),
                    contentScale = ContentScale.FillWidth,
                )
                // 标题
                Text(
                    text = title,
                    color = Color.Black,
                    fontSize = fontBig.sp,
                    fontWeight = fontWeight,
                )

            }
            // The chip is not clickable itself; taps reach onClick through the enclosing Row.
            MailAccountActionChip(
                bindingState = bindingState,
                fontBig = fontBig,
                fontWeight = fontWeight,
            )
        }
    }
}

/**
 * Draws the chip: a tinted "bind" capsule when unbound, and a grey capsule with white text
 * otherwise. While unbinding, a spinner replaces the text.
 */
@Composable
private fun MailAccountActionChip(
    bindingState: BindingState,
    fontBig: Int,
    fontWeight: FontWeight,
) {
    // Bound and unbinding share the grey backdrop, so the chip does not change colour when an
    // unbind starts.
    val backdropColor = when(bindingState){
        BindingState.NotBinding -> HomeLiquidGlassParams.defaultTint
        BindingState.IsBinding, BindingState.Unbinding -> Color(0xFFADADAD)
    }
    val textColor = when (bindingState){
        BindingState.NotBinding -> primaryBlue
        BindingState.IsBinding, BindingState.Unbinding -> Color.White
    }
    val bindText = stringResource(R.string.schedue_bind)
    // The two spaces on each side widen the label inside the capsule. This padded string also
    // serves as the invisible width placeholder below.
    val unbindText = "  ${stringResource(R.string.schedue_unbind)}  "
    val label = when (bindingState) {
        BindingState.NotBinding -> "  ${bindText}  "
        BindingState.IsBinding, BindingState.Unbinding -> unbindText
    }

    // The height follows the font size: fontBig 16 gives a 36dp capsule.
    GlassCapsule(
        height = (fontBig + 20).dp,
        tint = backdropColor,
    ) {

        Box(
            modifier = Modifier
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ){
            // 透明占位文字，使胶囊宽度在各状态下保持一致
            Text(
                text = unbindText,
                color = Color.Transparent,
                fontSize = fontBig.sp,
                fontWeight = fontWeight,
            )

            // Both branches are stacked over the transparent placeholder, so the capsule keeps its
            // width when the label swaps for the 18dp spinner.
            when(bindingState){
                BindingState.Unbinding -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = Color.White,strokeWidth = 2.dp
                    )
                }else ->{
                Text(
                    text = label,
                    color = textColor,
                    fontSize = fontBig.sp,
                    fontWeight = fontWeight,
                )
            }
            }
        }

    }
}
