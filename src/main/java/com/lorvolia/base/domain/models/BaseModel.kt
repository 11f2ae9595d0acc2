/*
 * Carries a mutable integer type, which defaults to -1 when no value is given.
 */
package com.lorvolia.base.domain.models

data class BaseModel(var type: Int = -1)
