/*
 * One LollipopScanner per process hands every BLE advertisement that has a scan record to a single
 * ScanResultListener. It also forwards adapter on/off broadcasts to the listener held by
 * MTCentralManager. init must run before startScan: it fetches the adapter and registers the state
 * receiver once, and without it startScan does nothing. startScan and stopScan share one
 * ScanCallback, which is what lets stopScan end the running scan.
 */
package com.melrelix.beaconplus.sdk.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

/**
 * BLE scanner on the API 21 scanner. Once initialised it also reports the adapter being switched on
 * or off to MTCentralManager's Bluetooth state listener.
 */
public class LollipopScanner {
    private static LollipopScanner instance;
    protected final Context context;
    protected BluetoothAdapter adapter;
    protected ScanResultListener listener;
    private boolean watchingState;

    protected LollipopScanner(Context context) {
        // Keeps the application context, so the singleton and its receiver do not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized LollipopScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LollipopScanner(context);
        }
        return instance;
    }

    public void init() {
        // Running init again fetches the adapter again, but watchingState keeps the receiver from
        // being registered twice.
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!watchingState) {
            watchingState = true;
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * Scans until stopScan; the listener replaces the previous one.
     */
    public void startScan(ScanResultListener listener) {
        this.listener = listener;
        // getBluetoothLeScanner gives null while Bluetooth is off, and adapter is null before
        // init. In either case no scan starts and no error is raised.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            if (scanCallback == null) {
                scanCallback = newScanCallback();
            }
            // Null filters report every advertising device. Low-latency mode scans without pauses,
            // at the highest power cost.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private ScanCallback scanCallback;

    private ScanCallback newScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // listener is read for each result, so a listener set by a later startScan takes
                // over at once. Results with no scan record are dropped.
                if (listener != null && result.getScanRecord() != null) {
                    listener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        };
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            OnBluetoothStateChangedListener stateListener = MTCentralManager.getInstance(context).getOnBluetoothStateChangedListener();
            // Only the final ON and OFF states are forwarded. The turning-on and turning-off
            // states, and a missing extra read as ERROR, are ignored.
            if (stateListener != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                stateListener.onStateChanged(state == BluetoothAdapter.STATE_ON
                        ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff);
            }
        }
    };
}
