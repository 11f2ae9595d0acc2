/*
 * Holds the travel points that a response lists (emirates, airports, seaports and road border
 * crossings). It turns them into name arrays and looks them back up as objects by code. Each name
 * array keeps the order of its source list, so an index in the array matches the same index in
 * that list. The lookups scan their list in order and return the first match. When nothing
 * matches, they return a new default object instead of null, so callers must tell such a
 * placeholder apart from a real entry.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.BorderCrossing
import com.lorvolia.corona.domain.models.Emirate
import com.lorvolia.corona.domain.models.Port
import com.lorvolia.corona.domain.models.Terminal
import com.google.gson.annotations.SerializedName

class TravelPointsResponse(
    @SerializedName("emirates_codes")
    val emirates: ArrayList<Emirate>,
    val airPorts: ArrayList<Port>,
    val seaPorts: ArrayList<Port>,
    @SerializedName("roadPoints")
    val borderCrossing: ArrayList<BorderCrossing>) {

    // Property forms of the name lists below, as the travel form reads them
    val emiratesNames: Array<String> @JvmName("emiratesNamesValue") get() = getEmiratesNames()
    val airportNames: Array<String> @JvmName("airportNamesValue") get() = getAirportNames()
    val seaportNames: Array<String> @JvmName("seaportNamesValue") get() = getSeaportNames()
    val borderCrossingNames: Array<String> @JvmName("borderCrossingNamesValue") get() = getBorderCrossingNames()

    /**
     * Builds a new array on every call, so each property read also builds a fresh copy; for
     * example, emirates [A, B] give [A.emirateName, B.emirateName].
     */
    fun getEmiratesNames(): Array<String> {
        val list: ArrayList<String> = ArrayList()
        emirates.forEach {
            list.add(it.emirateName)
        }
        return list.toTypedArray()
    }

    fun getAirportNames(): Array<String> {
        val list: ArrayList<String> = ArrayList()
        airPorts.forEach {
            list.add(it.portName)
        }
        return list.toTypedArray()
    }

    fun getSeaportNames(): Array<String> {
        val list: ArrayList<String> = ArrayList()
        seaPorts.forEach {
            list.add(it.portName)
        }
        return list.toTypedArray()
    }

    fun getBorderCrossingNames(): Array<String> {
        val list: ArrayList<String> = ArrayList()
        borderCrossing.forEach {
            list.add(it.portName)
        }
        return list.toTypedArray()
    }

    /**
     * Compares portId with ==, which in Kotlin is string equality. When codes repeat, the first
     * entry wins, and an unknown code gives an empty BorderCrossing().
     */
    fun getBorderCrossingByCode(code :String) : BorderCrossing{
        borderCrossing.forEach {
            if(it.portId == code) return it
        }
        return BorderCrossing()
    }
    fun getSeaportByCode(code :String) : Port{
        seaPorts.forEach {
            if(it.portId == code) return it
        }
        return Port()
    }

    fun getAirportByCode(code :String) : Port{
        airPorts.forEach {
            if(it.portId == code) return it
        }
        return Port()
    }

    /**
     * Searches only the terminals of the port passed in, not any list held here, so the caller
     * must find the port first, for example with getAirportByCode.
     */
    fun getTerminalByCode(selectedPort:Port, code:String): Terminal{
        selectedPort.terminals.forEach {
            if (it.code == code){
                return it
            }
        }
        return Terminal()
    }

    fun getEmirateByCode(code:String): Emirate{
        emirates.forEach {
            if (it.emirateCode == code){
                return it
            }
        }
        // Unlike the other lookups, this fallback keeps the requested code, so an unknown code
        // still gives an Emirate that carries that code.
        return Emirate(code)
    }
}
