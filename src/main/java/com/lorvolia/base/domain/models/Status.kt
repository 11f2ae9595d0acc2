/*
 * Declares two constants, separate from the Status nested in Resource.
 */
package com.lorvolia.base.domain.models

enum class Status {
    up, down, ;
}
