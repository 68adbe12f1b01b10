/*
 * A key function that returns null for every record it is given.
 */
package com.example.dymestyandroid.ui

private object DeductionRecordNullKeyLambda : (Any?) -> Any? {
    override operator fun invoke(recordId: Any?): Any? = null
}
