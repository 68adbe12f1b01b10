/*
 * Holds one AI message whose content may be null when absent.
 */
package com.example.dymestyandroid.api

data class AiMsg(val content: String?)
