/*
 * Checks the SDK's raw advertisement parsing on hand-built hex input, without Android shadows. It
 * checks three steps: parseAdvertisement into JSON fields, getFrameType classifying a frame by its
 * layout, and UrlFrame turning frame data into a URL.
 */
package com.melrelix

import com.melrelix.beaconplus.sdk.Utils.FrameUtils
import com.melrelix.beaconplus.sdk.enums.FrameType
import com.melrelix.beaconplus.sdk.frames.UrlFrame
import com.melrelix.beaconset.utils.HexUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AdvertisementParsingTest {

    /**
     * Removes spaces and parses each pair of hex digits into one byte; for example, "FF" gives
     * 255, which toByte turns into -1.
     */
    private fun bytes(hex: String) = hex.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Wraps the inputs as a service-data structure followed by a manufacturer structure, each with
     * a length of payload + 1; for example, a 5-byte payload gets a length of 6, and an empty one
     * still gives a structure of length 1.
     */
    private fun frameOf(serviceData: String = "", manufacturerData: String = ""): FrameType {
        val sd = bytes(serviceData)
        val md = bytes(manufacturerData)
        return FrameUtils.getFrameType(byteArrayOf((sd.size + 1).toByte(), 0x16) + sd + byteArrayOf((md.size + 1).toByte(), 0xFF.toByte()) + md)
    }

    @Test
    fun advertisementStructuresAreReadByTypeUntilPaddingOrATruncatedOne() {
        // The trailing zero bytes act as padding that ends the reading.
        val adv = HexUtils.parseAdvertisement(bytes("020106 0303AAFE 0516AAFE1000 020AC5 03FF4C00 0000"))
        // The service UUID is read with its two bytes reversed.
        assertEquals("FEAA", adv.getJSONArray("serviceUUIDs").getString(0))
        assertEquals("AAFE1000", adv.getString("serviceData"))
        assertEquals("C5", adv.getString("txPowerLevel"))
        assertEquals("4C00", adv.getString("manufacturerData"))
        // The last structure claims more bytes than follow, so it is dropped and no serviceData
        // key appears.
        assertFalse(HexUtils.parseAdvertisement(bytes("020106 0816AAFE")).has("serviceData"))
    }

    @Test
    fun framesAreToldApartByTheirLayouts() {
        assertEquals(FrameType.FrameUID, frameOf("AAFE00EE" + "00".repeat(16)))
        // Same header as the UID case but 8 payload bytes fewer, so the length alone makes the
        // frame unknown.
        assertEquals(FrameType.FrameUnknown, frameOf("AAFE00EE" + "00".repeat(8)))
        assertEquals(FrameType.FrameURL, frameOf("AAFE10EE03"))
        assertEquals(FrameType.FrameTLM, frameOf("AAFE2000" + "00".repeat(12)))
        assertEquals(FrameType.FrameiBeacon, frameOf(manufacturerData = "4C000215" + "00".repeat(21)))
        // One byte short of the iBeacon layout above, which turns it into an unknown frame.
        assertEquals(FrameType.FrameUnknown, frameOf(manufacturerData = "4C000215" + "00".repeat(20)))
        val url = UrlFrame().apply { updateValueWithData("AAFE10EE01" + "6C6F72766F6C6961" + "00") }
        assertEquals("https://www.lorvolia.com/", url.urlString)
    }
}
