/*
 * Overrides toString to give lowercase names, with Locale.ENGLISH fixing the casing, so PARAMEDIC
 * becomes "paramedic".
 */
package com.lorvolia.base.core.enums

import java.util.Locale

enum class Role {
    USER, PARAMEDIC;

    override fun toString(): String {
        return super.toString().lowercase(Locale.ENGLISH)
    }
}
