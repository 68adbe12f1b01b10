/*
 * Orders files by last-modified time, oldest first.
 */
package com.rennorio.blebridge.rec

import java.io.File

private class FileLastModifiedComparator<T> : java.util.Comparator<File> {
    /**
     * Missing files report zero, so they sort first.
     */
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
