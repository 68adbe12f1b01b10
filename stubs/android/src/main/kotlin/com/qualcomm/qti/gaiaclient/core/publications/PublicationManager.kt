/*
 * Stand-in for Qualcomm's GAIA client library (gaia-client-core), which no registry serves:
 * the publication manager subscribers register with. Only the members the app calls.
 */
package com.qualcomm.qti.gaiaclient.core.publications

import com.qualcomm.qti.gaiaclient.core.publications.core.Subscriber

interface PublicationManager {
    fun subscribe(subscriber: Subscriber)
    fun unsubscribe(subscriber: Subscriber)
}
