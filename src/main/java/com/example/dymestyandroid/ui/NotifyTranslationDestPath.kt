/*
 * Passes the translation destination file's absolute path to the callback.
 */
package com.example.dymestyandroid.ui

import java.io.File

private fun notifyTranslationDestPath(onDestPath: (String) -> Unit, dest: File) {
    onDestPath(dest.absolutePath)
}
