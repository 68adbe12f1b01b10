/*
 * Three levels of agent playback suppression: None, Candidate and Hard.
 */
package com.example.dymestyandroid.ai.realtime

enum class AgentPlaybackSuppression {
    None,
    Candidate,
    Hard,
}
