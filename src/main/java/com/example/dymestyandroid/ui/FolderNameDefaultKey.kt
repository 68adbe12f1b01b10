/*
 * Always yields null, whatever item it receives.
 */
package com.example.dymestyandroid.ui

object FolderNameDefaultKey : Function1<Any, Nothing?> {
	override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Nothing? = null
}
