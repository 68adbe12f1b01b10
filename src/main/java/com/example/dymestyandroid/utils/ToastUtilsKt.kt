/*
 * Shows a toast using the Context read from LocalContext, so it can only be called from composable
 * code.
 */
@file:JvmName("ToastUtilsKt")

package com.example.dymestyandroid.utils

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    val context = LocalContext.current
    Toast.makeText(context, message, duration).show()
}
