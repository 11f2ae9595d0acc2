/*
 * Declares one contract: each implementer supplies its own string identifier through externalId.
 */
package com.lorvolia.move.request.domain.enums

interface TransportationId {
    fun externalId(): String
}
