/*
 * Shows a localized sentence with two underlined, colored labels that can be tapped. The five
 * string resources are resolved first, and the labels are formatted into the sentence. labelStart
 * then locates each label, and the annotated text tags each found range with its tag resource
 * value under "TOS" or "PP". On a tap, ClickableText looks up the annotations at the offset and
 * passes the label and that value to onLinkClick. Both remember blocks recompute only when their
 * listed inputs change.
 */
package com.example.dymestyandroid.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

@Composable
fun MultiLanguageTermsAndPrivacyText(
        @StringRes textRes: Int,
        @StringRes firstLabelRes: Int,
        @StringRes secondLabelRes: Int,
        @StringRes tosTagRes: Int,
        @StringRes privacyTagRes: Int,
        modifier: Modifier = Modifier,
        style: TextStyle = LocalTextStyle.current,
        textColor: Color = Color.White,
        linkColor: Color = Color.Blue,
        onLinkClick: (label: String, tag: String) -> Unit = { _, _ -> }
) {
    val rawText = stringResource(textRes)
    val first = stringResource(firstLabelRes)
    val second = stringResource(secondLabelRes)
    val tag1 = stringResource(tosTagRes)
    val tag2 = stringResource(privacyTagRes)

    // The labels fill the placeholders in order. For example, "Agree to %1$s and %2$s" with
    // "Terms" and "Privacy" gives "Agree to Terms and Privacy".
    val fullText = remember(rawText, first, second) { String.format(rawText, first, second) }

    val annotatedText =
            remember(fullText, rawText, first, second, linkColor, tag1, tag2) {
                // Link ranges come from where the placeholders land in the formatted text. In the
                // example, start1 = 7 and end1 = 12. A label is searched for in the text only when
                // its placeholder is missing from the sentence.
                val marked = String.format(rawText, "\u0001", "\u0002")
                // Single control characters stand in for the labels in marked, so a marker's index
                // there can be mapped back to fullText.
                val start1 = labelStart(marked, fullText, "\u0001", first, first, second)
                val end1 = start1 + first.length
                val start2 = labelStart(marked, fullText, "\u0002", second, first, second)
                val end2 = start2 + second.length

                buildAnnotatedString {
                    append(fullText)

                    // A start of -1 means the label was not found, so that label gets neither an
                    // annotation nor a style.
                    if (start1 >= 0) {
                        addStringAnnotation(
                                tag = "TOS",
                                annotation = tag1,
                                start = start1,
                                end = end1
                        )
                        addStyle(
                                style = SpanStyle(
                                        color = linkColor,
                                        textDecoration = TextDecoration.Underline
                                ),
                                start = start1,
                                end = end1
                        )
                    }
                    if (start2 >= 0) {
                        addStringAnnotation(
                                tag = "PP",
                                annotation = tag2,
                                start = start2,
                                end = end2
                        )
                        addStyle(
                                style = SpanStyle(
                                        color = linkColor,
                                        textDecoration = TextDecoration.Underline
                                ),
                                start = start2,
                                end = end2
                        )
                    }
                }
            }

    // The textColor argument replaces any color set in style. Only the annotated ranges take
    // linkColor.
    ClickableText(
            text = annotatedText,
            modifier = modifier,
            style = style.copy(color = textColor),
            onClick = { offset ->
                annotatedText.getStringAnnotations("TOS", offset, offset).firstOrNull()?.let {
                    // The TOS and PP lookups run independently, so a tap on an offset covered by
                    // both ranges calls onLinkClick twice.
                    onLinkClick(first, it.item)
                }
                annotatedText.getStringAnnotations("PP", offset, offset).firstOrNull()?.let {
                    onLinkClick(second, it.item)
                }
            }
    )
}

/**
 * Gives the label's index in fullText. Any markers before this one are swapped back for the real
 * labels, and the length of that prefix is the answer.
 */
private fun labelStart(
        marked: String,
        fullText: String,
        marker: String,
        label: String,
        first: String,
        second: String
): Int {
    val i = marked.indexOf(marker)
    // This fallback returns the first match of the label anywhere in fullText, which may land
    // inside other words. It gives -1 when the label is absent.
    if (i < 0) return fullText.indexOf(label)
    return marked.substring(0, i).replace("\u0001", first).replace("\u0002", second).length
}
