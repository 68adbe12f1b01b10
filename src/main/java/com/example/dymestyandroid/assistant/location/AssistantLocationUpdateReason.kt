/*
 * String constants naming why a location update ended as it did: success, a lookup pending or
 * failed, permission or services blocking it, an outdated revision, a user refusal or clock skew.
 */
package com.example.dymestyandroid.assistant.location

object AssistantLocationUpdateReason {
    const val OK = "OK"
    const val LOCATION_PENDING = "LOCATION_PENDING"
    const val LOCATION_TIMEOUT = "LOCATION_TIMEOUT"
    const val LOCATION_UNAVAILABLE = "LOCATION_UNAVAILABLE"
    const val PERMISSION_RESTRICTED = "PERMISSION_RESTRICTED"
    const val SERVICES_DISABLED = "SERVICES_DISABLED"
    const val LOCATION_EXPIRED = "LOCATION_EXPIRED"
    const val PERMISSION_DENIED = "PERMISSION_DENIED"
    const val STALE_REVISION = "STALE_REVISION"
    const val USER_DECLINED = "USER_DECLINED"
    const val LOCATION_CLOCK_SKEW = "LOCATION_CLOCK_SKEW"
}
