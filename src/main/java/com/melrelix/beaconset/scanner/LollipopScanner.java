/*
 * One LollipopScanner per process passes each BLE advertisement that has a scan record to every
 * registered ScanResultListener, through deviceFound. The adapter is fetched once in the
 * constructor. The first startScan registers the Bluetooth state receiver, which forwards adapter
 * on/off changes to MinewBeaconManager's listener. One ScanCallback is created on first use and
 * shared by startScan and stopScan, so stopping reaches the running scan.
 */
package com.melrelix.beaconset.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melrelix.beaconset.BluetoothState;
import com.melrelix.beaconset.MinewBeaconManager;
import com.melrelix.beaconset.MinewBeaconManagerListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * BLE scanner on the API 21 scanner, reporting to every listener added. Once it has scanned it also
 * reports the adapter being switched on or off to MinewBeaconManager's listener.
 */
public class LollipopScanner {
    private static LollipopScanner instance;
    protected final Context context;
    /**
     * Null on a device without Bluetooth, in which case startScan and stopScan do nothing.
     */
    protected final BluetoothAdapter adapter;
    /**
     * Adding the same listener again has no effect. Dispatch walks a snapshot, so a listener added
     * during a callback first hears the next result.
     */
    private final Set<ScanResultListener> listeners = new CopyOnWriteArraySet<ScanResultListener>();
    private boolean watchingState;

    protected LollipopScanner(Context context) {
        this.context = context.getApplicationContext();
        adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized LollipopScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LollipopScanner(context);
        }
        return instance;
    }

    public void addScanResultListener(ScanResultListener listener) {
        listeners.add(listener);
    }

    public void startScan() {
        watchState();
        // There is no LE scanner while Bluetooth is off, so the call returns without scanning.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            if (scanCallback == null) {
                scanCallback = newScanCallback();
            }
            // Null filters report every advertising device, in the low-latency mode that scans
            // continuously.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
    }

    protected void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Listeners are called in the order in which they were first added.
        for (ScanResultListener listener : listeners) {
            listener.onDeviceFound(device, rssi, scanRecord);
        }
    }

    protected void watchState() {
        // watchingState makes registration happen once, however often startScan runs.
        if (!watchingState) {
            watchingState = true;
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    private ScanCallback scanCallback;

    private ScanCallback newScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getScanRecord() != null) {
                    deviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        };
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            MinewBeaconManagerListener listener = MinewBeaconManager.getInstance(context).getMinewBeaconManagerListener();
            // Only the settled ON and OFF states reach the listener. Transitional states and a
            // missing extra, read as ERROR, are dropped, and so is every change while no listener
            // is set.
            if (listener != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                listener.onUpdateBluetoothState(state == BluetoothAdapter.STATE_ON
                        ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff);
            }
        }
    };
}
