/*
 * Maps a free-form failure reason and error code from a translation session to one of three
 * user-facing kinds, each bundling an analytics label with title and message string resources.
 * classify merges the two strings into one lowercase text and runs private substring matchers over
 * it in a fixed priority: session-invalid markers first, then network markers that
 * connection-override markers can overrule, with connection error as the fallback.
 */
package com.example.dymestyandroid.network.audio.session

import androidx.annotation.StringRes
import com.example.dymestyandroid.R

/**
 * Failure taxonomy for live translation sessions. Each kind carries its analytics value
 * and the title/message string resources shown to the user.
 */
enum class TranslationSessionFailureKind(
    val analyticsValue: String,
    @StringRes val titleRes: Int,
    @StringRes val messageRes: Int,
) {
    NETWORK(
        analyticsValue = "network",
        titleRes = R.string.network_connection_issue_title,
        messageRes = R.string.network_connection_issue_message,
    ),
    SESSION_INVALID(
        analyticsValue = "session_invalid",
        titleRes = R.string.translation_session_invalid_title,
        messageRes = R.string.translation_session_invalid_message,
    ),
    CONNECTION_ERROR(
        analyticsValue = "connection_error",
        titleRes = R.string.translation_session_error_title,
        messageRes = R.string.translation_session_error_message,
    ),
    ;

    companion object {
        /**
         * Classify a failure's reason and error code into a presentation kind.
         *
         * The trimmed, non-empty inputs are joined with a space and lowercased. Session-invalid
         * markers are checked first; network markers yield [NETWORK] unless a connection override
         * marker is also present. Empty or unmatched input falls through to [CONNECTION_ERROR].
         */
        fun classify(reason: String?, errorCode: String?): TranslationSessionFailureKind {
            // Nulls and blank parts are dropped, so ("  ", null) yields an empty string.
            // Lowercasing lets every marker below be written in lowercase; for example,
            // ("Pong_Timeout", "E1") becomes "pong_timeout e1".
            val normalized = listOfNotNull(reason, errorCode)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" ")
                .lowercase()
            if (normalized.isEmpty()) return CONNECTION_ERROR

            // This check runs before the network markers, so "network session_expired" yields
            // SESSION_INVALID.
            if (matchesSessionInvalid(normalized)) return SESSION_INVALID

            // Override markers turn an otherwise network-shaped failure into a connection error.
            val isOverrideMatch = matchesConnectionOverride(normalized)
            // Example: "audio_sequence_gap timeout" matches "timeout" here but also the override
            // marker, so it yields CONNECTION_ERROR, while "timeout" alone yields NETWORK.
            if (matchesNetwork(normalized)) {
                if (isOverrideMatch) return CONNECTION_ERROR
                return NETWORK
            }
            if (isOverrideMatch || matchesConnectionError(normalized)) return CONNECTION_ERROR
            return CONNECTION_ERROR
        }

        private fun matchesSessionInvalid(normalized: String): Boolean {
            return normalized.containsAny(
                "session_lost", "owner_unavailable", "replay_window_exceeded",
                "session_invalid", "session_expired",
            )
        }

        private fun matchesNetwork(normalized: String): Boolean {
            // Matching is by substring, so broad markers such as "unreachable" or "network" also
            // catch longer codes that contain them.
            if (normalized.containsAny(
                    "resume_grace_expired", "resume grace exceeded", "resume_expired",
                    "path_unreachable", "unreachable", "offline", "no_network",
                    "network", "nwpath", "not connected", "socket disconnected",
                    "connection lost", "timeout", "timed out", "pong_timeout",
                    "session_end_timeout", "audio_buffer_overflow",
                )
            ) return true
            // A bare "expired" token also counts as a network failure.
            val tokens = normalized.split(Regex("[^a-z0-9_]+"))
            // Splitting on anything other than lowercase letters, digits and underscores keeps
            // "session_expired" as one token. Only a standalone word matches, so "token expired"
            // gives NETWORK.
            return tokens.any { it == "expired" }
        }

        private fun matchesConnectionOverride(normalized: String): Boolean {
            return normalized.containsAny(
                "sequence_gap", "audio_sequence_gap", "unsupported_resumable_binary",
                "audio_snapshot_",
            )
        }

        private fun matchesConnectionError(normalized: String): Boolean {
            return normalized.containsAny(
                "audio_sequence_gap", "unsupported_resumable_binary", "open_incomplete",
                "session_error", "audio uplink", "uplink", "audio_snapshot_",
            )
        }

        /**
         * Does a case-sensitive substring test against each needle, so it relies on classify
         * having lowercased the input first.
         */
        private fun String.containsAny(vararg needles: String): Boolean {
            return needles.any { contains(it) }
        }
    }
}
