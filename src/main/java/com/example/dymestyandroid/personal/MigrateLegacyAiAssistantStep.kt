/*
 * Delegates the pre-diff step to the helper's legacy AI assistant migration.
 */
package com.example.dymestyandroid.personal

import android.content.Context

object MigrateLegacyAiAssistantStep {
    suspend fun beforeDiff(context: Context) {
        PersonalConfigHelper.migrateLegacyAiAssistant(context)
    }
}
