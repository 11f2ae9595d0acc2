/*
 * Maps named outcomes to integer codes, and LOGOUT uses -1, which lies outside HTTP status codes.
 */
package com.lorvolia.base.core.enums

enum class HttpCode(val code: Int) {
    SUCCESS(200),
    UNAUTHORIZED(401),
    LOGOUT(-1)
}
