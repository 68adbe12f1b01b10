package com.example.dymestyandroid.ui.components.assistant

/** Maps a list index to the content type of the item at that index. */
internal class ItemsContentTypeLookup(
  val contentType: Function1<Any?, Any?>,
  val items: List<Any?>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // Throws if the index is outside the list. The list is read at call time.
    return contentType(items[index])
  }
}
