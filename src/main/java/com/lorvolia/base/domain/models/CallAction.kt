/*
 * Names two call outcomes whose string forms are lowercase, so RECEIVED prints as "received";
 * Locale.ENGLISH keeps this independent of the device locale.
 */
package com.lorvolia.base.domain.models

import java.util.Locale

enum class CallAction {
    RECEIVED {
        override fun toString(): String = super.toString().toLowerCase(Locale.ENGLISH)
    },
    REJECTED {
        override fun toString(): String = super.toString().toLowerCase(Locale.ENGLISH)
    }

}
