/*
 * Finds the ComponentActivity behind a Context by walking ContextWrapper base contexts. The
 * activity is exposed to Compose through a static composition local that throws if it is read
 * without being provided. Intents are started through that activity whenever one exists.
 */
package com.example.dymestyandroid.locale

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.staticCompositionLocalOf

val LocalActivity = staticCompositionLocalOf<ComponentActivity> { error("LocalActivity not provided") }

fun Context.findComponentActivity(): ComponentActivity? {
    var ctx: Context? = this
    // Returns the first ComponentActivity on the chain. When a base context is not a wrapper the
    // loop ends, and the cast after it checks that last context.
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return ctx as? ComponentActivity
}

/** Starts [intent] from the hosting activity if there is one; a non-activity context gets FLAG_ACTIVITY_NEW_TASK. */
fun Context.startActivitySafely(intent: Intent) {
    val activity = findComponentActivity()
    when {
        activity != null -> activity.startActivity(intent)
        // This branch covers a plain Activity that is not a ComponentActivity. Activity contexts
        // need no new-task flag.
        this is Activity -> startActivity(intent)
        else -> startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
