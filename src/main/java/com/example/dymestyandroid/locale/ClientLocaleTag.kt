package com.example.dymestyandroid.locale

import android.content.Context

/**
 * Code of the app UI language, as chosen in [LocaleManager].
 */
fun appClientLocaleTag(context: Context): String = LocaleManager.getCurrentLanguage(context).code
