/*
 * Lists call-log event kinds, sent under the JSON key "type" and parceled by name.
 */
package com.lorvolia.base.domain.models

enum class CallLogType {
    SEND_CALL_NOTIFICATION,
    CALL_START,
    CALL_NOTIFICATION_RECEIVED,
    CALL_NOTIFICATION_RESPONDED
}
