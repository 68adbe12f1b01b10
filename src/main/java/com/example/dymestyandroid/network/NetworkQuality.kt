package com.example.dymestyandroid.network

/**
 * Weak is declared, but NetworkMonitor never publishes or returns it.
 */
enum class NetworkQuality { Offline, Weak, Good }
