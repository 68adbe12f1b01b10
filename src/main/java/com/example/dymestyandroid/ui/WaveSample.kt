package com.example.dymestyandroid.ui

private data class WaveSample(val amplitude: Float, val elapsedSec: Float)
