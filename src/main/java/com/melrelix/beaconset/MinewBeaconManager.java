/*
 * Keeps a list of nearby beacons built from Bluetooth LE scan results. A singleton holds the
 * application context, and startScan picks the legacy or Lollipop scanner by API level. Every
 * result goes through mScanResultListener into addDevice. addDevice either refreshes a beacon
 * already known by MAC address or parses the advertisement into a new MinewBeacon and adds it to
 * the shared map, list and new-beacon queue. While scanning, three handler loops read that state:
 * an appear loop every 3 s, a disappear loop every 1 s, and a range loop every 1 s. getInstance
 * must run first, because it sets the context that every other method uses.
 */
package com.melrelix.beaconset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melrelix.beaconset.scanner.LegacyScanner;
import com.melrelix.beaconset.scanner.LollipopScanner;
import com.melrelix.beaconset.scanner.ScanResultListener;
import com.melrelix.beaconset.utils.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search for MinewBeacon
 */
public class MinewBeaconManager {
    /**
     * Every beacon created since the last startScan, in the order it was first seen; it runs
     * parallel to scannedBeaconsMap and is static, so it is shared across the process.
     */
    public static List<MinewBeacon> scannedBeacons = new ArrayList<MinewBeacon>();
    /**
     * Keyed by MAC address so each device is created once per scan session; later sightings only
     * refresh the existing entry.
     */
    private static HashMap<String, MinewBeacon> scannedBeaconsMap = new HashMap<String, MinewBeacon>();
    /**
     * Replaced with a new list by each range tick rather than changed in place, so a caller
     * holding an old reference keeps an old snapshot.
     */
    public static List<MinewBeacon> inRangeBeacons = new ArrayList<MinewBeacon>();
    /**
     * Set only on the first getInstance call; context arguments on later calls are ignored.
     */
    private static Context mContext;
    private static MinewBeaconManager single = null;
    private MinewBeaconManagerListener mMinewBeaconManagerListener;
    /**
     * Beacons created since the last appear tick; filled by addDevice and setMinewBeaconData and
     * emptied by appearRunnable.
     */
    private ArrayList<MinewBeacon> mNewMinewBeaconList = new ArrayList<MinewBeacon>();
    private ConnectService mService;
    public ScanCallback mScanCallback;

    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        // Bind results arrive asynchronously, so getConnectService returns null until this
        // callback has run.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectService.ConnectBinder binder = (ConnectService.ConnectBinder) service;
            mService = binder.getService();
        }
    };

    /**
     * MinewBeaconManager initialization.
     *
     * @param context mContext
     * @return MinewBeaconManager instance
     */
    public static MinewBeaconManager getInstance(Context context) {
        // Double-checked locking, so only the first caller pays for the synchronized block.
        if (single == null) {
            synchronized (MinewBeaconManager.class) {
                if (single == null) {
                    single = new MinewBeaconManager();
                    // Stores the application context rather than the caller's context, so the
                    // singleton does not hold on to an activity.
                    mContext = context.getApplicationContext();
                }
            }
        }
        return single;
    }

    /**
     * start bind ConnectService  .
     */
    public void startService() {
        Intent bindIntent = new Intent(mContext, ConnectService.class);
        bindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Binds through the application context; mService is filled in later by
        // mServiceConnection.onServiceConnected.
        mContext.getApplicationContext().bindService(bindIntent, mServiceConnection, 0x0001);
    }

    /**
     * stop unbind ConnectService .
     */
    public void stopService() {
        // Unbinds only once onServiceConnected has set mService, so calling this before the bind
        // completes does nothing.
        if (mService != null) {
            mContext.getApplicationContext().unbindService(mServiceConnection);
        }
    }

    /**
     * check your device Bluetooth is available .
     *
     * @return BluetoothState
     */
    public BluetoothState checkBluetoothState() {
        BluetoothAdapter mBluetoothAdapter;
        // Without the BLE system feature the result is NotSupported; with it, the adapter's
        // enabled flag picks PowerOn or PowerOff.
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BluetoothStateNotSupported;
        } else if (mContext != null) {
            mBluetoothAdapter = ((BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                return BluetoothState.BluetoothStatePowerOn;
            } else {
                return BluetoothState.BluetoothStatePowerOff;
            }
        } else {
            return BluetoothState.BluetoothStatePowerOff;
        }
    }

    /**
     * @return ConnectService's instance .
     */
    public ConnectService getConnectService() {
        return mService;
    }

    /**
     * @return MinewBeaconManagerListener you must implement.
     */
    public MinewBeaconManagerListener getMinewBeaconManagerListener() {
        return mMinewBeaconManagerListener;
    }

    /**
     * @param listener MinewBeaconManagerListener you need to implement.
     */
    public void setMinewbeaconManagerListener(MinewBeaconManagerListener listener) {
        mMinewBeaconManagerListener = listener;
    }

    /**
     * start to scan MinewBeacon
     */
    public void startScan() {
        // Starting a scan forgets all earlier beacons, so every device found afterwards counts as
        // new and is reported through onAppearBeacons.
        scannedBeacons.clear();
        scannedBeaconsMap.clear();
        // Both scanner types deliver results to the same mScanResultListener, so everything after
        // this point does not depend on the API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LegacyScanner legacyScanner = LegacyScanner.getInstance(mContext);
            legacyScanner.startScan();
            legacyScanner.addScanResultListener(mScanResultListener);
        } else {
            LollipopScanner lollipopScanner = LollipopScanner.getInstance(mContext);
            lollipopScanner.startScan();
            lollipopScanner.addScanResultListener(mScanResultListener);
        }


        // Each call posts one more chain of each loop; stopScan's removeCallbacks removes every
        // pending post of these runnables.
        appearHandler.post(appearRunnable);
        disappearHandler.post(disappearRunnable);
        rangeHandler.post(rangeRunnable);
    }

    /**
     * stop scan MinewBeacon
     */
    public void stopScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LegacyScanner legacyScanner = LegacyScanner.getInstance(mContext);
            legacyScanner.stopScan();
        } else {
            LollipopScanner lollipopScanner = LollipopScanner.getInstance(mContext);
            lollipopScanner.stopScan();
        }
        appearHandler.removeCallbacks(appearRunnable);
        disappearHandler.removeCallbacks(disappearRunnable);
        rangeHandler.removeCallbacks(rangeRunnable);
    }


    /**
     * A no-argument Handler uses the Looper of the thread that builds the manager, which is the
     * thread that calls getInstance first; the loops run on that thread.
     */
    Handler appearHandler = new Handler();

    Runnable appearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null && mNewMinewBeaconList.size() > 0) {
                // Passes a copy, so clearing mNewMinewBeaconList on the next line does not empty
                // the list the listener received.
                mMinewBeaconManagerListener.onAppearBeacons(new ArrayList<MinewBeacon>(mNewMinewBeaconList));
            }
            // The list is cleared even when no listener is set, so beacons found during that time
            // are never reported as appearing.
            mNewMinewBeaconList.clear();
            // Reschedules itself, so reports are batched about every 3000 ms until stopScan
            // removes it.
            appearHandler.postDelayed(this, 3000);
        }
    };

    Handler disappearHandler = new Handler();

    Runnable disappearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null) {
                long curTime = System.currentTimeMillis();
                ArrayList<MinewBeacon> minewBeacons = new ArrayList<MinewBeacon>();
                for (MinewBeacon minewBeacon : scannedBeacons) {
                    // A beacon disappears when it was last seen more than 10000 ms ago; for
                    // example, last seen at t=0 and checked at t=10500 gives 10500 > 10000, so it
                    // is reported.
                    if (minewBeacon.isInRange() && curTime - minewBeacon.getAddTime() > 10000) {
                        minewBeacons.add(minewBeacon);
                        // Clearing the flag makes each disappearance fire once; a later sighting
                        // in addDevice sets it back in range but does not report it as appearing
                        // again.
                        minewBeacon.setInRange(false);
                    }
                }
                if (minewBeacons.size() > 0) {
                    mMinewBeaconManagerListener.onDisappearBeacons(minewBeacons);
                }
            }
            disappearHandler.postDelayed(this, 1000);
        }
    };

    Handler rangeHandler = new Handler();

    Runnable rangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null) {
                ArrayList<MinewBeacon> minewBeacons = new ArrayList<MinewBeacon>();
                for (MinewBeacon minewBeacon : scannedBeacons) {
                    if (minewBeacon.isInRange()) {
                        minewBeacons.add(minewBeacon);
                    }
                }
                // The snapshot is updated only while a listener is set; the callback fires only
                // when at least one beacon is in range.
                inRangeBeacons = minewBeacons;
                if (minewBeacons.size() > 0) {
                    mMinewBeaconManagerListener.onRangeBeacons(minewBeacons);
                }
            }
            rangeHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Single entry point for results from both scanner implementations.
     */
    private ScanResultListener mScanResultListener = new ScanResultListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device, rssi, scanRecord);
        }
    };

    private void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String address = device.getAddress();
        // A known device gets a new timestamp, RSSI and in-range flag on every sighting, which
        // keeps it from timing out in disappearRunnable.
        if (scannedBeaconsMap.containsKey(address)) {
            MinewBeacon minewBeacon = scannedBeaconsMap.get(address);
            minewBeacon.setAddTime(System.currentTimeMillis());
            minewBeacon.setInRange(true);
            minewBeacon.setRssi(rssi);
            // In this branch "serviceData" is read into advertisementData and "manufacturerData"
            // into scanResponseData, the reverse of the new-device branch below.
            JSONObject jsonObject = HexUtils.parseAdvertisement(scanRecord);
            String advertisementData = jsonObject.optString("serviceData");
            String scanResponseData = jsonObject.optString("manufacturerData");
            // optString returns "" for a missing key, so these checks test whether each field is
            // present.
            if (scanResponseData != null && !scanResponseData.equals("")) {
                if (advertisementData != null && !"".equals(advertisementData)) {
                    minewBeacon.setServiceData(advertisementData);
                    minewBeacon.setConnectable(true);
                } else {
                    minewBeacon.setConnectable(false);
                }
            } else if (advertisementData != null && !"".equals(advertisementData)) {
                minewBeacon.setServiceData(advertisementData);
            }

        } else {
            JSONObject jsonObject = HexUtils.parseAdvertisement(scanRecord);
            String uuid16 = jsonObject.optString("serviceUUIDs");
            // Eddystone frames are ignored
            if (uuid16 != null && (uuid16.contains("FEAA") || uuid16.contains("feaa"))) {
                return;
            }
            String advertisementData = jsonObject.optString("manufacturerData");
            String scanResponseData = jsonObject.optString("serviceData");
            // Only manufacturer data exactly 50 hex characters long creates a beacon; other
            // lengths are dropped without being stored, so the device is parsed again on its next
            // sighting.
            if (advertisementData != null && !advertisementData.equals("")) {
                if (advertisementData.length() == 50) {
                    MinewBeacon minewBeacon = new MinewBeacon();
                    minewBeacon.setRssi(rssi);
                    String name = device.getName();
                    if (name == null || "".equals(name)) {
                        name = "N/A";
                    }
                    minewBeacon.setName(name);
                    minewBeacon.setAddTime(System.currentTimeMillis());
                    minewBeacon.setMacAddress(device.getAddress());
                    minewBeacon.setInRange(true);
                    minewBeacon.setConnectable(false);

                    // Hex offsets in manufacturer data: characters 8 to 40 hold the 32-digit UUID,
                    // 40 to 44 the major and 44 to 48 the minor.
                    String uuid = advertisementData.substring(8, 8 + 32).toUpperCase();
                    uuid = formatUUID(uuid);
                    minewBeacon.setUuid(uuid);
                    String major = advertisementData.substring(40, 44);
                    // Major and minor are stored as decimal strings; for example, "000A" becomes
                    // "10" and "FFFF" becomes "65535".
                    minewBeacon.setMajor("" + Integer.parseInt(major, 16));
                    String minor = advertisementData.substring(44, 48);
                    minewBeacon.setMinor("" + Integer.parseInt(minor, 16));
                    // Service data in the same record marks the beacon as connectable; its
                    // characters 4 to 6 give the battery value.
                    if (scanResponseData != null && !"".equals(scanResponseData)) {
                        minewBeacon.setServiceData(scanResponseData);
                        minewBeacon.setBattery(getBattery(scanResponseData));
                        minewBeacon.setConnectable(true);


                        // For these prefixes the service data replaces the major and minor taken
                        // from the manufacturer data. Example "A5FD64000A000B00001F": battery
                        // 0x64=100, major "000A"=10, minor "000B"=11, and the remainder "00001F"
                        // gives deviceId 31.
                        if ((scanResponseData.startsWith("A5FD") || scanResponseData.startsWith("81AB")) && scanResponseData.length() >= 18) {
                            String changeServiceData = scanResponseData.substring(14);
                            major = scanResponseData.substring(6, 10);
                            minewBeacon.setMajor("" + Integer.parseInt(major, 16));
                            minor = scanResponseData.substring(10, 14);
                            minewBeacon.setMinor("" + Integer.parseInt(minor, 16));
                            if (changeServiceData.startsWith("0000")) {
                                String deviceId = changeServiceData.substring(4);
                                try {
                                    // With exactly 18 characters the ID part is empty and fails to
                                    // parse, so deviceId stays unset.
                                    String deviceIdIndex = "" + Long.parseLong(deviceId, 16);
                                    minewBeacon.setDeviceId(deviceIdIndex);
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    }
                    // The key is parsed as hexadecimal; if it is missing or malformed, getString
                    // or parseInt throws and the value stays 0.
                    int txPower = 0;
                    try {
                        txPower = Integer.parseInt(jsonObject.getString("txPowerLevel"), 16);
                    } catch (Exception e) {
                    }
                    minewBeacon.setTxpower("" + txPower);


                    // A beacon is stored in all three collections at once, so the map and the list
                    // stay in step.
                    scannedBeaconsMap.put(address, minewBeacon);
                    scannedBeacons.add(minewBeacon);
                    mNewMinewBeaconList.add(minewBeacon);

                }
            } else if (scanResponseData != null && !"".equals(scanResponseData) && (scanResponseData.startsWith("E1FF") || scanResponseData.startsWith("e1ff") || scanResponseData.startsWith("F0FF") || scanResponseData.startsWith("f0ff"))) {
                // Needs at least 8 characters: characters 4 to 6 must be A1 (either case) and
                // characters 6 to 8 must read as 0 or 1; any other value adds nothing.
                if ((scanResponseData.startsWith("E1FF") || scanResponseData.startsWith("e1ff")) && scanResponseData.length() >= 8) {
                    String type = scanResponseData.substring(4, 6);
                    if (type.equals("A1") || type.equals("a1")) {
                        String statre = scanResponseData.substring(6, 8);
                        if (Integer.parseInt(statre, 16) == 0 || Integer.parseInt(statre, 16) == 1) {
                            setMinewBeaconData(device, rssi, address, jsonObject);
                        }
                    }
                }
                // Any service data with this prefix is accepted without further checks.
                if (scanResponseData.startsWith("F0FF") || scanResponseData.startsWith("f0ff")) {
                    setMinewBeaconData(device, rssi, address, jsonObject);
                }
            }
        }
    }

    /**
     * Strings shorter than 32 characters are returned unchanged; characters after the 32nd are
     * dropped by the 8-4-4-4-12 split.
     */
    private String formatUUID(String hex) {
        String uuid = hex;
        if (hex.length() < 32) {
            return hex;
        }
        uuid = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20, 32);
        return uuid;
    }

    /**
     * Reads hex characters 4 to 6 as the battery value, so the range is 0 to 255; strings shorter
     * than 6 characters give 0.
     */
    private int getBattery(String scanResponseData) {
        if (scanResponseData.length() >= 6) {
            return Integer.parseInt(scanResponseData.substring(4, 6), 16);
        }
        return 0;
    }

    /**
     * Returns the string "-1" for the E1FFA101 prefix, otherwise hex characters 6 to 10 as a
     * decimal string, or "0" for short input.
     */
    private String getMajor(String scanResponseData) {
        String major = "0";
        if (scanResponseData.startsWith("E1FFA101")) {
            major = "-1";
        } else {
            if (scanResponseData.length() >= 6) {
                major = "" + Integer.parseInt(scanResponseData.substring(6, 10), 16);
            }
        }
        return major;
    }

    /**
     * Returns the string "-1" for the E1FFA101 prefix, otherwise hex characters 10 to 14 as a
     * decimal string, or "0" for short input.
     */
    private String getMinor(String scanResponseData) {
        String minor = "0";
        if (scanResponseData.startsWith("E1FFA101")) {
            minor = "-1";
        } else {
            if (scanResponseData.length() >= 6) {
                minor = "" + Integer.parseInt(scanResponseData.substring(10, 14), 16);
            }
        }
        return minor;
    }

    /**
     * Builds a beacon from service data only, for records without manufacturer data. No UUID is
     * set here, and major and minor are set only by the A5FD/81AB block.
     */
    private void setMinewBeaconData(BluetoothDevice device, int rssi, String address, JSONObject jsonObject) {
        MinewBeacon minewBeacon = new MinewBeacon();
        minewBeacon.setRssi(rssi);
        String name = device.getName();

        if (name == null || "".equals(name)) {
            name = "N/A";
        }
        minewBeacon.setName(name);
        minewBeacon.setAddTime(System.currentTimeMillis());
        minewBeacon.setMacAddress(device.getAddress());
        minewBeacon.setInRange(true);
        // Beacons built here are always marked connectable, unlike the manufacturer-data path,
        // which decides from the presence of service data.
        minewBeacon.setConnectable(true);

        String advertisementData = null;
        // getString throws when the key is missing; the value then stays null, and only name,
        // RSSI, time and tx power are filled in.
        try {
            advertisementData = jsonObject.getString("serviceData");
        } catch (JSONException e) {
        }

        // Same battery, major, minor and device-ID layout as the service-data parsing in
        // addDevice.
        if (advertisementData != null && !"".equals(advertisementData)) {

            minewBeacon.setServiceData(advertisementData);
            minewBeacon.setBattery(getBattery(advertisementData));
            if ((advertisementData.startsWith("A5FD") || advertisementData.startsWith("81AB")) && advertisementData.length() >= 18) {
                String changeServiceData = advertisementData.substring(14);
                String major = advertisementData.substring(6, 10);
                minewBeacon.setMajor("" + Integer.parseInt(major, 16));
                String minor = advertisementData.substring(10, 14);
                minewBeacon.setMinor("" + Integer.parseInt(minor, 16));
                if (changeServiceData.startsWith("0000")) {
                    String deviceId = changeServiceData.substring(4);
                    try {
                        String deviceIdIndex = "" + Long.parseLong(deviceId, 16);
                        minewBeacon.setDeviceId(deviceIdIndex);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        int txPower = 0;
        try {
            txPower = Integer.parseInt(jsonObject.getString("txPowerLevel"), 16);
        } catch (Exception e) {
        }
        minewBeacon.setTxpower("" + txPower);


        scannedBeaconsMap.put(address, minewBeacon);
        scannedBeacons.add(minewBeacon);
        mNewMinewBeaconList.add(minewBeacon);
    }


}
