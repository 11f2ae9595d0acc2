/*
 * Singleton that drives the Minew beacon SDK: it scans for beacons, matches each ranged beacon
 * against lastConnectedDeviceMac, connects to the first match and posts that beacon's name,
 * battery and RSSI as a BLEDevice to mConnectedBleDevice. The calls chain in order:
 * initializeManager gets the SDK manager and then starts the service, startService initializes
 * first when needed, and startScan starts the service when needed before it scans. State changes
 * from the SDK connection update the isDeviceFound and isConnectionEstablished flags and are
 * reported through mBleConnectionCallbacks.
 */
package com.lorvolia.smart.ble.domain.helpers

import android.content.Context
import android.util.Log
import com.lorvolia.smart.ble.domain.models.BLEDevice
import com.melrelix.beaconset.BluetoothState
import com.melrelix.beaconset.ConnectionState
import com.melrelix.beaconset.MinewBeacon
import com.melrelix.beaconset.MinewBeaconConnection
import com.melrelix.beaconset.MinewBeaconConnectionListener
import com.melrelix.beaconset.MinewBeaconManager
import com.melrelix.beaconset.MinewBeaconManagerListener

class BLE6Manager private constructor(context: Context) : BLEManager(context), BLEManagerCallbacks {

    /**
     * Null until initializeManager runs; every use goes through ?. so calls made before then do
     * nothing on the SDK.
     */
    private var minewBeacon: MinewBeaconManager? = null

    companion object {

        private const val TAG = "BLE6Manager"

        @Volatile
        private var instance: BLE6Manager? = null

        /**
         * Double-checked locking: the volatile field is read once without the lock and again
         * inside synchronized, so racing threads still build only one instance; the context passed
         * on later calls is ignored.
         */
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: buildInstance(context).also { instance = it }
        }

        private fun buildInstance(context: Context): BLE6Manager {
            return BLE6Manager(context)
        }
    }

    /**
     * Gets the SDK manager before the base initialization and then calls startService, so
     * initializing also starts the service.
     */
    override fun initializeManager() {
        minewBeacon = MinewBeaconManager.getInstance(context)
        super.initializeManager()
        startService()
    }

    /**
     * When not yet initialized, this goes through initializeManager, which calls back into this
     * method; otherwise the SDK service is started directly. The base startService runs in both
     * cases.
     */
    override fun startService() {
        if (!isManagerInitialized) initializeManager()
        else minewBeacon?.startService()
        super.startService()
    }

    override fun startScan() {
        if (!isServiceStarted) startService()
        minewBeacon?.startScan()
        minewBeacon?.setMinewbeaconManagerListener(object : MinewBeaconManagerListener {
            override fun onRangeBeacons(minewBeacons: MutableList<MinewBeacon>?) {
                minewBeacons?.forEach {
                    val macAddress = it.macAddress
                    val battery = it.battery
                    val rssi = it.rssi
                    val name = it.name
                    Log.d(TAG, "device $macAddress $battery $rssi $name")
                    // The stored MAC address has no colons
                    if (macAddress.replace(":", "") == lastConnectedDeviceMac) {
                        // The flag lets only the first match show the toast and connect; later
                        // range reports for the same beacon only refresh the posted device.
                        if (!isDeviceFound) {
                            showToast("Found device $macAddress $battery $rssi")
                            isDeviceFound = true
                            connect(it)
                        }
                        val type = BLEDeviceType.B6
                        // Posted on every matching range report, so battery and RSSI keep updating
                        // after the connection is made.
                        mConnectedBleDevice.postValue(
                            BLEDevice(
                                type.visibleName(), type, macAddress,
                                name, battery, rssi
                            )
                        )
                    }
                }
            }

            override fun onAppearBeacons(minewBeacons: MutableList<MinewBeacon>?) {

            }

            override fun onDisappearBeacons(minewBeacons: MutableList<MinewBeacon>?) {

            }

            // Power on restarts scanning, power off reports a disconnect with the last posted
            // device, and any other state is ignored.
            override fun onUpdateBluetoothState(state: BluetoothState?) {
                when(state) {
                    BluetoothState.BluetoothStatePowerOn -> {
                        Log.i(TAG, "Bluetooth Power On")
                        startScan()
                    }
                    BluetoothState.BluetoothStateNotSupported -> {
                        Log.e(TAG, "Bluetooth Not Supported")
                    }
                    BluetoothState.BluetoothStatePowerOff -> {
                        Log.e(TAG, "Bluetooth Power Off")
                        mBleConnectionCallbacks?.onDeviceDisconnected(mConnectedBleDevice.value)
                    }
                    else -> {}
                }
            }

        })
        super.startService()
    }

    /**
     * Opens a new SDK connection to the matched beacon; its state changes arrive in
     * minewBeaconConnectionListener.
     */
    private fun connect(minewBeacon: MinewBeacon) {
        val connection = MinewBeaconConnection(context, minewBeacon)
        connection.setMinewBeaconConnectionListener(minewBeaconConnectionListener)
        connection.connect()
    }

    private val minewBeaconConnectionListener = object : MinewBeaconConnectionListener {
        override fun onWriteSettings(connection: MinewBeaconConnection?, successed: Boolean) {
            if (successed) showToast("Successful")
            else showToast("Not Successful")
        }

        // Connected sets both flags, and disconnect or failure clears both, so the next matching
        // range report connects again.
        override fun onChangeState(
            connection: MinewBeaconConnection?,
            connectionState: ConnectionState?
        ) {
            when (connectionState) {
                ConnectionState.BeaconStatus_Connecting -> {
                    showToast("B6 Device Connecting")
                }
                ConnectionState.BeaconStatus_Connected -> {
                    isDeviceFound = true
                    isConnectionEstablished = true
                    mBleConnectionCallbacks?.onDeviceConnected(mConnectedBleDevice.value)
                    showToast("B6 Device Connected")
                }
                ConnectionState.BeaconStatus_Disconnect -> {
                    isDeviceFound = false
                    isConnectionEstablished = false
                    mBleConnectionCallbacks?.onDeviceDisconnected(mConnectedBleDevice.value)
                    showToast("B6 Device disconnected")
                }
                ConnectionState.BeaconStatus_ConnectFailed -> {
                    isDeviceFound = false
                    isConnectionEstablished = false
                    mBleConnectionCallbacks?.onDeviceDisconnected(mConnectedBleDevice.value)
                    showToast("B6 Device Connection failed")
                }
                else -> {}
            }
        }
    }


    /**
     * Stops the SDK scan before the base class is told.
     */
    override fun stopScan() {
        Log.d(TAG, "stop scan")
        minewBeacon?.stopScan()
        super.stopScan()
    }

    /**
     * Stops the SDK service before the base class is told.
     */
    override fun stopService() {
        Log.d(TAG, "stop service")
        minewBeacon?.stopService()
        super.stopService()
    }

}
