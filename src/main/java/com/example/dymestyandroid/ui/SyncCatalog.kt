/*
 * Syncs the cloud catalog by building a new RecordTabViewModel on the application context and
 * calling syncCloudCatalogIfOnline with the user's id as an Int.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel

private suspend fun syncCatalog(context: Context, user: UserPrefs.User) {
  val vm = RecordTabViewModel(context.applicationContext)
  vm.syncCloudCatalogIfOnline(user.id.toInt())
}
