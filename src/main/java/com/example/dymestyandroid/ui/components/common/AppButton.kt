/*
 * Draws one app button whose look is picked by AppButtonType, with the caller supplying the text,
 * the click handler and optional icons. The TEXT and OTHER types use Material TextButton and
 * OutlinedButton. PRIMARY, SECONDARY and DANGER draw a GlassCapsule, which is made clickable by
 * hand and scales up while pressed. All types share one sizing modifier and one content padding.
 * While loading is true, every type swaps its label for a small spinner and ignores clicks.
 * ButtonContent lays out the icon and label row for the glass types.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.GlassDeleteRed
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.Color7B7B7B

/**
 * 按钮控件：按样式分 5 种，业务传文案。
 *
 * @param text        显示文案
 * @param onClick     点击回调
 * @param type        按钮样式类型，默认 [AppButtonType.PRIMARY]
 * @param enabled     是否可点击，默认 true
 * @param loading     是否显示加载中
 * @param fullWidth   是否占满可用宽度，默认 false
 * @param leadingIcon  左侧图标（可选），用于「带图标」样式
 * @param trailingIcon 右侧图标（可选），用于「带图标」样式
 * @param iconSize    图标尺寸，默认 20.dp
 * @param modifier    外层修饰
 */
@Composable
fun AppButton(
    text: String,
    fontSize: Int? = 16,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: AppButtonType = AppButtonType.PRIMARY,
    enabled: Boolean = true,
    loading: Boolean = false,
    fullWidth: Boolean = false,
    leadingIcon: Painter? = null,
    trailingIcon: Painter? = null,
    iconSize: Dp = 20.dp,
    /** 多行文案时的行高（sp），仅 [AppButtonType.OTHER] 白框有效 */
    contentLineHeightSp: TextUnit? = null,
    contentMaxLines: Int = 1,
    contentPadding: PaddingValues? = null,
    shape: Shape? = null,
    height: Dp = AppDimens.buttonHeight,
) {
    // A caller-supplied contentPadding replaces the default entirely. The default has horizontal
    // padding only, so the fixed height alone decides the vertical fit.
    val pad = contentPadding ?: PaddingValues(horizontal = AppDimens.buttonHorizontalPadding, vertical = 0.dp)
    // The branches are checked in order. With fullWidth = true, an OTHER button with
    // contentMaxLines = 3 still gets a fixed height, because the fullWidth branch wins.
    val sizedModifier =
        when {
            fullWidth -> modifier.fillMaxWidth().height(height)
            // Multi-line OTHER labels get height as a minimum rather than an exact value, so
            // wrapped text can make the button taller instead of being clipped. This happens when
            // a line height is given or more than one line is allowed.
            type == AppButtonType.OTHER && (contentLineHeightSp != null || contentMaxLines > 1) ->
                modifier.heightIn(min = height)
            else -> modifier.height(height).wrapContentWidth()
        }

    // Every branch reuses sizedModifier and pad. Size and padding rules therefore stay the same
    // across styles; only the colours, shape and click handling differ.
    when (type) {
        AppButtonType.TEXT -> {
            // enabled && !loading means a loading button cannot be clicked even when enabled is
            // true. This prevents repeat submits while work is in flight.
            TextButton(
                onClick = onClick,
                modifier = sizedModifier,
                enabled = enabled && !loading,
                colors =
                    ButtonDefaults.textButtonColors(
                        contentColor = PrimaryBlue,
                        disabledContentColor = TextPrimary.copy(alpha = 0.5f),
                    ),
                contentPadding = pad,
            ) {
                // The spinner replaces the whole label and both icons. Its size is a fixed 20.dp,
                // not iconSize.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = PrimaryBlue,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The Spacer sits inside the let block, so the gap only appears when a
                        // leading icon exists. A text-only button has no stray offset.
                        leadingIcon?.let {
                            Image(
                                modifier = Modifier.size(iconSize),
                                painter = it,
                                contentDescription = null,
                            )
                            Spacer(Modifier.width(AppDimens.spaceSm))
                        }
                        Text(
                            text = text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                        )
                        // This mirrors the leading icon, with the spacer placed first so the gap
                        // always sits between the text and the icon.
                        trailingIcon?.let {
                            Spacer(Modifier.width(AppDimens.spaceSm))
                            Image(
                                modifier = Modifier.size(iconSize),
                                painter = it,
                                contentDescription = null,
                            )
                        }
                    }
                }
            }
        }
        // A transparent pill with a white outline and white text. The border alpha drops from 0.5
        // to 0.25 when the button is disabled or loading, so the outline fades together with the
        // text.
        AppButtonType.OTHER -> {
            OutlinedButton(
                onClick = onClick,
                modifier = sizedModifier,
                enabled = enabled && !loading,
                shape = CircleShape,
                colors =
                    ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.White,
                        disabledContentColor = Color.White.copy(alpha = 0.5f),
                    ),
                border =
                    BorderStroke(
                        1.dp,
                        if (enabled && !loading) Color.White.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.25f),
                    ),
                contentPadding = pad,
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        leadingIcon?.let {
                            Image(
                                modifier = Modifier.size(iconSize),
                                painter = it,
                                contentDescription = null,
                            )
                            Spacer(Modifier.width(AppDimens.spaceSm))
                        }
                        // The text is fixed at 12.sp. When no contentLineHeightSp is given, the
                        // line height falls back to 12.sp, so wrapped lines stay tight.
                        // contentMaxLines caps how many lines can wrap inside the heightIn-sized
                        // button.
                        Text(
                            text = text,
                            modifier =
                                Modifier,
                            color = Color.Unspecified,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = contentLineHeightSp ?: 12.sp,
                            maxLines = contentMaxLines,
                        )
                        trailingIcon?.let {
                            Spacer(Modifier.width(AppDimens.spaceSm))
                            Image(
                                modifier = Modifier.size(iconSize),
                                painter = it,
                                contentDescription = null,
                            )
                        }
                    }
                }
            }
        }
        // The glass styles have no Material button underneath. Clicks, press feedback and disabled
        // state are all wired by hand on the capsule modifier below.
        AppButtonType.SECONDARY, AppButtonType.PRIMARY, AppButtonType.DANGER -> {
            // One remembered source is shared by pressScale and clickable. Press events from the
            // click handler are what drive the scale animation. Without remember, a new source
            // would be created on every recomposition and the press state would be lost.
            val interactionSource = remember { MutableInteractionSource() }
            // PRIMARY and SECONDARY use the same glass tint and differ only in text colour. Any
            // other type reaching this branch, which here can only be DANGER, gets the red tint.
            val glassTint =
                when (type) {
                    AppButtonType.PRIMARY -> HomeLiquidGlassParams.defaultTint
                    AppButtonType.SECONDARY -> HomeLiquidGlassParams.defaultTint
                    else -> GlassDeleteRed
                }
            // Content colour is chosen separately from the tint. For example, DANGER draws white
            // text and a white spinner on the red glass.
            val buttonContentColor =
                when (type) {
                    AppButtonType.PRIMARY -> PrimaryBlue
                    AppButtonType.SECONDARY -> Color7B7B7B
                    else -> Color.White
                }

            // indication = null turns off the default ripple, so the 1.04 press scale is the only
            // touch feedback. The clickable uses the same enabled && !loading rule as the Material
            // branches.
            val capsuleModifier = sizedModifier
                .pressScale(interactionSource, pressedScale = 1.04f)
                .then(
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled && !loading,
                        onClick = onClick,
                    )
                )
            // The capsule also receives height and fullWidth directly, in addition to the
            // already-sized modifier, so its own layout matches the chosen size.
            GlassCapsule(
                modifier = capsuleModifier,
                height = height,
                tint = glassTint,
                fillContent = fullWidth,
            ) {
                ButtonContent(
                    fullWidth = fullWidth,
                    loading = loading,
                    pad = pad,
                    leadingIcon = leadingIcon,
                    fontSize = fontSize,
                    text = text,
                    trailingIcon = trailingIcon,
                    iconSize = iconSize,
                    contentColor = buttonContentColor,
                )
            }
        }
    }
}

/**
 * Renders the glass button's inner row, or a spinner while loading. Padding and the width mode are
 * applied here, on the row itself. fillWidth defaults to fullWidth, so a full-width capsule
 * centres its content across the whole width.
 */
@Composable
private fun ButtonContent(
    fullWidth: Boolean,
    loading: Boolean,
    pad: PaddingValues,
    leadingIcon: Painter?,
    fontSize: Int?,
    text: String,
    trailingIcon: Painter?,
    iconSize: Dp,
    contentColor: Color,
    fontWeight: FontWeight = FontWeight.Normal,
    fillWidth: Boolean = fullWidth,
) {
    // The spinner takes contentColor, so it matches the text colour of each glass type, for
    // example blue on PRIMARY.
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = contentColor,
            strokeWidth = 2.dp,
        )
    } else {
        // The width modifier comes before padding, so the padding is inset inside the filled or
        // wrapped width rather than added around it.
        Row(
            modifier = Modifier
                .then(
                    if (fillWidth) {
                        Modifier.fillMaxWidth()
                    } else {
                        Modifier.wrapContentWidth()
                    },
                ).padding(pad),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // As in the other branches, the spacer exists only alongside its icon.
            leadingIcon?.let {
                Image(
                    modifier = Modifier.size(iconSize),
                    painter = it,
                    contentDescription = null,
                )
                Spacer(Modifier.width(AppDimens.spaceSm))
            }
            // A null fontSize falls back to 16. For example, passing 14 gives 14.sp and passing
            // null gives 16.sp. The weight comes from ButtonContent's own parameter, which
            // AppButton never overrides, so it is always Normal here.
            Text(
                text = text,
                modifier =
                    Modifier,
                color = contentColor,
                fontSize = (fontSize ?: 16).sp,
                fontWeight = fontWeight,
            )
            // The spacer comes first so the gap always sits between the label and the trailing
            // icon.
            trailingIcon?.let {
                Spacer(Modifier.width(AppDimens.spaceSm))
                Image(
                    modifier = Modifier.size(iconSize),
                    painter = it,
                    contentDescription = null,
                )
            }
        }
    }
}
