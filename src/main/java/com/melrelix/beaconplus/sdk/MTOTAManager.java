/*
 * Runs a firmware update for the device behind an MTConnectionHandler. startOTA checks its inputs,
 * asks the handler to enter OTA mode, arms a 25-second timeout and starts scanning. A matching
 * advertisement is one of OTA frame type whose service data carries the device MAC in reversed
 * byte order. When one arrives, handleAdvertisement stops the scan, cancels the timeout and starts
 * the Nordic DFU service with the firmware zip. DFU library callbacks are then turned into
 * OTAState changes and errors on the caller's MtDfuListener. All state lives in one shared
 * singleton, and each startOTA call overwrites it.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.services.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA升级管理类
 */
public class MTOTAManager {

    private static MTOTAManager instance;
    private BluetoothGatt gatt;
    private Context context;

    private Uri firmwareUri;

    private MtDfuListener otaListener;

    private MTConnectionHandler connectionHandler;


    /**
     * Built without a Looper argument, so it posts to the looper of the thread that first creates
     * the singleton; timeoutTask runs there.
     */
    private Handler handler = new Handler();

    /**
     * True only between startScan and stopScan; handleAdvertisement checks it so extra matching
     * advertisements cannot start DFU twice.
     */
    private boolean otaRunning;

    private MTOTAManager() {
    }

    public static MTOTAManager getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null) {
            synchronized (MTOTAManager.class) {
                if (instance == null) {
                    instance = new MTOTAManager();
                }
            }
        }
        return instance;
    }

    /**
     * 调用启动方法
     */
    public void startOTA(final Context context, final MTConnectionHandler connectionHandler, Uri firmwareUri, final MtDfuListener listener) {
        this.connectionHandler = connectionHandler;
        otaListener = listener;
        this.firmwareUri = firmwareUri;

        // Sent before validation, so the listener sees this state even when onError follows
        // straight after.
        listener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);


        this.context = context;
        gatt = connectionHandler.getGatt();


        // A null Uri or an empty path ends the call here, before the timeout is armed or scanning
        // starts.
        if (firmwareUri == null || "".equals(firmwareUri.getPath())) {
            listener.onError(new MTException(63000L, "filePath null"));
            return;
        }

        if (gatt == null) {
            listener.onError(new MTException(63001L, "mac null"));
            return;
        }
        // Only a matching advertisement in handleAdvertisement removes this; otherwise after 25000
        // ms the scan stops and a timeout error is reported.
        handler.postDelayed(timeoutTask, 25000);

        // The callback does nothing, so scanning starts right away without waiting for the write
        // to finish.
        connectionHandler.startOta(context, new WriteOTAListener() {
            @Override
            public void onWriteOTA(boolean finish) {
            }
        });
        startScan();




    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
            otaListener.onError(new MTException(63003L, "enable dfu time out"));
        }
    };

    private void startScan() {
        otaRunning = true;
        MTCentralManager.getInstance(context).startScanner(scanResultListener);
    }

    private ScanResultListener scanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice bluetoothDevice, int i, byte[] advData) {
            // Advertisements of any other frame type fall through the switch and are ignored.
            FrameType type = FrameUtils.getFrameType(advData);
            switch (type) {
                case FrameOTA:
                    handleAdvertisement(bluetoothDevice, advData);
                    break;
            }
        }
    };

    private void handleAdvertisement(BluetoothDevice bluetoothDevice, byte[] advData) {
        JSONObject jsonObject = Tools.decodeAdvData(advData);
        try {
            String serviceData = jsonObject.getString("serviceData");
            // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". The loop takes pairs from the
            // end ("FF", "EE", ...), giving "FFEEDDCCBBAA".
            String mac = gatt.getDevice().getAddress().toString().replaceAll(":", "");
            // reverse the byte order of the MAC to match the advertised service data
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length(); i += 2) {
                String substring = mac.substring(mac.length() - i - 2, mac.length() - i);
                sb.append(substring);
            }
            mac = sb.toString();
            // Compares against the 12 characters at offsets 8 to 19 of the service data, so the
            // service data must hold at least 20 characters.
            if (mac.equalsIgnoreCase(serviceData.substring(8, 20))) {
                // Checked after the match so an advertisement that arrives after a timeout or an
                // earlier match starts nothing.
                if (!otaRunning) return;
                stopScan();
                handler.removeCallbacks(timeoutTask);
                LogUtils.e("startota");
                // Uses the advertising device's own address and name; the link to the connected
                // device rests only on the service-data match.
                startDfuService(bluetoothDevice.getAddress(), bluetoothDevice.getName());
            }




        } catch (JSONException e) {

        }

    }

    private void startDfuService(String address, String name) {



        // Registered before start() so the earliest progress callbacks reach dfuProgressListener.
        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);

        // Keeps the existing bond and turns off the DFU service's own notification.
        final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setKeepBond(true)
                .setDisableNotification(true);
        // If you want to have experimental buttonless DFU feature supported call additionally:
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);



        // The firmware Uri is passed as a zip package.
        starter.setZip(firmwareUri);
        starter.start(context, DfuService.class);
        // On Android O and later, the DFU notification channel is created as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }


    }


    /**
     * Relays DFU library events to otaListener. The aborted, completed and error events also clear
     * connectionHandler.otaInProgress.
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListener() {

        @Override
        public void onDeviceConnected(String s) {
            LogUtils.e("onDeviceConnected");
        }

        @Override
        public void onDeviceConnecting(String s) {
            LogUtils.e("onDeviceConnecting");
            MtDfuListener listener = otaListener;



        }

        @Override
        public void onDeviceDisconnected(String s) {
            LogUtils.e("onDeviceDisconnected");
        }

        @Override
        public void onDeviceDisconnecting(String s) {
            LogUtils.e("onDeviceDisconnecting");
            if (otaListener != null) {
                otaListener.onOTAStateChanged(OTAState.OTAStateDisconnecting);
            }
        }

        @Override
        public void onDfuAborted(String s) {
            connectionHandler.otaInProgress = false;
            LogUtils.e("onDfuAborted");
            if (otaListener != null) {
                otaListener.onOTAStateChanged(OTAState.OTAStateAborted);
            }
        }

        @Override
        public void onDfuCompleted(String s) {
            connectionHandler.otaInProgress = false;
            LogUtils.e("onDfuCompleted");
            if (otaListener != null) {
                otaListener.onOTAStateChanged(OTAState.OTAStateCompleted);
            }
            // Cleared after completion, so any later callback finds otaListener null and is
            // dropped.
            otaListener = null;
        }

        @Override
        public void onDfuProcessStarted(String s) {
            LogUtils.e("onDfuProcessStarted");
            if (otaListener != null) {
                otaListener.onOTAStateChanged(OTAState.OTAStateUploading);
            }
        }

        @Override
        public void onDfuProcessStarting(String s) {
            LogUtils.e("onDfuProcessStarting");
            if (otaListener != null) {
                otaListener.onOTAStateChanged(OTAState.OTAStateStarting);
            }

        }

        @Override
        public void onEnablingDfuMode(String s) {
            LogUtils.e("onEnablingDfuMode");
        }

        @Override
        public void onError(String s, int i, int i1, String s1) {
            connectionHandler.otaInProgress = false;
            LogUtils.e("onError");
            if (otaListener != null) {
                otaListener.onError(new MTException(63003L, "Error"));
            }
        }

        @Override
        public void onFirmwareValidating(String s) {
            LogUtils.e("onFirmwareValidating");
            if (otaListener != null) {
                otaListener.onOTAStateChanged(OTAState.OTAStateValidating);
            }
        }

        @Override
        public void onProgressChanged(String s, int i, float v, float v1, int i1, int i2) {
            LogUtils.e("onProgressChanged");
            if (otaListener != null) {
                // Only the first int argument, the percentage, is passed on; the speed and part
                // values are dropped.
                otaListener.onProgressChanged(i);
            }
        }
    };

    private void stopScan(){
        // Clearing the flag before stopping the scanner makes any advertisement still being
        // delivered return early in handleAdvertisement.
        otaRunning = false;
        MTCentralManager.getInstance(context).stopScanner();
    }
}
