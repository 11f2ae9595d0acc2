/*
 * Logs adapter power changes taken from ACTION_STATE_CHANGED broadcasts and logs any other
 * received action by name. Nothing is kept between calls.
 */
package com.lorvolia.smart.ble.domain.services

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

private const val TAG = "BLEImplicitBroadcast"

class BLEImplicitBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {

            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra yields -1, which matches no branch in bluetoothStateChanged and
                // is silently dropped.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)

                bluetoothStateChanged(state)
            }

            else -> {
                Log.d(TAG, "Action Received : ${intent.action}")
            }
        }
    }

    /**
     * STATE_TURNING_ON has no branch, so only off, on and turning off produce log lines.
     */
    private fun bluetoothStateChanged(state: Int) {

        when (state) {
            BluetoothAdapter.STATE_OFF -> {
                Log.d(TAG, "Bluetooth is off")
            }

            BluetoothAdapter.STATE_ON -> {
                Log.d(TAG, "Bluetooth is on")
            }

            BluetoothAdapter.STATE_TURNING_OFF -> {
                Log.d(TAG, "Bluetooth is turning off")
            }
        }
    }
}
