/*
 * Pairs scenario type codes with their full records; both default to empty lists.
 */
package com.example.dymestyandroid.api

data class UserUsageScenarioListResp(
    val scenarioTypes: List<Int> = emptyList(),
    val items: List<UserUsageScenarioItemResp> = emptyList()
)
