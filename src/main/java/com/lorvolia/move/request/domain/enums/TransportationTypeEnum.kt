/*
 * Lists the transport modes, each overriding externalId with its own fixed string code.
 */
package com.lorvolia.move.request.domain.enums

import java.io.Serializable

enum class TransportationTypeEnum : Serializable, TransportationId {
    PUBLIC {
        override fun externalId() = "7"
    },
    CAR {
        override fun externalId() = "1"
    },
    WALK {
        override fun externalId() = "4"
    },
    BIKE {
        override fun externalId() = "6"
    },
    /**
     * NONE still returns a non-null code, "-1", like every other mode.
     */
    NONE { override fun externalId() = "-1" }
}
