/*
 * Passes the absolute path of the destination file to the callback.
 */
package com.example.dymestyandroid.ui

import java.io.File

private fun notifyDestPath(onDestPath: (String) -> Unit, dest: File) {
    onDestPath(dest.absolutePath)
}
