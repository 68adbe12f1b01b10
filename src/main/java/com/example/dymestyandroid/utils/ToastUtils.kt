/*
 * Shows toast messages, either as a custom rounded card centred on screen or as a standard
 * platform toast. showCenterShort builds a padded TextView with a white rounded border sized from
 * screen density and attaches it to a short Toast with centre gravity. The other overloads pass
 * straight to Toast.makeText with a short or long duration.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

object ToastUtils {
    fun showCenterShort(context: Context, message: String) {
        // Uses the application context so the toast does not hold a reference to the caller's
        // Activity.
        val appContext = context.applicationContext
        val density = appContext.resources.displayMetrics.density
        // Converts dp to pixels; at density 2.0 this gives 72 px horizontal and 48 px vertical
        // padding, and the value is never below 1 px.
        val padH = (36 * density).toInt().coerceAtLeast(1)
        val padV = (24 * density).toInt().coerceAtLeast(1)

        val view = TextView(appContext).apply {
            text = message
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(padH, padV, padH, padV)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 28f * density
                // The stroke width is a raw 3 pixels and is not scaled by density, unlike the
                // padding and corner radius.
                setStroke(3, Color.argb(40, 0, 0, 0))
            }
        }

        Toast(appContext).apply {
            duration = Toast.LENGTH_SHORT
            setView(view)
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }

    fun showCenterShort(context: Context, messageResId: Int) {
        // Resolves the resource string first so the custom centred view is used instead of
        // makeText.
        showCenterShort(context, context.getString(messageResId))
    }

    fun showShort(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showShort(context: Context, messageResId: Int) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show()
    }

    fun showLong(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun showLong(context: Context, messageResId: Int) {
        Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show()
    }
}
