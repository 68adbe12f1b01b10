/*
 * Carries a single AiMsg that may be null, so readers must check it.
 */
package com.example.dymestyandroid.api

data class AiChoice(val message: AiMsg?)
