/*
 * Provides a FrameLayout that clips its children to a rounded rectangle over a translucent white
 * background, with optional background blur on API 31 and newer. The outline provider reads
 * cornerRadiusPx and the current view size each time the outline is recomputed, so both applyStyle
 * and onSizeChanged invalidate it. The blur setter is looked up once by reflection and cached in
 * the companion. Every failure is swallowed, so a missing method only leaves the view unblurred.
 */
package com.example.dymestyandroid.ui.components.common

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import java.lang.reflect.Method

/**
 * 圆角裁剪的毛玻璃容器：以半透明白色作为背景，
 * 在 API 31+ 上通过反射调用 setBackgroundBlurRadius 设置背景模糊。
 */
class GlassBackdropLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var blurRadiusPx: Int = 0
    private var cornerRadiusPx: Float = 0f
    private var frostAlpha: Float = 0.06f

    init {
        setWillNotDraw(false)
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(
                    0,
                    0,
                    view.width,
                    view.height,
                    cornerRadiusPx,
                )
            }
        }
        applyBackground()
    }

    fun applyStyle(blurRadiusPx: Int, cornerRadiusPx: Float, frostAlpha: Float) {
        this.blurRadiusPx = blurRadiusPx
        this.cornerRadiusPx = cornerRadiusPx
        // Clamped to 0..1 here, then applyBackground turns it into an alpha byte: the default 0.06
        // becomes 15.
        this.frostAlpha = frostAlpha.coerceIn(0f, 1f)
        applyBackground()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyBackgroundBlurRadius(this, blurRadiusPx.coerceAtLeast(0))
        }
        invalidateOutline()
    }

    private fun applyBackground() {
        // The alpha never drops below 1, so even a frostAlpha of 0 keeps a barely visible
        // ColorDrawable rather than a fully transparent one.
        val alpha = (frostAlpha * 255).toInt().coerceIn(1, 255)
        background = ColorDrawable(Color.argb(alpha, 255, 255, 255))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The outline rectangle uses width and height, so it must be rebuilt whenever the size
        // changes.
        invalidateOutline()
    }

    override fun onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Clears the blur before the view leaves the window; nothing in this class restores it
            // on reattach unless applyStyle is called again.
            applyBackgroundBlurRadius(this, 0)
        }
        super.onDetachedFromWindow()
    }

    companion object {
        // 缓存反射查找到的方法；低于 API 31 或查找失败时为 null。
        private val setBackgroundBlurRadiusMethod: Method? by lazy {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    View::class.java.getMethod("setBackgroundBlurRadius", Int::class.javaPrimitiveType)
                }.getOrNull()
            } else null
        }

        private fun applyBackgroundBlurRadius(view: View, radius: Int) {
            runCatching {
                setBackgroundBlurRadiusMethod?.invoke(view, radius)
            }
        }
    }
}
