/*
 * Adapts a per-item content-type function to list indices by applying it to items[index].
 */
package com.example.dymestyandroid.ui

class FolderNameContentTypeAt(
	private val contentType: Function1<Any, Any>,
	private val items: List<Any>,
) : Function1<Int, Any> {
	override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
