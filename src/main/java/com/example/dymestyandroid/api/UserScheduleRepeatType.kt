/*
 * Holds the repeat rule values as plain string constants, each equal to its own name.
 */
package com.example.dymestyandroid.api

/** 重复规则枚举。 */
object UserScheduleRepeatType {
    const val NONE = "NONE"
    const val DAILY = "DAILY"
    const val WEEKLY = "WEEKLY"
    const val MONTHLY = "MONTHLY"
    const val YEARLY = "YEARLY"
    const val CUSTOM = "CUSTOM"
}
