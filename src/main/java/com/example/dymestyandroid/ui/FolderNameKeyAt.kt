/*
 * Adapts an item key function to list indices by applying it to items[index].
 */
package com.example.dymestyandroid.ui

class FolderNameKeyAt(
	private val key: Function1<Any, Any>,
	private val items: List<Any>,
) : Function1<Int, Any> {
	override fun invoke(index: Int): Any = key.invoke(items[index])
}
