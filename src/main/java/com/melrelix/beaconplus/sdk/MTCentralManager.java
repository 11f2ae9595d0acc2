/*
 * Tracks nearby beacons as one process-wide singleton and reports them to a listener. Scan results
 * from the platform scanner (LegacyScanner below API 21, LollipopScanner from 21 on) arrive
 * through mScanResultListener. They are re-posted onto the manager's Handler and become
 * MTPeripheral entries, kept in both scannedPeris and peripheralsByAddress and keyed by MAC
 * address. Connection work goes to ConnectService, which is only reachable once startService has
 * bound it and the binder callback has stored it. getInstance must run first, because every other
 * method reads the appContext it saves.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.scanner.LegacyScanner;
import com.melrelix.beaconplus.sdk.scanner.LollipopScanner;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class MTCentralManager extends Observable {
	private static MTCentralManager instance;
	private static Context appContext;
	/**
	 * Static, so seen peripherals outlive a scan; the list grows until clear is called and is
	 * handed whole to the listener, not just the newest entry.
	 */
	public static ArrayList<MTPeripheral> scannedPeris = new ArrayList<MTPeripheral>();
	/**
	 * Index over the same MTPeripheral objects as scannedPeris, used to tell whether an address is
	 * new; clear empties both so they stay in step.
	 */
	private static HashMap<String, MTPeripheral> peripheralsByAddress = new HashMap<String, MTPeripheral>();
	private MTCentralManagerListener centralListener;
	/**
	 * Gates listener callbacks in handleScanResult: results that arrive after stopScan still
	 * update peripherals but are not reported.
	 */
	private boolean isScanning;
	/**
	 * Created when the singleton is constructed, so it posts to the looper of the thread that
	 * first called getInstance, and all list and map updates run there.
	 */
	private Handler handler=new Handler();
	private ScanResultListener mScanResultListener=new ScanResultListener() {
		@Override
		public void onScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Moves the raw result off the scanner's callback thread before any processing.
			handler.post(new Runnable() {
				@Override
				public void run() {
					handleScanResult(device,rssi,scanRecord);
				}
			});
		}
	};

	/**
	 * Creates or refreshes the peripheral for one advertisement, always inside a runnable posted
	 * to handler.
	 */
	private void  handleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord){
		handler.post(new Runnable() {
			@Override
			public void run() {
				String address = device.getAddress();
				MTPeripheral p;
				// On the first sighting of an address only a recognised frame type creates a
				// peripheral; FrameUnknown returns, so an address seen only with unknown frames is
				// never stored.
				if (!peripheralsByAddress.containsKey(address)) {
					FrameType frameType = FrameUtils.getFrameType(scanRecord);
					MTPeripheral peripheral=null;
					switch (frameType) {
						case FrameUnknown:
							return;
						case FrameUID:
						case FrameURL:
						case FrameiBeacon:
						case FrameTLM:
						case FrameHTSensor:
						case FrameAccSensor:
						case FrameLightSensor:
						case FrameDeviceInfo:
						case FrameConfig:
						case FramePIRSensor:
						case FrameTVOCSensor:
						case FrameTempSensor:
						case FrameForceSensor:
						case FrameLineBeacon:
							peripheral = new MTPeripheral();
							peripheral.mMTFrameHandler.setRssi(rssi);
							peripheral.mMTFrameHandler.setMac(device.getAddress());
							long now = System.currentTimeMillis();
							peripheral.mMTFrameHandler.setLastUpdate(now);
							// A new peripheral has no earlier packet to measure from, so interval
							// is seeded with a fixed value until the next packet replaces it.
							peripheral.mMTFrameHandler.setInterval(10001);
							peripheral.mMTFrameHandler.updateFrame(scanRecord);
							scannedPeris.add(peripheral);
							peripheralsByAddress.put(address, peripheral);
							// The listener receives the full list after each new peripheral is
							// added.
							if (centralListener != null&&isScanning) {
								centralListener.onScanedPeripheral(scannedPeris);
							}
							break;
						default:
							return;
					}
				} else {
					p = peripheralsByAddress.get(address);
					FrameType frameType = FrameUtils.getFrameType(scanRecord);
					switch (frameType) {
						case FrameUnknown:
							return;
						// FrameConfig marks an already-known peripheral connectable and then falls
						// through to the common update; the flag is set only on this path and
						// never cleared here.
						case FrameConfig:
							p.mMTFrameHandler.setConnectable(true);
						default:
					}
					p.mMTFrameHandler.setRssi(rssi);
					p.mMTFrameHandler.setMac(device.getAddress());
					long now = System.currentTimeMillis();
					long last = p.mMTFrameHandler.getLastUpdate();
					// Gap in milliseconds since the previous accepted packet from this address,
					// e.g. packets at 1000 and 1950 give an interval of 950.
					long interval = now - last;
					p.mMTFrameHandler.setInterval((int) interval);
					p.mMTFrameHandler.setLastUpdate(now);
					p.mMTFrameHandler.updateFrame(scanRecord);
					if (centralListener != null&&isScanning) {
						centralListener.onScanedPeripheral(scannedPeris);
					}
				}
			}
		});
	}

	/**
	 *  used for unlollipop
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
							 byte[] scanRecord) {
			// Forwards straight to handleScanResult, which does its own posting to the handler.
			handleScanResult(device,rssi,scanRecord);
			
		}
	};

	/**
	 * Chooses the scanner singleton by API level like stopScan, but leaves isScanning untouched.
	 */
	protected void stopScanner() {
		if (android.os.Build.VERSION.SDK_INT < 21) {
			LegacyScanner mLegacyScanner;
			mLegacyScanner = LegacyScanner.getInstance(appContext);
			mLegacyScanner.stopScan();
		} else {
			LollipopScanner lollipopScanner = LollipopScanner.getInstance(appContext);
			lollipopScanner.stopScan();
		}
	}

	/**
	 * Like startScan but takes the listener from the caller and does not set isScanning, so
	 * handleScanResult will not notify centralListener for these results.
	 */
	protected void startScanner(ScanResultListener listener) {
		if (android.os.Build.VERSION.SDK_INT < 21) {
			LegacyScanner mLegacyScanner;
			mLegacyScanner = LegacyScanner.getInstance(appContext);
			mLegacyScanner.init();

			mLegacyScanner.startScan(listener);
		} else {
			LollipopScanner lollipopScanner = LollipopScanner.getInstance(appContext);
			lollipopScanner.init();
			lollipopScanner.startScan(listener);
		}
	}


	/**
	 * Double-checked lazy creation; the first caller's context is reduced to its application
	 * context and kept, and contexts passed on later calls are ignored.
	 */
	public static MTCentralManager getInstance(Context context) {
		if (instance == null) {
			synchronized (MTCentralManager.class) {
				if (instance == null) {
					instance = new MTCentralManager();
					appContext = context.getApplicationContext();
				}
			}
		}
		return instance;
	}

	/**
	 * start Scan with scan callback.
	 * use the setMTCentralManagerListener to get the peripherals you scaned
	 */
	public void startScan() {
		// Set before the scanner starts so the earliest results are already reported.
		isScanning=true;
		if (android.os.Build.VERSION.SDK_INT < 21) {
			LegacyScanner mLegacyScanner;
			mLegacyScanner = LegacyScanner.getInstance(appContext);
			mLegacyScanner.init();
			mLegacyScanner.startScan(mScanResultListener);
		}else {
			LollipopScanner lollipopScanner=LollipopScanner.getInstance(appContext);
			lollipopScanner.init();
			lollipopScanner.startScan(mScanResultListener);
		}
	}

	/**
	 * stop scan neighbour beacons
	 */
	public void stopScan() {
		// Cleared first so results still queued on the handler stop notifying the listener.
		isScanning=false;
		if (android.os.Build.VERSION.SDK_INT < 21) {
			LegacyScanner.getInstance(appContext).stopScan();
			BluetoothManager bluetoothManager = (BluetoothManager) appContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			// Without an adapter it returns here, after the legacy scanner has already been
			// stopped.
			if (bluetoothAdapter == null)
				return;
			if (null != leScanCallback) {
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}else {
			LollipopScanner lollipopScanner=LollipopScanner.getInstance(appContext);
			lollipopScanner.stopScan();
		}

	}

	/**
	 * clear all the previous peripherals for next scan
	 */
	public void clear(){
		// Both collections must be cleared together; emptying only the map would let the list gain
		// a second entry for the same address.
		scannedPeris.clear();
		peripheralsByAddress.clear();
	}

	/**
	 * connect a peripheral, you can pass an null as the listener
	 * <p>
	 * if the connection status change, your connectListener will got the callback.
	 */
	public void connect(MTPeripheral peri, ConnectionStatueListener connectListener) {
		// Does nothing until the service binding has completed and connectService is set.
		if (connectService != null) {
			connectService.connect(peri, connectListener);
		}
	}

	/**
	 * disconnect a peripheral
	 */
	public void disconnect(MTPeripheral peripheral) {
		if(connectService!=null){
			connectService.cancelConnect(peripheral);
		}
	}

	/**
	 * return the bluetooth state of the system
	 * @return BluetoothStatePowerOff PowerOff  BluetoothStatePowerOn PowerOn
	 */
	public BluetoothState getBluetoothState(Context context){
		PackageManager mPackageManager=context.getPackageManager();
		// A device without the BLE feature is reported as unsupported before the adapter is
		// examined.
		if(!mPackageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			return BluetoothState.BluetoothStateNotSupported;
		}
		BluetoothManager mBluetoothManager=null;
		BluetoothAdapter mBluetoothAdapter=null;
		mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		// A missing adapter is reported as powered off, not as unsupported.
		if(null!=mBluetoothAdapter&&mBluetoothAdapter.isEnabled()){
			return BluetoothState.BluetoothStatePowerOn;
		}else {
			return BluetoothState.BluetoothStatePowerOff;
		}
	}

	/**
	 * Only stored and returned here; this class never calls it.
	 */
	private OnBluetoothStateChangedListener bluetoothStateListener;

	/**
	 * return the bluetooth state listener
	 */
	public OnBluetoothStateChangedListener getOnBluetoothStateChangedListener(){
		return bluetoothStateListener;
	}

	/**
	 * when bluetooth state changed, you will get a callback
     */
	public void setBluetoothChangedListener(OnBluetoothStateChangedListener listener){
		bluetoothStateListener=listener;
	}

	/**
	 * when scaned some new peripherals, you will get the new peripherals.
     */
	public void setMTCentralManagerListener(MTCentralManagerListener listener) {
		centralListener = listener;
	}


	private ConnectService connectService;
	/**
	 * onServiceConnected stores the bound service; onServiceDisconnected leaves connectService as
	 * it was.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder s) {
			ConnectService.ConnectBinder mBinder = (ConnectService.ConnectBinder) s;
			connectService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * start the service.
     */
	public boolean startService() {
		Intent bindIntent = new Intent(appContext, ConnectService.class);
		// BIND_AUTO_CREATE creates the service if needed; a true result only means the bind was
		// requested, and connectService is set later in onServiceConnected.
		boolean result=appContext.bindService(bindIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		return result;
	}

	/**
	 * stop the service.
	 */
	public void stopService() {
		// Unbinds only when the binding has completed; calling this before onServiceConnected
		// leaves the bind in place.
		if (connectService != null) {
			appContext.unbindService(serviceConnection);
			connectService = null;
		}
	}
}
