package com.example.dymestyandroid.locale

import android.content.Context

/**
 * Code of the app UI language, as chosen in [LocaleManager].
 */
fun Context.appClientLocaleTag(): String = LocaleManager.getCurrentLanguage(this).code
