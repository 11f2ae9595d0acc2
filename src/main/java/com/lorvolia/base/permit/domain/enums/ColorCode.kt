/*
 * Contract for types that supply a string code through colorCode().
 */
package com.lorvolia.base.permit.domain.enums

interface ColorCode {
    fun colorCode(): String
}
