/*
 * Body listing the operation ids of records to remove in one request.
 */
package com.example.dymestyandroid.api

data class RemoveRecordsRequest(
    val operationIds: List<String>
)
