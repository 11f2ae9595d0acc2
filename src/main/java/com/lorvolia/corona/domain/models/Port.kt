/*
 * Port read by Gson from the keys port_id, port_name and terminal, with getTerminalNames exposing
 * the terminal titles.
 */
package com.lorvolia.corona.domain.models

import com.google.gson.annotations.SerializedName

class Port(
    @SerializedName("port_id")
    val portId: String = "",
    @SerializedName("port_name")
    val portName: String = "",
    @SerializedName("terminal")
    val terminals: ArrayList<Terminal> = arrayListOf(),
    val type: String = ""
) {

    /**
     * Titles keep list order, and a port with no terminals yields an empty array.
     */
    fun getTerminalNames(): Array<String> {
        return terminals.map { it.title }.toTypedArray()
    }

}
