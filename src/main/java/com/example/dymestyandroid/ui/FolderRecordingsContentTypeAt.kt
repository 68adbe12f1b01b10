/*
 * Adapts a per-item content-type function to list indices by applying it to items[i].
 */
package com.example.dymestyandroid.ui

class FolderRecordingsContentTypeAt(
	private val contentType: Function1<Any, Any>,
	private val items: List<Any>,
) : Function1<Int, Any> {
	override fun invoke(i: Int): Any = contentType.invoke(items[i])
}
