package com.example.dymestyandroid.ui

/**
 * Start phases of the recording screen, shared by its helper files.
 */
enum class RecordStartPhase { IDLE, HOLDING, HELD, FAILED }
