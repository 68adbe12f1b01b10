package com.example.dymestyandroid.ui.components.assistant

// Default content type for lazy list items: none.
internal object DefaultItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
