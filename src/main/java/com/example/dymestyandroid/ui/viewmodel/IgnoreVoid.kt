/*
 * Holds a file-private no-op callback that takes a nullable Void.
 */
package com.example.dymestyandroid.ui.viewmodel

private val IgnoreVoid: (Void?) -> Unit = {}
