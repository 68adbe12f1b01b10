/*
 * Stand-in for Qualcomm's GAIA client library (gaia-client-core), which no registry serves:
 * the upgrade states and failures. Only the members the app calls.
 */
package com.qualcomm.qti.gaiaclient.core.upgrade.data

enum class UpgradeState {
    INITIALISATION, UPLOAD, VALIDATION, VERIFICATION, REBOOT, RECONNECTING, COMPLETE, END, ABORTED
}

enum class UpgradeFail {
    /** No device is linked. */
    NOT_CONNECTED,
    /** The image is empty. */
    FILE_EMPTY,
    /** An upgrade is already running. */
    ALREADY_RUNNING,
    /** The link dropped while the image was being sent or validated. */
    CONNECTION_LOST
}
