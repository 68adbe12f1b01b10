/*
 * Triggers model.syncNow with the model's own repository and the supplied cloud item list.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun refreshSync(
    model: RecordTabViewModel,
    uid: Int,
    cloud: List<RecordTabViewModel.CloudItem>
) {
    model.syncNow(uid, model.repo, cloud)
}
