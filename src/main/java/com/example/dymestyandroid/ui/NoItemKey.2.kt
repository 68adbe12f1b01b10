package com.example.dymestyandroid.ui

/** Default content type: null for every item. */
object NoItemKey : (Int) -> Any? {
    /**
     * Ignores the index, so every item gets the same null.
     */
    override fun invoke(p1: Int): Any? = null
}
