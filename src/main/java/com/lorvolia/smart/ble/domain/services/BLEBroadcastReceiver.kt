/*
 * Turns incoming Bluetooth broadcasts into debug log lines. onReceive switches on the intent
 * action, reads the state or device extras, and passes adapter and A2DP connection changes to
 * private helpers that log per state value. Nothing is stored between broadcasts and nothing is
 * returned, so each delivery is handled on its own. Which actions arrive depends on how the
 * receiver is registered.
 */
package com.lorvolia.smart.ble.domain.services

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Broadcast receiver class for receiving ble state and connect/disconnect events.
 * */

private const val TAG = "BLEBroadcastReceiver"

class BLEBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        when(intent.action) {
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                // -1 is used when the extra is absent; it matches none of the adapter connection
                // constants, so the helper logs nothing.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1)
                bluetoothConnectionStateChanged(state)
            }

            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                // The device extra may be missing, so it is kept nullable and the log prints
                // "null" in place of its name.
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                a2dpStateChanged(state, device)
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // ACL events are only logged here and are not passed on to any helper.
                Log.d(TAG, "Connected ${device?.name}")
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                Log.d(TAG, "Disconnected ${device?.name}")
            }

            else -> {
                // Any other action that reaches this receiver is logged by its action string
                // alone.
                Log.d(TAG, "Action Received : ${intent.action}")
            }
        }
    }

    /**
     * Only three states are logged. STATE_DISCONNECTING, or the -1 default from a missing extra,
     * falls through with no output.
     */
    private fun bluetoothConnectionStateChanged(state: Int) {
        when(state) {
            BluetoothAdapter.STATE_DISCONNECTED -> {
                Log.d(TAG, "Bluetooth disconnected")
            }

            BluetoothAdapter.STATE_CONNECTING -> {
                Log.d(TAG, "Bluetooth connecting...")
            }

            BluetoothAdapter.STATE_CONNECTED -> {
                Log.d(TAG, "Bluetooth connected")
            }
        }
    }

    /**
     * All four branches log the same message with the raw integer state. For example, a connected
     * headset logs state 2. Any other value, including -1, is ignored.
     */
    private fun a2dpStateChanged(state: Int, device: BluetoothDevice?) {

        when(state) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.d(TAG, "Bluetooth A2DP state changed to $state for ${device?.name}")
            }
            BluetoothProfile.STATE_CONNECTING -> {
                Log.d(TAG, "Bluetooth A2DP state changed to $state for ${device?.name}")
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.d(TAG, "Bluetooth A2DP state changed to $state for ${device?.name}")
            }
            BluetoothProfile.STATE_DISCONNECTING -> {
                Log.d(TAG, "Bluetooth A2DP state changed to $state for ${device?.name}")
            }
        }
    }

    /**
     * Unlike the A2DP helper, this one takes a non-null device. It logs the raw bond state for
     * BOND_NONE, BOND_BONDING and BOND_BONDED.
     */
    private fun bondStateChanged(state: Int, device: BluetoothDevice) {
        when(state){
            BluetoothDevice.BOND_BONDING -> {
                Log.d(TAG, "Bluetooth bond state changed to $state for ${device.name}")
            }
            BluetoothDevice.BOND_BONDED -> {
                Log.d(TAG, "Bluetooth bond state changed to $state for ${device.name}")
            }
            BluetoothDevice.BOND_NONE -> {
                Log.d(TAG, "Bluetooth bond state changed to $state for ${device.name}")
            }
        }
    }
}
