/*
 * Stands in for the app backend's device binding (/api/device/sync and /api/device/sync/v2), which
 * the home tab calls once a pair of glasses is connected: {uid, deviceName, version, uniqueId,
 * model}. The bound devices per user are state ([DeviceState]). v2 answers
 * {grantedFirstBindTrial30d}; the replacement grants no trial of its own (users stay unpaid until a
 * purchase is verified), so the flag is true only when a test sets [DeviceState.grantFirstBindTrial]
 * and the user binds a first device.
 */
package com.rennorio.stubs.backend

class BoundDevice(
    val uniqueId: String,
    var deviceName: String,
    var version: String,
    var model: String,
    var syncedAt: Long = System.currentTimeMillis(),
)

class DeviceState {
    /** uid -> uniqueId -> device. */
    val devices = linkedMapOf<Long, LinkedHashMap<String, BoundDevice>>()
    /** Set by tests only: a user's first bound device then reports the 30-day trial as granted. */
    var grantFirstBindTrial = false

    fun devicesOf(uid: Long): Map<String, BoundDevice> = devices[uid].orEmpty()
}

fun BackendState.devices(): DeviceState = area("devices") { DeviceState() }

/** Records the device for the signed-in user; true when it is that user's first device. */
private fun Call.syncDevice(): Boolean {
    val uid = body.long("uid") ?: throw BadRequest("missing uid")
    if (uid != user.id) throw BadRequest("uid does not match the session")
    val uniqueId = body.need("uniqueId")
    val bound = state.devices().devices.getOrPut(uid) { linkedMapOf() }
    val first = bound.isEmpty()
    val device = bound.getOrPut(uniqueId) {
        BoundDevice(uniqueId, body.str("deviceName").orEmpty(), body.str("version").orEmpty(), body.str("model").orEmpty())
    }
    device.deviceName = body.str("deviceName") ?: device.deviceName
    device.version = body.str("version") ?: device.version
    device.model = body.str("model") ?: device.model
    device.syncedAt = System.currentTimeMillis()
    return first
}

internal fun deviceRoutes(routes: Routes) {
    // DeviceSyncReq -> envelope without data (the app parses the raw text itself).
    routes.post("/api/device/sync") { call ->
        call.syncDevice()
        Json.ok(null)
    }

    // DeviceSyncReq -> DeviceSyncV2Data {grantedFirstBindTrial30d}
    routes.post("/api/device/sync/v2") { call ->
        val first = call.syncDevice()
        Json.ok(linkedMapOf("grantedFirstBindTrial30d" to (first && call.state.devices().grantFirstBindTrial)))
    }
}
