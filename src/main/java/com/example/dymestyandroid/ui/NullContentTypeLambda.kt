/*
 * Content type function that gives every item a null type.
 */
package com.example.dymestyandroid.ui

/**
 * 始终返回 null 的默认 contentType。
 */
object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
