package com.example.dymestyandroid.ui.components.assistant

/** Default per-item lambda of `items`: always yields null. */
internal object ItemsDefaultKey :
  Function1<Any?, Any?> {
  /**
   * Returns null for every item, so all items share the same null value.
   */
  override operator fun invoke(it: Any?): Any? {
    return null
  }
}
