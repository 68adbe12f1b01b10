/*
 * Content-type function that returns null for every item passed in.
 */
package com.example.dymestyandroid.ui

val AiHistoryNoContentType = { _: Any? -> null }
