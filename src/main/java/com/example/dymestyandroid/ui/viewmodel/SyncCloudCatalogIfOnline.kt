/*
 * Runs syncNow with this view model's repo and the given cloud item list.
 */
package com.example.dymestyandroid.ui.viewmodel

private suspend fun RecordTabViewModel.syncCloudCatalogIfOnline(uid: Int, cloud: List<RecordTabViewModel.CloudItem>) {
    syncNow(uid, repo, cloud)
}
