/*
 * Sets up the phone side for the BLE tests and lets them act as the wristband. The constructor
 * first clears the static state of the app and the SDK, then installs the Rx scheduler hook, the
 * permission, the LE feature, an enabled adapter and the bindable SDK services; close undoes the
 * services, the hook and the remote config. remember writes preferences that are read when the
 * screen or manager starts. advertise delivers a scan result only to scans already registered, and
 * acceptConnection only works after the app has opened a GATT connection to that address.
 */
package com.lorvolia.smart.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.app.Service
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.AppConfig
import com.lorvolia.base.domain.models.RemoteConfig
import com.lorvolia.smart.ble.domain.helpers.BLE6Manager
import com.lorvolia.smart.ble.domain.helpers.BLE7Manager
import com.lorvolia.smart.ble.domain.helpers.BLEManager
import com.melrelix.beaconplus.sdk.MTCentralManager
import com.melrelix.beaconset.MinewBeaconConnection
import com.melrelix.beaconset.MinewBeaconManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the phone's Bluetooth and the wristband for the tests: Bluetooth LE on and allowed, the
 * SDK services bindable, advertisements handed to the running scan, GATT answers given through the
 * shadows. The process-wide singletons of the app and the SDK are reset for each test.
 */
class Wristband {
    val app: Application = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /** Time of the fragment's Rx connection timeout. */
    val rxTime = TestScheduler()
    /**
     * Kept so that close can destroy every service that bindable created.
     */
    private val services = ArrayList<ServiceController<out Service>>()

    init {
        // Each pair names a class and one of its static fields, which is set to null by reflection
        // so the next getInstance builds a new object; the lookup is by name, so a renamed field
        // makes the constructor throw.
        listOf(
            BLEManager::class.java to "instance", BLE6Manager::class.java to "instance", BLE7Manager::class.java to "instance",
            MinewBeaconManager::class.java to "single", MTCentralManager::class.java to "instance",
            com.melrelix.beaconset.scanner.LollipopScanner::class.java to "instance",
            com.melrelix.beaconplus.sdk.scanner.LollipopScanner::class.java to "instance",
            com.melrelix.device.baseblelibaray.BaseBleManager::class.java to "instance",
            com.melrelix.beaconplus.sdk.base.BaseBleManager::class.java to "instance"
        ).forEach { (type, field) -> ReflectionHelpers.setStaticField(type, field, null) }
        // test 4 asserts on this flag, so it must start false in every test.
        ReflectionHelpers.setStaticField(BLEManager::class.java, "connectionEstablished", false)
        // These caches of known peripherals and connections would otherwise carry devices over
        // from an earlier test.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(MTCentralManager::class.java, "peripheralsByAddress").clear()
        MTCentralManager.scannedPeris.clear()
        MinewBeaconConnection.minewBeaconConnections.clear()
        // Every lookup of the computation scheduler now returns rxTime, so timers on it fire only
        // when a test advances rxTime.
        RxJavaPlugins.setComputationSchedulerHandler { rxTime }
        // close puts back a default RemoteConfig, so this value holds only within one test.
        BaseAppController.remoteConfig = RemoteConfig(appConfig = AppConfig(mdlStatusBle = "up"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        bindable(com.melrelix.beaconset.ConnectService::class.java)
        bindable(com.melrelix.beaconplus.sdk.ConnectService::class.java)
    }

    /** bindService doesn't create services under Robolectric: the host's part. */
    private fun bindable(type: Class<out Service>) {
        // create runs the service's onCreate, which binding alone would not do here.
        val controller = Robolectric.buildService(type).create()
        services.add(controller)
        // Maps an intent for this service class to the binder from onBind, so the app's
        // bindService call connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type), controller.get().onBind(Intent()))
    }

    fun close() {
        services.forEach { it.destroy() }
        RxJavaPlugins.reset()
        BaseAppController.remoteConfig = RemoteConfig()
    }

    fun remember(mac: String, model: String) {
        // The file name and keys must match what the app reads; commit writes synchronously, so
        // the values are there when the screen opens right after.
        app.getSharedPreferences("covid19_ble.prefs", 0).edit().putString("MacAddress", mac).putString("DeviceModel", model).commit()
    }

    /**
     * The scanner is null when the adapter is off, and that gives an empty set; a stopped scan
     * drops out of the shadow's callbacks, which the tests use to check that scanning ended.
     */
    fun scanning() = adapter.bluetoothLeScanner?.let { shadowOf(it).scanCallbacks } ?: emptySet()

    fun device(mac: String): BluetoothDevice = adapter.getRemoteDevice(mac)

    /** The wristband advertises an iBeacon frame, and 100 % battery in its service data (byte 2 for B6, the last for B7). */
    fun advertise(mac: String) {
        // A 22-byte payload with 100 at index 2 and at index 21, the last index.
        val serviceData = ByteArray(22).also { it[2] = 100; it[21] = 100 }
        // The structure's length byte is the payload size plus its type byte: 22 + 1 = 23.
        val record = byteArrayOf(2, 1, 6, 3, 3, 0xFF.toByte(), 0xF1.toByte(), (serviceData.size + 1).toByte(), 0x16) + serviceData +
            byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0, 2, 0x15) + ByteArray(16) { it.toByte() } + byteArrayOf(0, 1, 0, 2, 0xC5.toByte())
        val result = ScanResult(device(mac), ScanRecord.parseFromBytes(record), -60, 0)
        // Delivered synchronously to each callback registered at this moment; with no scan
        // running, the call does nothing.
        scanning().forEach { it.onScanResult(1, result) }
    }

    /** The wristband takes the phone's GATT connection and offers these services. */
    fun acceptConnection(mac: String, vararg services: java.util.UUID): BluetoothGatt {
        // Takes the most recent GATT the app opened to this address; if none was opened, last
        // throws NoSuchElementException.
        val gatt = shadowOf(device(mac)).bluetoothGatts.last()
        // These services are returned once the app asks for service discovery.
        services.forEach { shadowOf(gatt).addDiscoverableService(BluetoothGattService(it, BluetoothGattService.SERVICE_TYPE_PRIMARY)) }
        shadowOf(device(mac)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED)
        return gatt
    }
}
