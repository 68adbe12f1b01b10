/*
 * Content-type function that returns null for any item passed in.
 */
package com.example.dymestyandroid.ui

val ContentSearchNoContentType = { _: Any? -> null }
