/*
 * Passes the user's set of server group codes to the repository's reconcileFoldersRemovedOnServer.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.reconcileFoldersRemovedOnServer

private suspend fun RecordTabViewModel.reconcileServerFolders(uid: Int, serverGroupCodes: Set<String>) {
        repo.reconcileFoldersRemovedOnServer(uid, serverGroupCodes)
    }
