/*
 * Connects to one remembered B7 device through the MTCentralManager SDK. Initialization starts the
 * SDK service. Scanning compares each scanned MAC, with colons removed, against
 * lastConnectedDeviceMac: the first match starts a connection, and every match posts a fresh
 * BLEDevice to mConnectedBleDevice. SDK connection events are moved to the UI thread and turned
 * into flag updates and mBleConnectionCallbacks calls. Callers set lastConnectedDeviceMac and
 * mBleConnectionCallbacks before startScan, as autoConnectLastBLEDevice does.
 */
package com.lorvolia.smart.ble.domain.helpers

import android.content.Context
import android.util.Log
import com.lorvolia.smart.ble.domain.models.BLEDevice
import com.facebook.react.bridge.UiThreadUtil
import com.melrelix.beaconplus.sdk.MTCentralManager
import com.melrelix.beaconplus.sdk.MTPeripheral
import com.melrelix.beaconplus.sdk.enums.BluetoothState
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus
import com.melrelix.beaconplus.sdk.exception.MTException
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener

class BLE7Manager private constructor(context: Context) : BLEManager(context) {

    private var mtCentralManager: MTCentralManager? = null

    companion object {
        private const val TAG = "BLE7Manager"

        @Volatile
        private var instance: BLE7Manager? = null

        /**
         * Double-checked locking on the volatile field keeps two threads from each building a
         * manager; a context passed after the first call is ignored.
         */
        fun getInstance(context: Context): BLE7Manager =
            instance ?: synchronized(this) {
                instance ?: buildInstance(context).also { instance = it }
            }

        private fun buildInstance(context: Context): BLE7Manager =
            BLE7Manager(context)
    }

    /**
     * isManagerInitialized is set before startService, so that call takes its else branch and
     * starts the SDK service instead of coming back here.
     */
    override fun initializeManager() {

        mtCentralManager = MTCentralManager.getInstance(context)
        mtCentralManager?.setBluetoothChangedListener(mBluetoothChangedListener)
        isManagerInitialized = true

        startService()

    }

    /**
     * Registered in initializeManager. Power-on restarts scanning, power-off reports the last
     * posted device, which may be null, as disconnected, and other states are ignored.
     */
    private var mBluetoothChangedListener = OnBluetoothStateChangedListener { state ->
        when (state) {
            BluetoothState.BluetoothStateNotSupported -> {
                Log.e(TAG, "BluetoothStateNotSupported")
            }
            BluetoothState.BluetoothStatePowerOn -> {
                Log.i(TAG, "BluetoothStatePowerOn")
                startScan()
            }
            BluetoothState.BluetoothStatePowerOff -> {
                Log.i(TAG, "BluetoothStatePowerOff")
                mBleConnectionCallbacks?.onDeviceDisconnected(mConnectedBleDevice.value)
            }
            else -> {
            }
        }
    }

    override fun startService() {
        if (!isManagerInitialized) {
            initializeManager()
        } else {
            mtCentralManager?.startService()
        }

    }

    /**
     * Runs the service path first if needed, then starts scanning and installs the listener that
     * receives each batch of scanned peripherals.
     */
    override fun startScan() {
        if (!isServiceStarted) {
            startService()
        }
        mtCentralManager?.startScan()

        mtCentralManager?.setMTCentralManagerListener(object : MTCentralManagerListener {
            override fun onScanedPeripheral(list: MutableList<MTPeripheral>) {
                for (peripheral in list) {

                    val mtFrameHandler = peripheral.mMTFrameHandler
                    val scanDeviceMacAddress = mtFrameHandler.mac
                    val deviceName = mtFrameHandler.name

                    val battery: Int = mtFrameHandler.battery
                    val rssi: Int = mtFrameHandler.rssi

                    Log.d(
                        TAG,
                        "device " + scanDeviceMacAddress + " " + battery + " " + rssi + " " + deviceName
                    )

                    // The stored MAC address has no separators
                    var macWithoutSeperator = scanDeviceMacAddress.replace(":", "")

                    // Example: a scanned 11:22:33:44:55:66 becomes 112233445566 before it is
                    // compared with the saved MAC.
                    if (macWithoutSeperator == lastConnectedDeviceMac) {
                        // isDeviceFound keeps repeated advertisements from starting a second
                        // connection; disconnect, failure, stopScan and stopService clear it so a
                        // later scan can connect again.
                        if (!isDeviceFound) {
                            showToast("Found device $scanDeviceMacAddress $battery $rssi")
                            isDeviceFound = true

                            connect(peripheral)

                        }

                        // postValue is used because scan results may arrive off the main thread;
                        // the connection callbacks read whatever value was last applied.
                        mConnectedBleDevice.postValue(
                            BLEDevice(
                                BLEDeviceType.B7.visibleName(),
                                BLEDeviceType.B7,
                                scanDeviceMacAddress,
                                deviceName,
                                battery,
                                rssi
                            )
                        )
                    }
                }

            }

        })
    }

    private fun connect(foundPeripheral: MTPeripheral) {

        mtCentralManager?.connect(foundPeripheral, mConnectionStatusListener)

    }

    /**
     * Only COMPLETED reports a connection and sets isConnectionEstablished. CONNECTFAILED and
     * DISCONNECTED behave the same: both flags are cleared, then failure and disconnection are
     * reported in that order.
     */
    private val mConnectionStatusListener = object : ConnectionStatueListener {
        override fun onUpdateConnectionStatus(
            connectionStatus: ConnectionStatus?,
            getPasswordListener: GetPasswordListener?
        ) {
            // Every status is handled on the UI thread, so flag changes and callbacks happen
            // there.
            UiThreadUtil.runOnUiThread {

                when (connectionStatus) {
                    ConnectionStatus.CONNECTING -> {
                        Log.i(TAG, "CONNECTING")
                        showToast("CONNECTING")
                    }
                    ConnectionStatus.CONNECTED -> {
                        Log.i(TAG, "CONNECTED")
                        showToast("CONNECTED")
                        isDeviceFound = true
                    }
                    ConnectionStatus.CONNECTFAILED -> {
                        Log.i(TAG, "DISCONNECTED")
                        showToast("DISCONNECTED")
                        isConnectionEstablished = false
                        isDeviceFound = false
                        mBleConnectionCallbacks?.onDeviceConnectionFailure(mConnectedBleDevice.value)
                        mBleConnectionCallbacks?.onDeviceDisconnected(mConnectedBleDevice.value)
                    }
                    ConnectionStatus.DISCONNECTED -> {
                        Log.i(TAG, "DISCONNECTED")
                        showToast("DISCONNECTED")
                        isConnectionEstablished = false
                        isDeviceFound = false
                        mBleConnectionCallbacks?.onDeviceConnectionFailure(mConnectedBleDevice.value)
                        mBleConnectionCallbacks?.onDeviceDisconnected(mConnectedBleDevice.value)
                    }
                    ConnectionStatus.PASSWORDVALIDATING -> {
                        Log.i(TAG, "PASSWORDVALIDATING")
                        showToast("PASSWORDVALIDATING")
                        // The SDK supplies this listener along with the status, and the password
                        // is returned through it.
                        getPasswordListener?.getPassword(
                            "DEVICE_PASSWORD_PLACEHOLDER"
                        )
                    }
                    ConnectionStatus.COMPLETED -> {
                        Log.i(TAG, "COMPLETED")
                        showToast("COMPLETED")
                        mBleConnectionCallbacks?.onDeviceConnected(mConnectedBleDevice.value)
                        isConnectionEstablished = true
                    }
                    ConnectionStatus.READINGSENSORS -> {
                        Log.i(TAG, "READINGSENSORS")
                        showToast("READINGSENSORS")

                    }
                    else -> {
                    }

                }
            }
        }

        // Errors report only a failure; the flags stay as they were and no disconnect callback
        // follows.
        override fun onError(e: MTException) {
            showToast(e.message!!)
            mBleConnectionCallbacks?.onDeviceConnectionFailure(mConnectedBleDevice.value)
        }
    }

    override
    /**
     * Clearing isDeviceFound lets the next scan connect again to the same device.
     */
    fun stopScan() {

        Log.d(TAG, "stop scan")
        mtCentralManager?.stopScan()

        isDeviceFound = false

        super.stopScan()
    }

    override
    fun stopService() {
        Log.d(TAG, "stop service")
        // An exception from the SDK stop is only logged, so the flags below are still reset.
        try {
            mtCentralManager?.stopService()
        }catch (e: Exception){
            Log.d(TAG, e.message?:"")
        }



        isDeviceFound = false

        super.stopService()
    }

}
