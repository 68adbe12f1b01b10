/*
 * Holds one usage scenario record: its id, integer type code and optional timestamps.
 */
package com.example.dymestyandroid.api

data class UserUsageScenarioItemResp(
    val id: Long,
    val scenarioType: Int,
    val createTime: String? = null,
    val updateTime: String? = null
)
