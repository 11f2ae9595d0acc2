/*
 * Scans with BluetoothAdapter.startLeScan through one shared instance. It starts the inherited
 * state watch first, then hands every result to the inherited deviceFound.
 */
package com.melrelix.beaconset.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * The scanner below API 21: LollipopScanner with the older BluetoothAdapter LE scan.
 */
public class LegacyScanner extends LollipopScanner {
    private static LegacyScanner instance;

    private LegacyScanner(Context context) {
        super(context);
    }

    public static synchronized LegacyScanner getInstance(Context context) {
        // Only the first call's context reaches the constructor, and later ones are ignored.
        if (instance == null) {
            instance = new LegacyScanner(context);
        }
        return instance;
    }

    @Override
    public void startScan() {
        // This call comes before the adapter null check, so it runs even when there is no adapter.
        watchState();
        if (adapter != null) {
            adapter.startLeScan(leScanCallback);
        }
    }

    @Override
    public void stopScan() {
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * A single fixed callback object is kept because stopLeScan must receive the same one that
     * startLeScan got.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            deviceFound(device, rssi, scanRecord);
        }
    };
}
