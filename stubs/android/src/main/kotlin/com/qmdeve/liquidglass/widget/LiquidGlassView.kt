/*
 * Stand-in for LiquidGlassView (com.qmdeve.liquidglass:core 1.1.0), which no registry serves.
 * The real view samples the bound ViewGroup and draws it refracted and blurred; this one draws a
 * plain rounded pane in the tint colour over whatever lies behind it. Only the members the app
 * calls (ui/components/common/HomeGlassSurface.kt). Drag, elastic and touch effects are accepted
 * and kept, but the pane never moves.
 */
package com.qmdeve.liquidglass.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class LiquidGlassView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var draggable = true
    private var elastic = true
    private var touchEffect = true
    private var cornerRadius = 0f
    private var refractionHeight = 0f
    private var refractionOffset = 0f
    private var blurRadius = 0f
    private var dispersion = 0f
    private var tintRed = 1f
    private var tintGreen = 1f
    private var tintBlue = 1f
    private var tintAlpha = 0f
    private var boundGroup: ViewGroup? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setDraggableEnabled(enabled: Boolean) { draggable = enabled }

    fun setElasticEnabled(enabled: Boolean) { elastic = enabled }

    fun setTouchEffectEnabled(enabled: Boolean) { touchEffect = enabled }

    fun setCornerRadius(radius: Float) { cornerRadius = radius; invalidate() }

    fun setRefractionHeight(height: Float) { refractionHeight = height }

    fun setRefractionOffset(offset: Float) { refractionOffset = offset }

    fun setBlurRadius(radius: Float) { blurRadius = radius }

    fun setDispersion(value: Float) { dispersion = value }

    fun setTintColorRed(value: Float) { tintRed = value.coerceIn(0f, 1f); invalidate() }

    fun setTintColorGreen(value: Float) { tintGreen = value.coerceIn(0f, 1f); invalidate() }

    fun setTintColorBlue(value: Float) { tintBlue = value.coerceIn(0f, 1f); invalidate() }

    fun setTintAlpha(value: Float) { tintAlpha = value.coerceIn(0f, 1f); invalidate() }

    /** Remembers the group whose content the glass shows; binding the same group again is a no-op. */
    fun bind(group: ViewGroup) {
        if (boundGroup === group) return
        boundGroup = group
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.setARGB(
            (tintAlpha * 255).toInt(),
            (tintRed * 255).toInt(),
            (tintGreen * 255).toInt(),
            (tintBlue * 255).toInt(),
        )
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }
}
