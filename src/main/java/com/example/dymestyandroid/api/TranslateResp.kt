/*
 * Translation response holding the translated text, which is nullable.
 */
package com.example.dymestyandroid.api

data class TranslateResp(val translated: String?)
