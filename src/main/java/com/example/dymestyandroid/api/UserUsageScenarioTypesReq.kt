/*
 * Wraps one required list of integer scenario types; it has no default value.
 */
package com.example.dymestyandroid.api

data class UserUsageScenarioTypesReq(
    val scenarioTypes: List<Int>
)
