/*
 * Three mutable flags with no logic of their own, all starting false.
 */
package com.example.dymestyandroid.ui.components.common

internal class LastEmittedUi {
    var visible = false
    var sttLoading = false
    var loggedSkipWhileInactive = false
}
