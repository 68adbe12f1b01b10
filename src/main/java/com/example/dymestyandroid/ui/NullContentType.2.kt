package com.example.dymestyandroid.ui

/** 恒返回 null 的 content type。 */
object NullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item reports the same null content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
