/*
 * An exception that pairs its message with an optional numeric code.
 */
package com.example.dymestyandroid.api

class SummaryStreamException(val code: Int?, message: String) : Exception(message)
