/*
 * Adapts an item key function to list indices by applying it to items[i].
 */
package com.example.dymestyandroid.ui

class FolderNameKeyAt(
	private val key: Function1<Any, Any>,
	private val items: List<Any>,
) : Function1<Int, Any> {
	override fun invoke(i: Int): Any = key.invoke(items[i])
}
