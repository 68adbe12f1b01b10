/*
 * Returns null for every item and ignores its argument.
 */
package com.example.dymestyandroid.ui

object FolderRecordingsDefaultKey : Function1<Any, Nothing?> {
	override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Nothing? = null
}
