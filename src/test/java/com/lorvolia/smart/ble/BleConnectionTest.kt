/*
 * Runs the BLE connection screen and the BLE manager against a simulated wristband under
 * Robolectric and checks what the screen shows and what the host callbacks report. Each test
 * builds its state through a fresh Wristband, opens the screen or calls the manager, and feeds in
 * advertisements and GATT connection changes. It then drives time forward on two clocks: the main
 * looper and the Rx test scheduler. The callbacks append to one list, so the assertions also check
 * the order of events. After each test, tearDown undoes the bound services and the Rx hook.
 */
package com.lorvolia.smart.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorvolia.smart.ble.domain.helpers.BLEConnectionCallbacks
import com.lorvolia.smart.ble.domain.helpers.BLEManager
import com.lorvolia.smart.ble.domain.models.BLEDevice
import com.lorvolia.smart.ble.presentation.fragments.BleConnectionFragment
import com.melrelix.beaconset.util.GattUuids
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BleConnectionTest {

    /**
     * JUnit builds a new test instance per test method, so this constructor resets the app's and
     * the SDK's singletons before every test.
     */
    private val wristband = Wristband()
    /**
     * Holds entries of the form "event mac" in the order they arrive; a null device shows up as
     * "null".
     */
    private val heard = ArrayList<String>()
    private val host = object : BLEConnectionCallbacks {
        override fun onDeviceConnected(bleDevice: BLEDevice?) { heard += "connected ${bleDevice?.macAddress}" }
        override fun onDeviceDisconnected(bleDevice: BLEDevice?) { heard += "disconnected ${bleDevice?.macAddress}" }
        override fun onDeviceConnectionFailure(bleDevice: BLEDevice?) { heard += "failure ${bleDevice?.macAddress}" }
    }

    /**
     * Runs even after a failed test, so the Rx scheduler handler and the bound services don't leak
     * into the next one.
     */
    @After
    fun tearDown() = wristband.close()

    /** The fragment in a plain activity, hooked to a host listener as the settings screens hook in. */
    private fun openScreen(): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = BleConnectionFragment()
        // commitNow creates the fragment's view at once, so the findViewById calls that follow can
        // see its widgets.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Set before the looper is idled, so connection work queued during the commit reports to
        // this listener.
        fragment.setBleConnectionListener(host)
        return activity
    }

    /**
     * With the default of 0, only tasks that are already due run; a positive value first moves the
     * main clock forward by that many milliseconds.
     */
    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    @Test
    fun b6WithTypedMacIsConnectedOverGattButNeverAccreditedSoTheScreenReportsNotFound() {
        val screen = openScreen()
        val mac = screen.findViewById<TextView>(R.id.etDeviceMacAddress)
        // This prefilled value has 8 hex digits, while a full address has 12, so the first connect
        // click must fail validation.
        assertEquals("AC233F63", mac.text.toString())
        screen.findViewById<View>(R.id.toggleConnectionView).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutConfigureDevice).visibility)

        screen.findViewById<View>(R.id.btnConnectBleDevice).performClick()
        assertEquals(screen.getString(R.string.msg_mac_address), mac.error.toString())
        // Validation rejects the input before any scan callback is registered.
        assertTrue(wristband.scanning().isEmpty())

        // Typed without colons; the device then advertises under the colon-separated form of the
        // same address.
        mac.text = "AC233F630001"
        screen.findViewById<View>(R.id.btnConnectBleDevice).performClick()
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.connectionLoading).visibility)
        wristband.advertise("AC:23:3F:63:00:01")
        // This gives the screen time to handle the scan result and open a GATT connection;
        // acceptConnection fails if none was opened.
        idle(1000)
        val gatt = wristband.acceptConnection("AC:23:3F:63:00:01", GattUuids.DEVICE_INFO_SERVICE)
        idle()
        // The SDK's accredit characteristic has no value in the tree: nothing is written, no MODE is read.
        assertEquals(null, shadowOf(gatt).latestWrittenBytes)
        // Neither the connected callback nor the failure callback fires before the timeout.
        assertTrue(heard.isEmpty())

        // The connection timeout runs on the Rx computation scheduler, which Wristband replaces
        // with rxTime, so only advancing rxTime can fire it.
        wristband.rxTime.advanceTimeBy(5, TimeUnit.SECONDS)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.err_ble_not_found), dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        dialog.findViewById<View>(R.id.btnPositive).performClick()
        idle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.connectionLoading).visibility)
        assertTrue(screen.findViewById<View>(R.id.btnConnectBleDevice).isEnabled)
        // Dismissing the dialog also stops the scan, leaving no registered callback.
        assertTrue(wristband.scanning().isEmpty())
    }

    @Test
    fun rememberedB7IsReconnectedOnOpeningAndItsHandshakeEndsThroughTheErrorPath() {
        // This stores the address and model where the screen reads them, so opening the screen
        // starts a reconnect without any click.
        wristband.remember("AC233FA30001", "B7")
        val screen = openScreen()
        idle()
        assertEquals("AC233FA30001", screen.findViewById<TextView>(R.id.etDeviceMacAddress).text.toString())
        // A registered scan callback shows that the reconnect began on opening.
        assertFalse(wristband.scanning().isEmpty())

        wristband.advertise("AC:23:3F:A3:00:01")
        idle(200)
        wristband.acceptConnection("AC:23:3F:A3:00:01", UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"))
        idle(200)
        // The second idle runs tasks that the handlers posted during the 200 ms step.
        idle()
        // The vendor's command service is not in the tree, so the SDK refuses the device.
        assertEquals(listOf("failure AC:23:3F:A3:00:01", "disconnected AC:23:3F:A3:00:01"), heard.take(2))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutConfigureDevice).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.connectionLoading).visibility)
        // The type and battery text are filled even though the handshake failed; the 100 % value
        // comes from the advertised service data.
        assertEquals("Device B", screen.findViewById<TextView>(R.id.tvDeviceType).text.toString())
        assertEquals("100%", screen.findViewById<TextView>(R.id.tvBatteryLevel).text.toString())
    }

    @Test
    fun bluetoothOffIsAskedForAndARefusalIsExplained() {
        // The adapter must be off before the screen opens, so the toggle asks for Bluetooth
        // instead of showing the form.
        shadowOf(wristband.adapter).setEnabled(false)
        val screen = openScreen()
        screen.findViewById<View>(R.id.toggleConnectionView).performClick()
        val ask = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.action)
        // This hands the cancelled result back to the activity, as if the user had declined the
        // system prompt.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null)
        assertEquals(screen.getString(R.string.permission_rationale_bluetooth), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun workerReconnectOfRememberedB6ReportsTheFailedLinkToItsCallback() {
        wristband.remember("AC233F630001", "B6")
        // This path uses no screen: the manager reconnects the remembered device itself and
        // reports only to host.
        BLEManager.getInstance(wristband.app).autoConnectLastBLEDevice(host)
        idle()
        wristband.advertise("AC:23:3F:63:00:01")
        idle(1000)
        // The wristband stays silent through the SDK's three retries, 5 s apart, then the link fails.
        idle(15_000)
        // This reports a failed change to the disconnected state (0) for the device's GATT link.
        shadowOf(wristband.device("AC:23:3F:63:00:01")).simulateGattConnectionChange(133, 0)
        idle()
        // The whole list is compared, so unlike the B7 test no failure entry may appear.
        assertEquals(listOf("disconnected AC:23:3F:63:00:01"), heard)
        assertFalse(BLEManager.getInstance(wristband.app).isConnectionEstablished)
    }
}
