/*
 * Request body listing the ids of translations to remove together.
 */
package com.example.dymestyandroid.api

data class TranslationBatchRemoveReq(val ids: List<Long>)
