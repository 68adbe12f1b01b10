/*
 * Gson type token used to read a persisted list of upload task infos.
 */
package com.example.dymestyandroid.ui

import com.google.gson.reflect.TypeToken

class PersistedTasksTypeToken internal constructor() : TypeToken<List<RecordingUploadTaskInfo>>()
