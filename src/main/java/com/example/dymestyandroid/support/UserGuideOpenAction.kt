/*
 * Result of resolving a guide link: load it in the app, open the system browser, or do nothing.
 */
package com.example.dymestyandroid.support

sealed class UserGuideOpenAction {
    data class LoadInAppWebView(val url: String) : UserGuideOpenAction()
    data class OpenSystemBrowser(val url: String) : UserGuideOpenAction()
    data object Ignore : UserGuideOpenAction()
}
