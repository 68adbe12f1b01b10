package com.example.dymestyandroid.ui.components.assistant

/** Maps a list index to the key of the item at that index. */
internal class ItemsKeyLookup(
  val key: Function1<Any?, Any?>,
  val items: List<Any?>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // Throws if the index is outside the list. The list is read at call time.
    return key(items[index])
  }
}
