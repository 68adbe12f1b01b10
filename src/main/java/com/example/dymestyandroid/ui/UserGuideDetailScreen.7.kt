/*
 * Renders user-guide content: a Markdown block whose single line breaks become hard breaks, and a
 * tappable button that opens a guide link. A tap goes from GuideActionButton to dispatchGuideJump,
 * which resolves the url and type into an action. That action then navigates to the in-app webview
 * route or hands the link to an external ACTION_VIEW intent.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.locale.startActivitySafely
import com.example.dymestyandroid.support.UserGuideActionUi
import com.example.dymestyandroid.support.UserGuideOpenAction
import com.example.dymestyandroid.support.UserGuideOpenUrlParser
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.example.dymestyandroid.ui.theme.UserGuideColors
import com.halilibo.richtext.ui.material3.RichText
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * 跳转按钮：展示 action.label（为空时展示 url），点击后按类型分发跳转。
 */
@Composable
private fun GuideActionButton(
    ui: UserGuideActionUi,
    controller: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on controller, context and ui, so the click lambda is rebuilt only when one of them
    // changes and otherwise survives recomposition.
    val onClick: () -> Unit = remember(controller, context, ui) {
        {
            dispatchGuideJump(
                navController = controller,
                context = context,
                url = ui.url,
                type = ui.type,
                title = ui.label,
            )
        }
    }
    // A blank label (empty or whitespace only) falls back to showing the raw url, so the button
    // never renders without text.
    Text(
        text = ui.label.takeIf { it.isNotBlank() } ?: ui.url,
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(UserGuideColors.primary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .fillMaxWidth(),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
}

private fun dispatchGuideJump(
    navController: NavHostController,
    context: Context,
    url: String,
    type: String,
    title: String,
) {
    // A blank type is replaced by "system-webview" before resolving, so the parser always receives
    // a non-blank type.
    val action = UserGuideOpenUrlParser.resolve(url, type.ifBlank { "system-webview" })
    when (action) {
        is UserGuideOpenAction.LoadInAppWebView -> {
            // A blank title becomes a single space, so the title query value is never empty.
            // URLEncoder form-encodes it, turning that space into "+".
            val encodedTitle = URLEncoder.encode(
                title.ifBlank { " " },
                StandardCharsets.UTF_8.name(),
            )
            // Escapes characters such as "&", "?" and "=" so the target url stays a single query
            // value and cannot split the route's parameters.
            val encodedUrl = Uri.encode(action.url)
            navController.navigate("webview?title=$encodedTitle&url=$encodedUrl")
        }
        is UserGuideOpenAction.OpenSystemBrowser -> {
            // FLAG_ACTIVITY_NEW_TASK lets the intent start even when context is not an Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(action.url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivitySafely(intent)
        }
        UserGuideOpenAction.Ignore -> {
            // Even when the parser ignores the link, a url starting with "http" (which also
            // matches "https") is still opened externally; anything else does nothing.
            if (url.startsWith("http")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivitySafely(intent)
            }
        }
    }
}

// 只把"单个换行"升级为换行（追加两个半角空格 + \n）；空行（多个换行）保持原样（仍是段落分隔）。
// 用 regex 一次性匹配 \n\n+ 之外的独立 \n，把它们统一后处理替换。
private val SINGLE_NEWLINE_BREAKS = Regex("(?<!\\n)\\n(?!\\n)")

fun enableGuideMarkdownBreaks(text: String): String {
    if (text.isEmpty()) return text
    // 没有换行就原样返回（避免无意义分配）
    if ('\n' !in text && '\r' !in text) return text
    // CRLF is handled first so "\r\n" becomes one "\n" rather than two. For example, "a\r\nb"
    // becomes "a\nb", and then "a  \nb".
    val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
    // Each lone "\n" gets two trailing spaces, a Markdown hard break, while runs like "a\n\nb"
    // match nothing and stay paragraph breaks.
    return SINGLE_NEWLINE_BREAKS.replace(normalized, "  \n")
}

@Composable
private fun GuideMarkdown(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 24.sp,
) {
    // Sets the default color, size and line height that the RichText content inherits.
    ProvideTextStyle(
        value = TextStyle(
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
        ),
    ) {
        RichText(modifier = modifier.fillMaxWidth()) {
            AiChatMarkdown(enableGuideMarkdownBreaks(text), false)
        }
    }
}
