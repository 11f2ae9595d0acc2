/*
 * Wraps a payload of any type with a mutable status flag and message text; the status defaults to
 * false.
 */
package com.lorvolia.permit.shopping.domain.responses

class BasicResponse<T> constructor(status: Boolean = false, message: String = "", data: T) {
    var status: Boolean = status
    var message: String = message
    var data: T = data
}
