/*
 * Stores and reads a single boolean flag in the private test_prefs SharedPreferences file.
 */
package com.example.dymestyandroid.storage

import android.content.Context

object TestPrefs {
    private const val KEY_TEST = "TEST" // The status value is just a boolean value: isTest

    fun setTestStatus(context: Context, isTest: Boolean) {
        val preferences = context.getSharedPreferences("test_prefs", Context.MODE_PRIVATE)
        // apply persists in the background; later reads in this process already see the new value.
        preferences.edit().putBoolean(KEY_TEST, isTest).apply()
    }

    fun getTestStatus(context: Context): Boolean {
        val preferences = context.getSharedPreferences("test_prefs", Context.MODE_PRIVATE)
        return preferences.getBoolean(KEY_TEST, false)
    }
}
