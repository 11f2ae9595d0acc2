/*
 * Holds one IP address string, which stays empty until something sets it.
 */
package com.lorvolia.corona.domain.responses

class IPInfo {
    var ip: String = ""
}
