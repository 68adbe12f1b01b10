package com.example.dymestyandroid.ui

/**
 * Private to this file, so only code here can use these phases.
 */
private enum class RecordStartPhase { IDLE, HOLDING, HELD, FAILED }
