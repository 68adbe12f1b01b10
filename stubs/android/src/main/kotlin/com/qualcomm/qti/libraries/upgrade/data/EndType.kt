/*
 * Stand-in for Qualcomm's upgrade library (com.qualcomm.qti.libraries.upgrade), which no registry
 * serves: how an upgrade ended. Only the members the app calls.
 */
package com.qualcomm.qti.libraries.upgrade.data

enum class EndType { COMPLETE, ABORTED, SILENT_COMMIT }
