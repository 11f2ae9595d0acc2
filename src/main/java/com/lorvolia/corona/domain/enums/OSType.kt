/*
 * Lists three OS type constants: Android, Ble and Huawei.
 */
package com.lorvolia.corona.domain.enums

enum class OSType {
    Android,
    Ble,
    Huawei
}
