package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.layout.CardContentWithDividers
import com.example.dymestyandroid.ui.components.layout.NavigationListItem
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.borderPrimary
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.AboutUsViewModel
import kotlin.collections.mapOf

/**
 * Public entry point that forwards the navigation controller unchanged to the content composable.
 */
@Composable
fun AboutUsScreen(navController: NavHostController) {
    AboutUsScreenContent(navController = navController)
}

/**
 * Builds the page inside PageScaffold, where the back action pops the navigation back stack. The
 * content column stacks the logo, the link card, a flexible gap and the footer.
 */
@Composable
fun AboutUsScreenContent(navController: NavHostController) {
    val context = LocalContext.current

    // remember keeps one view model instance while this composable stays in the composition, so
    // recompositions don't rebuild it.
    val viewModel = remember { AboutUsViewModel(context) }
    // collectAsState turns the flow into Compose state, and reading it through the delegate makes
    // the footer recompose on each new emission.
    val uiState by viewModel.uiState.collectAsState()

    val version = uiState.versionName
    val copyright = uiState.buildNumber

    // Keys are fixed strings matched by the rows below. A key missing from the map yields null,
    // which the rows turn into an empty string that openUrl ignores.
    val navigate = remember {
        mapOf(
            "website" to "https://www.lumora.example",
            "facebook" to "https://www.facebook.com/share/example/",
            "tiktok" to "https://www.tiktok.com/%40lumora_official",
            "instagram" to "https://www.instagram.com/lumora"
        )
    }

    // innerPadding from the scaffold is applied first, so the content clears the scaffold's bars
    // before the page padding is added.
    PageScaffold(
        title = "",
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->

        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(
                    start = pageContentHorizontalPadding,
                    end = pageContentHorizontalPadding,
                    top = pageContentTopSpacing,
                    bottom = pageContentBottomPadding
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The column aligns children to the start, so the logo overrides this with its own
            // centre alignment.
            Image(
                painter = painterResource(id = R.drawable.logo_screen),
                contentDescription = "LUMORA Logo",
                modifier = Modifier
                    .size(200.dp)
                    .align(Alignment.CenterHorizontally)
            )

            Spacer(modifier = Modifier.height(40.dp))

            // Dividers sit only between rows, so four rows get three dividers.
            CardContentWithDividers {
                NavigationListItem(
                    title = stringResource(R.string.profile_website),
                    onClick = { openUrl(context, navigate["website"] ?: "") },
                    icon = {
                        Image(
                            painter = painterResource(R.drawable.ic_link_blue),
                            contentDescription = null
                        )
                    },
                    fontSize = 14.sp
                )
                HorizontalDivider(thickness = 0.5.dp, color = borderPrimary)

                NavigationListItem(
                    title = stringResource(R.string.profile_facebook),
                    onClick = { openUrl(context, navigate["facebook"] ?: "") },
                    icon = {
                        Image(
                            painter = painterResource(R.drawable.ic_facebook),
                            contentDescription = null
                        )
                    },
                    fontSize = 14.sp
                )
                HorizontalDivider(thickness = 0.5.dp, color = borderPrimary)

                NavigationListItem(
                    title = stringResource(R.string.profile_tiktok),
                    onClick = { openUrl(context, navigate["tiktok"] ?: "") },
                    icon = {
                        Image(
                            painter = painterResource(R.drawable.ic_tiktok),
                            contentDescription = null
                        )
                    },
                    fontSize = 14.sp
                )
                HorizontalDivider(thickness = 0.5.dp, color = borderPrimary)

                NavigationListItem(
                    title = stringResource(R.string.profile_instagram),
                    onClick = { openUrl(context, navigate["instagram"] ?: "") },
                    icon = {
                        Image(
                            painter = painterResource(R.drawable.ic_instagram),
                            contentDescription = null
                        )
                    },
                    fontSize = 14.sp
                )
            }

            // The weighted spacer after this one takes all remaining height and pushes the footer
            // to the bottom. This fixed gap keeps a minimum space when the content fills the page.
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            Spacer(modifier = Modifier.weight(1f))

            // navigationBarsPadding adds the system navigation bar inset below the footer, on top
            // of its 16 dp bottom padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.profile_copyright),
                    color = Color.Gray,
                    fontSize = 12.sp
                )

                Spacer(modifier = Modifier.height(4.dp))

                // versionName gets a "v" prefix, so a version of 1.2.0 shows as v1.2.0.
                Text(
                    text = "v$version",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Full-width row with a 20 dp icon, a 12 dp gap and the label. The label also serves as the icon's
 * content description.
 */
@Composable
fun SocialItem(iconRes: Int, text: String, onClick: () -> Unit) {
    Row(
        modifier = with(UiUtil) {
            Modifier
                .fillMaxWidth()
                .noRippleClick { onClick() }
        }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = text,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = text,
            color = textPrimary,
            fontSize = 14.sp
        )
    }
}

// Tries the TikTok apps first for TikTok links, then any handler, then a chooser.
private fun openUrl(context: android.content.Context, url: String) {
    // Blank input, including the empty fallback from the link rows, returns without launching
    // anything.
    if (url.isBlank()) return

    val uri = Uri.parse(url)
    // BROWSABLE limits matches to activities that accept links from a browser-like source.
    // NEW_TASK lets startActivity work from a Context that is not an Activity.
    val viewIntent = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // host is null for addresses without one, and orEmpty makes the TikTok check fail instead of
    // throwing.
    val host = uri.host.orEmpty()
    if (host.contains("tiktok", ignoreCase = true)) {
        // Packages are tried in list order, and the first one that launches wins.
        val packages = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")
        for (pkg in packages) {
            val opened = runCatching {
                // Intent(viewIntent) copies the intent, so setPackage does not pin the shared
                // viewIntent used by the later fallbacks. If a package is not installed,
                // startActivity throws and runCatching records a failure.
                context.startActivity(Intent(viewIntent).setPackage(pkg))
            }.isSuccess
            if (opened) return
        }
    }

    // Lets the system pick any matching handler. This also runs for TikTok links when neither app
    // opened.
    val opened = runCatching {
        context.startActivity(viewIntent)
    }.isSuccess
    if (!opened) {
        // The last resort shows an untitled chooser, with NEW_TASK added to the chooser intent
        // itself. Any failure here is swallowed, so a click can end with nothing opened.
        runCatching {
            context.startActivity(
                Intent.createChooser(viewIntent, null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
