/*
 * Base class and fallback singleton holding connection state shared by the device-specific
 * managers, and choosing one of them to reconnect to the saved device. Its lifecycle methods only
 * flip flags; subclasses override them to drive a real SDK. getLastBLEDevice rebuilds the saved
 * device from preferences. autoConnectLastBLEDevice uses it to pick the B6 or B7 singleton, hand
 * it the caller's callbacks and MAC, and start it unless a connection is already flagged.
 */
package com.lorvolia.smart.ble.domain.helpers

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.smart.ble.domain.models.BLEDevice

open class BLEManager protected constructor(val context: Context) :
    BLEManagerCallbacks {

    companion object {
        private const val TAG = "BLEManager"

        @Volatile
        private var instance: BLEManager? = null

        @Volatile
        private var connectionEstablished = false

        fun getInstance(context: Context): BLEManager =
            instance ?: synchronized(this) {
                instance ?: buildInstance(context).also { instance = it }
            }

        private fun buildInstance(context: Context): BLEManager =
            BLEManager(context)
    }

    protected var isManagerInitialized = false
    protected var isServiceStarted = false
    private var isScanStarted = false
    protected var isDeviceFound = false
    /**
     * Set by the B6/B7 managers and read on the base singleton too, so one value serves the process.
     */
    var isConnectionEstablished
        get() = connectionEstablished
        set(value) { connectionEstablished = value }
    open var mBleConnectionCallbacks: BLEConnectionCallbacks? = null
    /**
     * BLE7Manager compares scanned MACs, colons removed, against this; it is set by
     * getLastBLEDevice and by autoConnectLastBLEDevice on the chosen manager.
     */
    var lastConnectedDeviceMac: String = ""
    var mConnectedBleDevice = MutableLiveData<BLEDevice>()


    fun showToast(msg: String) {
        Log.d(TAG, msg)
    }

    override fun initializeManager() {
        isManagerInitialized = true
    }

    override fun startService() {
        isServiceStarted = true
    }

    override fun startScan() {
        isScanStarted = true
    }

    override fun stopScan() {
        isScanStarted = false
    }

    override fun stopService() {
        isServiceStarted = false
    }

    /**
     * Returns null when no MAC is saved, and also stores the saved MAC in lastConnectedDeviceMac.
     * The model compares case-insensitively with the enum name, so "b6" gives B6, while any other
     * saved value is treated as B7.
     */
    fun getLastBLEDevice(): BLEDevice? {
        lastConnectedDeviceMac = PreferenceUtility.getPreference(context, "covid19_ble.prefs", "MacAddress")

        var device: BLEDevice? = null

        if (lastConnectedDeviceMac.isNotEmpty()) {
            device = BLEDevice("", BLEDeviceType.B6, lastConnectedDeviceMac, "", 0, 0, "", true)

            val bleDeviceModel = PreferenceUtility.getPreference(context, "covid19_ble.prefs", "DeviceModel")
            if (bleDeviceModel.equals(BLEDeviceType.B6.name, ignoreCase = true))  {
                device.model = BLEDeviceType.B6
                device.visibleName = BLEDeviceType.B6.visibleName()
            } else {
                device.model = BLEDeviceType.B7
                device.visibleName = BLEDeviceType.B7.visibleName()
            }
        }
        return device
    }

    fun autoConnectLastBLEDevice(mCallback: BLEConnectionCallbacks) {
        Log.d(TAG, "Trying to auto connect last BLE device")

        val lastBLEDevice = getLastBLEDevice()

        if (lastBLEDevice != null) {
            Log.d(TAG, "Last BLE device : $lastBLEDevice")

            var bleManager: BLEManager = if (lastBLEDevice.model == BLEDeviceType.B6) {
                BLE6Manager.getInstance(context)
            } else {
                BLE7Manager.getInstance(context)
            }

            // The chosen manager raises the connection events.
            bleManager.mBleConnectionCallbacks = mCallback
            bleManager.lastConnectedDeviceMac = lastBLEDevice.macAddress
            // The flag is process-wide, so a connection held by either manager skips
            // re-initialization and rescanning, though the callbacks and MAC above are still
            // replaced.
            if(!bleManager.isConnectionEstablished) {
                bleManager.initializeManager()
                bleManager.startScan()
            }

        }
    }

}
