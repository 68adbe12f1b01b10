package com.example.dymestyandroid.ble

import com.example.dymestyandroid.ota.isRemoteVersionNewer
import com.rennorio.blebridge.ble.BleMacResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the glasses' jobs rest on: which firmware is new, which pair of glasses is linked. */
class GlassesRulesTest {

    @Test
    fun firmwareIsNewerOnlyByNumbers() {
        assertTrue(isRemoteVersionNewer("1.2.0", "V1.1"))
        assertFalse(isRemoteVersionNewer("1.2.0", "V1.2")) // missing parts count as 0
        assertTrue(isRemoteVersionNewer("1.10", "v1.9")) // numbers, not text
        assertFalse(isRemoteVersionNewer("1.1", "1.2"))
        assertTrue(isRemoteVersionNewer("1.0", "")) // a glasses version not yet known
        assertFalse(isRemoteVersionNewer("beta", ""))
    }

    @Test
    fun linksTheCurrentThenTheBondedThenAnyConnectedGlasses() {
        val a = "A4:C1:38:5E:01:2B"
        val b = "A4:C1:38:5E:01:2C"
        // The link in use stays while its classic link is up, whatever the case of its address.
        assertEquals(b, BleMacResolver.resolvePrimaryMac(listOf(a), setOf(a, b), b.lowercase()))
        // Else the bonded glasses among those connected, else the first connected.
        assertEquals(a, BleMacResolver.resolvePrimaryMac(listOf(a), setOf(b, a), "00:11:22:33:44:55"))
        assertEquals(b, BleMacResolver.resolvePrimaryMac(emptyList(), setOf(b, a)))
        // No glasses on classic Bluetooth: none.
        assertEquals(null, BleMacResolver.resolvePrimaryMac(listOf(a), emptySet(), a))
    }
}
