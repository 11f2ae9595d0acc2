/*
 * Describes a border port read from JSON, with its gates list mapped onto terminals and every
 * field defaulting to empty.
 */
package com.lorvolia.corona.domain.models

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class BorderCrossing(
    @SerializedName("port_id")
    val portId: String = "",
    @SerializedName("port_name")
    val portName: String = "",
    @SerializedName("gates")
    val terminals: ArrayList<Terminal> = ArrayList(),
    val type: String = ""
)
