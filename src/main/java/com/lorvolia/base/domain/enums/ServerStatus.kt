/*
 * Gives the server status two values: up or down.
 */
package com.lorvolia.base.domain.enums

enum class ServerStatus {
    up, down
}
