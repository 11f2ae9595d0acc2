/*
 * Runs the multi-step Bluetooth LE connection to one beacon and fills the peripheral's connection
 * handler with device info, feature flags, frames, triggers and sensor settings. connect() opens
 * the link, and the GATT callback then moves connectState forward through a fixed chain: service
 * discovery, system-info reads, the firmware string choosing the AES key, validation, an optional
 * password, time sync, a connectable query, the feature read, per-slot frame reads, trigger reads
 * and sensor reads. Most steps post a timeout Runnable on the shared handler and remove it when
 * the step's reply arrives; a timeout that fires reports an error and disconnects. Replies come
 * either as characteristic reads or as notifications decrypted with the session token, whose third
 * byte selects the command. Progress goes to the ConnectionStatueListener, and all step state
 * lives in fields of this one service instance.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.base.BleGattCallback;
import com.melrelix.beaconplus.sdk.constants.ConnectionConstants;
import com.melrelix.beaconplus.sdk.constants.FrameConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bound Service that clients reach through ConnectBinder; one set of fields tracks the peripheral
 * most recently passed to connect().
 */
public class ConnectService extends Service {

	/**
	 * Per-step timeouts in milliseconds, handed to handler.postDelayed when the matching step
	 * starts.
	 */
	private static int readFeatureTimeout = 5000;
	private static int readFramesTimeout = 10000;
	private static int readTriggersTimeout = 5000;
	private static int readSensorsTimeout = 5000;
	private static int connectTimeout = 10000;
	private static int readInfoTimeout = 5000;
	private static int validateTimeout = 10000;
	private static int passwordTimeout = 20000;
	private static int syncTimeTimeout = 5000;

	/**
	 * Used when the connectable query (command 0x16) is sent after time sync.
	 */
	private static int readConnectableTimeout = 5000;
	
	/**
	 * Filled in onCreate through initBle; this manager sends every GATT event to gattCallback
	 * below.
	 */
	private BaseBleManager bleManager;
	private ConnectionStatueListener connectionListener;
	private MTCentralManager centralManager;
	/**
	 * connect() replaces this with the caller's peripheral, and every step and timeout task uses
	 * its handler objects and MAC.
	 */
	private MTPeripheral peripheral = new MTPeripheral();
	/**
	 * A Handler built with no Looper argument binds to the thread creating the service, so posted
	 * callbacks and timeouts run one at a time in posting order.
	 */
	public Handler handler = new Handler();

	/**
	 * 0 means idle; otherwise one of the constants below, whose numbers rise in the order the
	 * steps run, which is what the "<= stateConnecting" test relies on.
	 */
	private int connectState = 0;

	/**
	 * Order of a full run: connecting, connected, reading info, validating, password (only when
	 * required), sync time, connectable, feature, frames, triggers, sensors, completed.
	 */
	private final int stateConnecting = 1;
	private final int stateConnected = 2;
	private final int stateReadingInfo = 3;
	private final int stateValidating = 4;
	private final int statePassword = 5;
	private final int stateSyncTime = 6;
	private final int stateReadConnectable = 7;
	private final int stateReadFeature = 8;
	private final int stateReadFrames = 9;
	private final int stateReadTriggers = 10;
	private final int stateReadSensors = 11;
	private final int stateCompleted = 12;

	/**
	 * Both negative values fail the "connecting or connected" guard in connect(), so a new connect
	 * attempt can start from either.
	 */
	private final int stateConnectFailed = -1;
	private final int stateDisconnected = -2;

	private HashMap<String, MTPeripheral> peripheralMap = new HashMap<String, MTPeripheral>();
	/**
	 * connect() stores 1 here under the peripheral's MAC each time it starts a link.
	 */
	private HashMap<String, Integer> connectCounts = new HashMap<String, Integer>();

	/**
	 * Set from the firmware version string; selects the static AES key for validation and which
	 * handshake branch onCharacteristicWrite takes.
	 */
	private Version version = Version.UNDEFIND;

	/**
	 * Indexed [slot][field]: field 0 radio TX power, 1 advertised TX power, 2 advertising
	 * interval, 3 slot data, as read for each slot by readSlotData.
	 */
	private byte[][][] slotData;
	private int slotCount;
	/**
	 * Slot whose reads are arriving now, taken from the completed active-slot write; an Integer so
	 * it stays null until the first such write.
	 */
	private Integer curSlot;

	/**
	 * From bit 0x10 of byte 15 of the decrypted validation reply; decides whether the password
	 * step runs.
	 */
	private boolean needPassword;
	/**
	 * From the 0x16 reply; copied into the connection feature when the feature characteristic is
	 * read.
	 */
	private boolean connectable;

	/**
	 * Set while frames are built when any slot holds a LineBeacon frame, and cleared once the
	 * LineBeacon reads have been sent.
	 */
	private boolean hasLineBeacon;
	// lineBeacon
	private boolean hwidReceived;
	private boolean lotKeyReceived;

	/**
	 * Every timeout task follows the same pattern: report an MTException whose message names the
	 * step, then disconnect the current peripheral's MAC.
	 */
	private Runnable connectTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Connecting Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};

	private Runnable readInfoTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "ReadingInfo Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};

	private Runnable validateTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "DeviceValidate Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};

	private Runnable syncTimeTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Synchronize Time Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};

	private Runnable readConnectableTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "ReadConnectable Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};

	private Runnable readFeatureTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "ReadFeature Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};

	private Runnable readFramesTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Read Frames Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());

		}
	};

	/**
	 * Posted by readLineBeaconSlots with readFramesTimeout, and removed only in
	 * handleLineBeaconData, because cancelTimeout has no state that maps to it.
	 */
	private Runnable readLineBeaconTimeoutTask = new Runnable() {

		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Read LineaBeaconFrames Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};
	private Runnable readTriggersTimeoutTask = new Runnable() {

		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Read Triggers Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};
	
	/**
	 * Starts when the listener receives PASSWORDVALIDATING and gives it 20000 ms to supply the
	 * password through GetPasswordListener.
	 */
	private Runnable passwordTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Password Validate Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};

	private Runnable readSensorsTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Read Sensors Timeout"));
			}
			bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		}
	};

	/**
	 * Callback registered with BaseBleManager. Service discovery and connection-state events are
	 * reposted to the handler, while reads, writes and notifications are handled on whichever
	 * thread delivers them.
	 */
	private BleGattCallback gattCallback = new BleGattCallback() {
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			// All discovery work runs on the handler thread, in order with the timeout tasks.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						List<BluetoothGattService> services = gatt.getServices();
						if (services != null) {
							// Counts matches against the two required services; anything other
							// than exactly 2 fails the connection.
							int ii = 0;
							for (BluetoothGattService bluetoothGattService : services) {
								if (bluetoothGattService.getUuid().equals(ConnectionConstants.systemInfoService)) {
									ii++;
								}
								if (bluetoothGattService.getUuid().equals(ConnectionConstants.connectService)) {
									ii++;
								}
							}
							if (ii != 2) {
								onConnectFailed(gatt.getDevice().getAddress());
                                bleManager.disconnect(gatt.getDevice().getAddress());
								return;
							}
							// Notifications on this characteristic carry every encrypted command
							// reply that onCharacteristicChanged parses.
							BluetoothGattCharacteristic connectCharacteristic = gatt.getService(ConnectionConstants.connectService).getCharacteristic(ConnectionConstants.connectCharacteristic);
							if (connectCharacteristic != null) {
								// Enables notification delivery locally; the device only starts
								// sending after the client configuration descriptor is written,
								// which the manager call below does.
								gatt.setCharacteristicNotification(connectCharacteristic, true);
								BluetoothGattDescriptor mBluetoothGattDescriptor = connectCharacteristic.getDescriptor(ConnectionConstants.notifyDescriptor);
								if (mBluetoothGattDescriptor != null) {
									mBluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    bleManager.writeDescriptor(gatt.getDevice().getAddress(), ConnectionConstants.connectService, ConnectionConstants.connectCharacteristic, ConnectionConstants.notifyDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								}
								BluetoothGattService sysInfo = gatt.getService(ConnectionConstants.systemInfoService);
								if (sysInfo != null) {
									// Reading-info timeout starts here and is removed only when
									// the manufacturer characteristic is read.
									connectState = stateReadingInfo;
									if (connectionListener != null) {
										connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
									}
									handler.postDelayed(readInfoTimeoutTask, readInfoTimeout);
									// Requests every characteristic of the system-info service;
									// the firmware one, handled in onCharacteristicRead, starts
									// validation.
									for (BluetoothGattCharacteristic characteristic : sysInfo.getCharacteristics()) {
                                        bleManager.readCharacteristic(gatt.getDevice().getAddress(), ConnectionConstants.systemInfoService, characteristic.getUuid());
									}
								} else {
									LogUtils.e("tag", "sysInfo null");
								}
							} else {
								onConnectFailed(gatt.getDevice().getAddress());
                                bleManager.disconnect(gatt.getDevice().getAddress());
								return;
							}
						} else {
							onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());
						}
					} else {
						onConnectFailed(gatt.getDevice().getAddress());
                        bleManager.disconnect(gatt.getDevice().getAddress());
					}
				}
			});
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			// Waits 200 ms and holds the class lock, so the state change runs after any work
			// already queued, such as the runnable in connect() that sets stateConnecting.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					synchronized (ConnectService.class) {
						// Any state change, successful or not, ends the connect timeout.
						handler.removeCallbacks(connectTimeoutTask);
						if (status == BluetoothGatt.GATT_SUCCESS) {

							if (newState == BluetoothGatt.STATE_CONNECTED) {
								LogUtils.e("STATE_CONNECTED");
								
								// Only an idle or connecting state advances, so a repeated
								// CONNECTED event later in the flow does not restart service
								// discovery.
								if (connectState <= stateConnecting) {
									connectState = stateConnected;
									if (connectionListener != null) {
										connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
									}
									gatt.discoverServices();
								}

							} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
								LogUtils.e("STATE_DISCONNECTED");
								// Reports the disconnect, refreshes the device cache and calls the
								// manager's disconnect for this address.
								onDisconnected(gatt.getDevice().getAddress());
								Tools.refreshDeviceCache(gatt);
                                bleManager.disconnect(gatt.getDevice().getAddress());
							}

						} else {
							// Any non-success status counts as a connect failure whatever newState
							// says.
							LogUtils.e("STATE_CONNECTFAILED" + newState + status);
							onConnectFailed(gatt.getDevice().getAddress());
							Tools.refreshDeviceCache(gatt);
                            bleManager.disconnect(gatt.getDevice().getAddress());
						}
					}

				}
			}, 200);

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Reply layout after decryption with the session token: byte 2 is the command, byte 3
			// on are its payload, and byte 1 selects the trigger-type form. Any exception, such as
			// a too-short array, is caught below.
			byte[] value = characteristic.getValue();
			byte[] token = peripheral.mMTConnectionHandler.getToken();
			try {
				byte[] data = AESTools.decrypt(token, value);
				LogUtils.e("liu_ChangedCharacteristic", Arrays.toString(data));
				byte command = data[2];
				// Time-sync reply: ends the sync step and starts the connectable query with its
				// timeout; the result byte is read but not checked.
				if (command == 0x0A) {
					// time synchronized
					handler.removeCallbacks(syncTimeTimeoutTask);
					byte syncResult = data[3];
					if (connectionListener != null) {
						connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
					}
					connectState = stateReadConnectable;
					handler.postDelayed(readConnectableTimeoutTask, readConnectableTimeout);
					readConnectable();
				} else if (command == 0x13) {
					// password result
					handler.removeCallbacks(passwordTimeoutTask);
					// A zero in byte 3 means accepted. During the handshake that leads to time
					// sync; at any other state it answers a password operation made after
					// connecting, so the operation callback gets the result.
					if (data[3] == 0) {
						if (connectState == statePassword) {
							if (connectionListener != null) {
								connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
							}
							connectState = stateSyncTime;
							handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
							// Seconds since the epoch as an int, turned into bytes by
							// Tools.intToBytes as the 0x0A payload.
							int curtime = (int) (System.currentTimeMillis() / 1000);
							sendTimeSync(Tools.intToBytes(curtime));
						} else {
							MTCOperationCallback operationCallback = peripheral.mMTConnectionHandler.getOperationCallback();
							if (operationCallback != null) {
								operationCallback.onOperation(true, null);
							}
						}
					} else if (connectState == statePassword) {
						// A rejected password during the handshake only reports an error, and its
						// timeout has already been removed above.
						if (connectionListener != null) {
							connectionListener.onError(new MTException(62003L, "Failed"));
						}
					} else {
						MTCOperationCallback operationCallback = peripheral.mMTConnectionHandler.getOperationCallback();
						if (operationCallback != null) {
							operationCallback.onOperation(false, new MTException(62009L, "Failed"));
						}
					}
				} else if (command == 0x16) {
					// connectable: any entry from index 4 (every second byte) equal to zero
					handler.removeCallbacks(readConnectableTimeoutTask);
					// The loop stops at length - 1; for an 8-byte reply it tests indices 4 and 6
					// only.
					boolean isConnectable = false;
					for (int i = 4; i < data.length - 1; i += 2) {
						if (data[i] == 0) {
							isConnectable = true;
							break;
						}
					}
					connectable = isConnectable;
					// Only the handshake's connectable step moves on to the feature read; a 0x16
					// reply at any other state just updates the flag.
					if (connectState == stateReadConnectable) {
						connectState = stateReadFeature;
						if (connectionListener != null) {
							connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
						}
						handler.postDelayed(readFeatureTimeoutTask, readFeatureTimeout);
						readFeature(gatt);
					}
				} else if (command == 0x18) {
					// trigger of one slot
					handler.removeCallbacks(readTriggersTimeoutTask);
					// Trigger reply for one slot: byte 3 is the slot index, byte 4 the trigger
					// code (-1 for none), bytes 5 to 8 the condition; a code outside the cases
					// below leaves the type unset.
					Trigger trigger = new Trigger();
					trigger.setCurSlot(data[3]);
					switch (data[4]) {
					case -1:
						trigger.setTriggerType(TriggerType.TRIGGER_SRC_NONE);
						break;
					case 0:
						trigger.setTriggerType(TriggerType.MOTION_DETECT);
						break;
					case 1:
						trigger.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
						break;
					case 2:
						trigger.setTriggerType(TriggerType.TEMPERATURE_BELOW_ALARM);
						break;
					case 3:
						trigger.setTriggerType(TriggerType.HUMIDITY_ABOVE_ALRM);
						break;
					case 4:
						trigger.setTriggerType(TriggerType.HUMIDITY_BELOW_ALRM);
						break;
					case 5:
						trigger.setTriggerType(TriggerType.LIGHT_ABOVE_ALRM);
						break;
					case 6:
						trigger.setTriggerType(TriggerType.BTN_PUSH_EVT);
						break;
					case 7:
						trigger.setTriggerType(TriggerType.BTN_RELEASE_EVT);
						break;
					case 8:
						trigger.setTriggerType(TriggerType.BTN_STAP_EVT);
						break;
					case 9:
						trigger.setTriggerType(TriggerType.BTN_DTAP_EVT);
						break;
					case 10:
						trigger.setTriggerType(TriggerType.BTN_TTAP_EVT);
						break;
					case 11:
						trigger.setTriggerType(TriggerType.LIGHT_BELOW_ALARM);
						break;
					case 12:
						trigger.setTriggerType(TriggerType.FORCE_ABOVE_ALRM);
						break;
					case 13:
						trigger.setTriggerType(TriggerType.FORCE_BELOW_ALRM);
						break;
					case 14:
						trigger.setTriggerType(TriggerType.PIR_DETECT);
						break;
					case 15:
						trigger.setTriggerType(TriggerType.TVOC_ABOVE_ALARM);
						break;
					case 16:
						trigger.setTriggerType(TriggerType.TVOC_BELOW_ALARM);
						break;
					default:
						break;
					}
					int condition = Tools.bytesToInt(Arrays.copyOfRange(data, 5, 9));
					LogUtils.e("ConnectService", "getTriggerCondition ,trigger\uff1a" + trigger.getTriggerType().name()
							+ " condition:" + condition);
					trigger.setCondition(condition);
					// Versions whose value is above 4 also send interval, TX power and
					// always-advertise flag.
					if (peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion().getValue() > 4) {
						// Little-endian 16-bit interval: low byte 0x20 and high byte 0x03 give
						// 0x0320, which is 800.
						trigger.setAdvInterval((short) (data[9] & 0xff | (data[10] & 0xff) << 8));
						trigger.setRadioTxpower(data[11]);
						// A zero byte means always advertising; any other value turns it off.
						if (data[12] == 0) {
							trigger.setAlwaysAdvertising(true);
						} else {
							trigger.setAlwaysAdvertising(false);
						}
					}
					peripheral.mMTConnectionHandler.triggers.add(trigger);
					// The reply for the last slot starts the sensor step; with 3 slots that is the
					// reply whose slot byte is 2.
					if (data[3] + 1 == peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()) {
						if (connectionListener != null) {
							connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
						}
						handler.postDelayed(readSensorsTimeoutTask, readSensorsTimeout);
						readSensors();
					}
				} else if (command == 0x1C) {
					// supported trigger types
					if (data[1] == 3) {
						// Byte 1 equal to 3 carries two bitmask bytes; equal to 4 carries three.
						// The reply has no timeout of its own.
						parseTriggerTypes(data[3], data[4]);
					} else if (data[1] == 4) {
						parseExtendedTriggerTypes(data[3], data[4], data[5]);
					}
				} else if (command == 0x22) {
					// PIR sensor reply: byte 3 equal to 1 means repeat trigger, bytes 4 and 5 give
					// the time through Tools.bytesToInt2, and the model is stored under the
					// FramePIRSensor name. This completes the connection.
					LogUtils.e("GET_PIR_DATA");
					handler.removeCallbacks(readSensorsTimeoutTask);
					int time = Tools.bytesToInt2(Arrays.copyOfRange(data, 4, 6));
					boolean repeatTrigger = data[3] == 1;
					SensorPIRModel sensorPIRModel = new SensorPIRModel();
					sensorPIRModel.setTime(time);
					sensorPIRModel.setRepeatTrigger(repeatTrigger);
					peripheral.mMTConnectionHandler.getMtSensorHandler().getSensorMap()
							.put(FrameType.FramePIRSensor.name(), sensorPIRModel);
					if (connectionListener != null) {
						connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
					}
					connectState = stateCompleted;
				} else if (command == 0x29) {
					handleLineBeaconData(data);
					LogUtils.e("dealLineBeacon", "dealLineBeacon");
				}
				// Runs after the command-specific handling for every reply, so the handler
				// listener sees all decrypted data, handshake replies included.
				MtConnectionHandlerListener operationHandler = peripheral.mMTConnectionHandler.getConnectionHandlerListener();
				if (operationHandler != null) {
					LogUtils.e(Tools.bytesToHexString(data));
					operationHandler.onReceiveData(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parsing failure also clears the sensor handler's operate flag.
				peripheral.mMTConnectionHandler.getMtSensorHandler().setOperate(false);
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int status, int newState) {

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] data = characteristic.getValue();
			LogUtils.e("liu_ReadCharacteristic", Arrays.toString(data));
			if (data != null && data.length > 0) {
				LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(data));
			}
			// The validation reply to the connect-characteristic read comes back encrypted with
			// the key chosen from the firmware version.
			if (characteristic.getUuid().equals(ConnectionConstants.connectCharacteristic)) {
				try {
					byte[] value = characteristic.getValue();
					byte[] keys = ConnectionConstants.currentKey;
					byte[] decrypt = AESTools.decrypt(keys, value);
					byte[] realMac = null;
					// Needs at least 14 bytes; bytes 0 to 5 as hex must equal the device MAC
					// without colons, and bytes 6 to 13 become the key tail.
					if (decrypt.length >= 14) {
						realMac = Arrays.copyOfRange(decrypt, 6, 14);
						String valString = Tools.bytesToHexString(decrypt);
						LogUtils.e(valString);
						// For example "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", compared with
						// the first 12 hex characters of the reply.
						String mac = gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "");
						String scanMac = valString.substring(0, 12).toLowerCase();
						if (!mac.equals(scanMac)) {
							onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());
							return;
						}
						 peripheral.mMTConnectionHandler.setKeyTail(realMac);
					} else {
						onConnectFailed(gatt.getDevice().getAddress());
                        bleManager.disconnect(gatt.getDevice().getAddress());
						return;
					}

					// Reads index 15, so a 14- or 15-byte reply throws here and the catch below
					// turns it into a connect failure.
					if ((decrypt[15] & 0x10) == 0x10) {
						needPassword = true;
					} else {
						needPassword = false;
					}

					if (connectionListener != null) {
						connectionListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);
					}
					// The reply to this authentication write arrives in onCharacteristicWrite
					// while the state is stateValidating.
					sendDeviceAuth(gatt);

				} catch (Exception e) {
					e.printStackTrace();
					onConnectFailed(gatt.getDevice().getAddress());
                    bleManager.disconnect(gatt.getDevice().getAddress());
					return;
				}
			} else if (characteristic.getUuid().equals(ConnectionConstants.manufacturerCharacteristic)) {
				// Only the manufacturer read removes the reading-info timeout; the other info
				// reads do not touch it.
				handler.removeCallbacks(readInfoTimeoutTask);
				peripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.manufacturerKey, characteristic.getStringValue(0));
			} else if (characteristic.getUuid().equals(ConnectionConstants.modelCharacteristic)) {

				peripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.modelKey, characteristic.getStringValue(0));

			} else if (characteristic.getUuid().equals(ConnectionConstants.serialCharacteristic)) {
				String string = characteristic.getStringValue(0);
				// Stores the serial without its final character.
				peripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.serialKey, string.substring(0, string.length() - 1));
			} else if (characteristic.getUuid().equals(ConnectionConstants.hardwareCharacteristic)) {

				peripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.hardwareKey, characteristic.getStringValue(0));
			} else if (characteristic.getUuid().equals(ConnectionConstants.firmwareCharacteristic)) {
				// Next, validation starts from the firmware read, whatever the order of the other
				// system-info reads.
				String strversion = characteristic.getStringValue(0);
				peripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.firmwareKey, strversion);

				// Takes the first x.y.z in the string. Examples: "0.9.5" gives VERSIONBASE with
				// the base key, "0.9.8" gives VERSION0_9_8, "1.2.0" gives VERSION0_9_9, "1.5.0"
				// gives VERSION2_2_60, "2.1.10" gives VERSION2_0_0, and "3.0.0" falls to the last
				// branch, VERSION2_2_60.
				Matcher match = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+").matcher(strversion);
				if (match.find()) {
					String data2 = match.group(0);
					LogUtils.e("data", data2);
					String[] split = data2.split("\\.");
					if (Integer.parseInt(split[0]) ==0 && Integer.parseInt(split[1]) <=9 && Integer.parseInt(split[2]) <=7) {
						version = Version.VERSIONBASE;
						// currentKey is a static field of ConnectionConstants, so the choice made
						// here applies to every later use of that key, in sendDeviceAuth and in
						// the validation read above.
						ConnectionConstants.currentKey = ConnectionConstants.baseVersionKey;
					} else if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) == 9 && Integer.parseInt(split[2]) == 8) {
						version = Version.VERSION0_9_8;
						ConnectionConstants.currentKey = ConnectionConstants.newVersionKey;
					} else if (Integer.parseInt(split[0]) <= 1 && Integer.parseInt(split[1]) < 3) {
						version = Version.VERSION0_9_9;
						ConnectionConstants.currentKey = ConnectionConstants.newVersionKey;
					} else if (Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) <= 99) {
						version = Version.VERSION2_2_60;
						ConnectionConstants.currentKey = ConnectionConstants.newVersionKey;
					} else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) <= 2 && Integer.parseInt(split[2]) < 60) {
						version = Version.VERSION2_0_0;
						ConnectionConstants.currentKey = ConnectionConstants.newVersionKey;
					}else{
						version = Version.VERSION2_2_60;
						ConnectionConstants.currentKey = ConnectionConstants.newVersionKey;
					}

				} else {
					// Firmware with no x.y.z number is treated as the base version with the base
					// key.
					version = Version.VERSIONBASE;
					ConnectionConstants.currentKey = ConnectionConstants.baseVersionKey;
				}

				// The validation timeout covers both the connect-characteristic read and the
				// authentication write that follows it.
				handler.postDelayed(validateTimeoutTask, validateTimeout);
				handler.post(new Runnable() {
					@Override
					public void run() {
						connectState = stateValidating;
						bleManager.readCharacteristic(gatt.getDevice().getAddress(), ConnectionConstants.connectService, ConnectionConstants.connectCharacteristic);
					}
				});

			} else if (characteristic.getUuid().equals(ConnectionConstants.softwareCharacteristic)) {

				peripheral.mMTConnectionHandler.systeminfos.put(ConnectionConstants.softwareKey, characteristic.getStringValue(0));

			} else if (characteristic.getUuid().equals(FrameConstants.featureCharacteristic)) {
				// Feature reply: combines the password and connectable flags and the version with
				// the parsed feature bytes, then starts the frame step.
				handler.removeCallbacks(readFeatureTimeoutTask);

				MTConnectionFeature mtConnectionFeature = new MTConnectionFeature();
				mtConnectionFeature.setEnabled(needPassword);
				if (connectable) {
					mtConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);
				} else {
					mtConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);
				}
				mtConnectionFeature.setVersion(version);
				mtConnectionFeature.parseFeatures(characteristic.getValue());

                peripheral.mMTConnectionHandler.mTConnectionFeature = mtConnectionFeature;

				// The 0x1C reply fills supportTriggers asynchronously, so the trigger step further
				// down runs only if that reply was handled before the last slot's data arrived.
				readTriggerTypes();

				if (connectionListener != null) {
					connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);
				}
				connectState = stateReadFrames;
				// read frames
				handler.postDelayed(readFramesTimeoutTask, readFramesTimeout);
				readSlotData(gatt);
			} else if (characteristic.getUuid().equals(FrameConstants.radioTxPowerCharacteristic)) {
				// Stores each value under the slot chosen by the last active-slot write; values
				// that arrive while no slot is chosen are dropped.
				if (isCurrentSlotInRange()) {
					slotData[curSlot][0] = characteristic.getValue();
				}
			} else if (characteristic.getUuid().equals(FrameConstants.advTxPowerCharacteristic)) {
				if (isCurrentSlotInRange()) {
					slotData[curSlot][1] = characteristic.getValue();
				}
			} else if (characteristic.getUuid().equals(FrameConstants.advIntervalCharacteristic)) {
				if (isCurrentSlotInRange()) {
					slotData[curSlot][2] = characteristic.getValue();
				}
			} else if (characteristic.getUuid().equals(FrameConstants.slotDataCharacteristic)) {
				if (!isCurrentSlotInRange()) {
					return;
				}
				slotData[curSlot][3] = characteristic.getValue();

                // Slot count is re-read from the feature each time; frames are built when the
                // reply for the last slot arrives during the frame step.
                slotCount = peripheral.mMTConnectionHandler.mTConnectionFeature
						.getSlotAtitude();

				if ((curSlot == slotCount - 1) && (connectState == stateReadFrames)) {
					handler.removeCallbacks(readFramesTimeoutTask);
					ArrayList<MinewFrame> beaconFrames = new ArrayList<MinewFrame>();
					// Bounded by both the count and the array length, in case the feature changed
					// after slotData was sized.
					for (int i = 0; i < slotCount && i < slotData.length; i++) {
						byte[][] frameData = slotData[i];
						FrameType frameTypeValue = FrameUtils
								.getConnectedFrameType(frameData[3]);
						LogUtils.e("frameTypeValue",
								"" + frameTypeValue.getValue());
						// Unsupported frame types and slots whose interval value is 0 both become
						// FrameUnknown, which adds a MinewFrame of type FrameNone for that slot.
						if (!peripheral.mMTConnectionHandler.mTConnectionFeature
								.getSupportedSlots().contains(frameTypeValue)) {
							frameTypeValue = FrameType.FrameUnknown;
						}
						if (Tools.toInt(frameData[2]) == 0) {
							frameTypeValue = FrameType.FrameUnknown;
						}
						
						switch (frameTypeValue) {
						case FrameiBeacon: {
							IBeaconFrame iBeaconFrame = new IBeaconFrame();
							iBeaconFrame.setCurSlot(i);
							iBeaconFrame.updateConnectionValue(frameData);
							beaconFrames.add(iBeaconFrame);
							Log.e("frameType", "FrameiBeacon");
							break;
						}
						case FrameUID: {
							UidFrame uidFrame = new UidFrame();
							uidFrame.setCurSlot(i);
							uidFrame.updateConnectionValue(frameData);
							beaconFrames.add(uidFrame);
							Log.e("frameType", "FrameUID");
							break;
						}
						case FrameURL: {
							UrlFrame urlFrame = new UrlFrame();
							urlFrame.setCurSlot(i);
							urlFrame.updateConnectionValue(frameData);
							beaconFrames.add(urlFrame);
							Log.e("frameType", "FrameURL");
							break;
						}
						case FrameTLM: {
							TlmFrame tlmFrame = new TlmFrame();
							tlmFrame.setCurSlot(i);
							tlmFrame.updateConnectionValue(frameData);
							beaconFrames.add(tlmFrame);
							Log.e("frameType", "FrameTLM");
							break;
						}
						case FrameUnknown: {
							MinewFrame minewFrame = new MinewFrame();
							minewFrame.setCurSlot(i);
							minewFrame.setFrameType(FrameType.FrameNone);
							beaconFrames.add(minewFrame);
							Log.e("frameType", "FrameUnknown");
							break;
						}
						case FrameDeviceInfo: {
							DeviceInfoFrame deviceInfoFrame = new DeviceInfoFrame();
							deviceInfoFrame.setCurSlot(i);
							deviceInfoFrame.updateConnectionValue(frameData);
							beaconFrames.add(deviceInfoFrame);
							Log.e("frameType", "FrameDeviceInfo");
							break;
						}
						case FrameLineBeacon: {
							LineBeaconFrame lineBeaconFrame = new LineBeaconFrame();
							lineBeaconFrame.setCurSlot(i);
							lineBeaconFrame.updateConnectionValue(frameData);
							beaconFrames.add(lineBeaconFrame);
							hasLineBeacon = true;
							Log.e("frameTypeLineBeacon", "FrameLineBeacon");
							break;
						}
						case FrameTempSensor: {
							TemperatureFrame temperatureFrame = new TemperatureFrame();
							temperatureFrame.setCurSlot(i);
							temperatureFrame.updateConnectionValue(frameData);
							beaconFrames.add(temperatureFrame);
							Log.e("frameType", "FrameTempSensor");
							break;
						}
						case FrameTVOCSensor: {
							TvocFrame tvocFrame = new TvocFrame();
							tvocFrame.setCurSlot(i);
							tvocFrame.updateConnectionValue(frameData);
							beaconFrames.add(tvocFrame);
							Log.e("frameType", "FrameTVOCSensor");
							break;
						}
						case FramePIRSensor: {
							PIRFrame pirFrame = new PIRFrame();
							pirFrame.setCurSlot(i);
							pirFrame.updateConnectionValue(frameData);
							beaconFrames.add(pirFrame);
							Log.e("frameType", "FramePIRSensor");
							break;
						}
						case FrameForceSensor: {
							ForceFrame forceFrame = new ForceFrame();
							forceFrame.setCurSlot(i);
							forceFrame.updateConnectionValue(frameData);
							beaconFrames.add(forceFrame);
							Log.e("frameType", "FrameForceSensor");
							break;
						}
						case FrameLightSensor: {
							LightFrame lightFrame = new LightFrame();
							lightFrame.setCurSlot(i);
							lightFrame.updateConnectionValue(frameData);
							beaconFrames.add(lightFrame);
							Log.e("frameType", "FrameLightSensor");
							break;
						}
						case FrameAccSensor: {
							AccFrame accFrame = new AccFrame();
							accFrame.setCurSlot(i);
							accFrame.updateConnectionValue(frameData);
							beaconFrames.add(accFrame);
							Log.e("frameType", "FrameAccSensor");
							break;
						}
						case FrameHTSensor: {
							HTFrame htFrame = new HTFrame();
							htFrame.setCurSlot(i);
							htFrame.updateConnectionValue(frameData);
							beaconFrames.add(htFrame);
							Log.e("frameType", "FrameHTSensor");
							break;
						}
						default:
							break;
						}
					}
                    // Replaces the handler's whole frame list with the frames just built, in slot
                    // order.
                    peripheral.mMTConnectionHandler.allFrames = beaconFrames;
					if (hasLineBeacon) {
						readLineBeaconSlots();
						hasLineBeacon = false;
						LogUtils.e("readValueLineBeacon",
								"readLineBeaconSlotData()");

					}
					// Triggers are read only when the version value is at least 4 and the device
					// listed trigger types; otherwise the connection completes here.
					if (version.getValue() >= 4 && peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size()>0) {
						if (connectionListener != null) {
							connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS, null);
						}
						connectState = stateReadTriggers;
						handler.postDelayed(readTriggersTimeoutTask, readTriggersTimeout);
						readTriggers2();

						LogUtils.e("readValueTrigger", "readTriggers()");
					}else {
						if (connectionListener != null) {
							connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
						}
						connectState = stateCompleted;
						LogUtils.e("state","state_completed");
					}
				}
			}

		}

		// Bit i of the first byte adds the trigger type with value i + 8; bit i of the second adds
		// value i. For example 0x03 and 0x05 add values 8, 9, 0 and 2. The loops run to the byte
		// value, not to 8.
		private void parseTriggerTypes(byte aaa, byte bbb) {
			LogUtils.e("ConnectService", "trigger type, start:" + bbb + " " + aaa);

			for (int i = 0; i < (aaa & 0xff); i++) {
				if (((byte) (1 << i) & (aaa)) != 0) {
					for (TriggerType triggerType : TriggerType.values()) {
						if (triggerType.getValue() == (i + 8)) {
							LogUtils.e("value" + triggerType);
							LogUtils.e("ConnectService", "add trigger type:" + triggerType.name() + " "
									+ triggerType.getValue());
							peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(triggerType);
						}
					}
				}

			}

			for (int i = 0; i < (bbb & 0xff); i++) {
				if (((byte) (1 << i) & (bbb)) != 0) {

					for (TriggerType triggerType : TriggerType.values()) {
						if (triggerType.getValue() == i) {
							LogUtils.e("ConnectService", "add trigger type:" + triggerType.name() + " " + triggerType.getValue());
							peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(triggerType);

						}
					}
				}
			}

		}

		// Three-byte form: bits of the first byte map to values i + 16, the second to i + 8, the
		// third to i.
		private void parseExtendedTriggerTypes(byte aaa, byte bbb, byte ccc) {

			int aaaa, bbbb, cccc;
			aaaa = aaa;
			bbbb = bbb;
			cccc = ccc;

			// Brings each signed byte into 0 to 255; for example -1 becomes 255.
			if (aaaa < 0) {
				aaaa += 256;
			}

			if (bbbb < 0) {
				bbbb += 256;
			}

			if (cccc < 0) {
				cccc += 256;
			}

			LogUtils.e("ConnectService", "add trigger data:" + aaaa + " " + bbbb + " " + cccc);

			// Example: a first byte of 1 sets only bit 0 and adds the type with value 16.
			for (int i = 0; i < aaaa; i++) {
				if (((byte) (1 << i) & (aaaa)) != 0) {
					for (TriggerType type : TriggerType.values()) {
						if (type.getValue() == (i + 16)) {
							LogUtils.e("ConnectService",
									"add trigger type: i=" + i + " " + type.name() + " " + type.getValue());
							peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
						}
					}
				}
			}

			for (int i = 0; i < bbbb; i++) {
				if (((byte) (1 << i) & (bbbb)) != 0) {
					for (TriggerType type : TriggerType.values()) {
						if (type.getValue() == (i + 8)) {
							LogUtils.e("ConnectService",
									"add trigger type: i=" + i + " " + type.name() + " " + type.getValue());
							peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
						}
					}
				}
			}

			for (int i = 0; i < cccc; i++) {
				if (((byte) (1 << i) & (cccc)) != 0) {
					for (TriggerType type : TriggerType.values()) {
						if (type.getValue() == i) {
							LogUtils.e("ConnectService",
									"add trigger type: i=" + i + " " + type.name() + " " + type.getValue());
							peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
						}
					}
				}
			}

		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			LogUtils.e("liu_WriteCharacteristic", Arrays.toString(characteristic.getValue()));

			// Completes the validating step when it succeeds; after the handshake it reports each
			// write's result.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(ConnectionConstants.connectCharacteristic)) {
					// While validating, a completed write to the connect characteristic is the
					// authentication write finishing.
					if (connectState == stateValidating) {
						
						handler.removeCallbacks(validateTimeoutTask);
						
						
						// writeEncrypted takes the device address from the gatt stored here, so no
						// encrypted command can be sent before this line.
						peripheral.mMTConnectionHandler.setGatt(gatt);
						final byte[] token = peripheral.mMTConnectionHandler.getToken();
						
						int curtime = (int) (System.currentTimeMillis() / 1000);
						peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);
						// The base version skips the password step. Newer versions ask the
						// listener for a password when the validation reply asked for one, and
						// otherwise go straight to time sync.
						switch (version) {
						case VERSIONBASE:
							if (connectionListener != null) {
								connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
							}
							connectState = stateSyncTime;
							handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
							sendTimeSync(Tools.intToBytes(curtime));
							break;
						case VERSIONMAX:
						case VERSION0_9_8:
						case VERSION0_9_9:
						case VERSION2_0_0:
						case VERSION2_2_60:
							if (needPassword) {
								handler.postDelayed(passwordTimeoutTask, passwordTimeout);
								// The password state is set only when a listener exists; with no
								// listener the password timeout still fires.
								if (connectionListener != null) {
									connectState = statePassword;
									connectionListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, new GetPasswordListener() {

										@Override
										public void getPassword(String password) {
											// Sends the trimmed password as command 0x13 encrypted
											// with the session token; the result comes back as a
											// 0x13 notification, and encryption or write errors
											// are ignored.
											String ss = password.trim();
											byte[] writeData = Tools.getWriteData((byte) 0x13, ss.getBytes());
											byte[] encryptString;

											try {
												encryptString = AESTools.encrypt(token, writeData);
												bleManager.writeCharacteristic(gatt.getDevice().getAddress(), ConnectionConstants.connectService, ConnectionConstants.connectCharacteristic, encryptString);

											} catch (Exception e) {
											}

										}
									});
								}
							} else {

								if (connectionListener != null) {
									connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
								}
								connectState = stateSyncTime;
								handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
								sendTimeSync(Tools.intToBytes(curtime));
							}

							break;
						// An undefined version cannot be validated, so the connection fails and is
						// closed.
						case UNDEFIND:
							onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());
							break;

						default:
							break;
						}

					} else if (connectState != stateReadSensors) {
						MtConnectionHandlerListener operationHandler = peripheral.mMTConnectionHandler.getConnectionHandlerListener();
						if (operationHandler != null) {
							operationHandler.onWriteData(true);
						}
					}
				} else if (characteristic.getUuid().equals(FrameConstants.activeSlotCharacteristic)) {
					// Reads queued after this write are stored under this slot index, read as an
					// unsigned byte.
					curSlot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				} else if (characteristic.getUuid().equals(FrameConstants.slotDataCharacteristic)) {

				} else if (characteristic.getUuid().equals(FrameConstants.advIntervalCharacteristic)) {

				} else if (characteristic.getUuid().equals(FrameConstants.operationCharacteristic)) {
					MTCOperationCallback operationCallback = peripheral.mMTConnectionHandler.getOperationCallback();
					if (operationCallback != null) {

						operationCallback.onOperation(true, null);

					}
				}
			} else {
				// Failed writes are reported only once the connection has completed; failures
				// during the handshake are left to the step timeouts.
				if (connectState == stateCompleted) {
					if (characteristic.getUuid().equals(ConnectionConstants.connectCharacteristic)) {
						MtConnectionHandlerListener operationHandler = peripheral.mMTConnectionHandler.getConnectionHandlerListener();
						if (operationHandler != null) {
							operationHandler.onWriteData(false);
						}
					} else if (characteristic.getUuid().equals(FrameConstants.operationCharacteristic)) {
						MTCOperationCallback operationCallback = peripheral.mMTConnectionHandler.getOperationCallback();
						if (operationCallback != null) {

							operationCallback.onOperation(false, null);
						}
					}
				}
			}
		}
	};

	/**
	 * True only when a slot is chosen and slotData has a row for it.
	 */
	private boolean isCurrentSlotInRange() {
		return slotData != null && curSlot != null && curSlot >= 0 && curSlot < slotData.length;
	}

	/**
	 * Removes the timeout task that belongs to the given step; states with no task fall through to
	 * the default branch.
	 */
	private void cancelTimeout(int state) {
		switch (state) {
		case stateConnecting: {
			handler.removeCallbacks(connectTimeoutTask);
			break;
		}
		case stateReadingInfo: {
			handler.removeCallbacks(readInfoTimeoutTask);
			break;
		}
		case stateValidating: {
			handler.removeCallbacks(validateTimeoutTask);
			break;
		}
		case statePassword: {
			handler.removeCallbacks(passwordTimeoutTask);
			break;
		}

		case stateSyncTime: {
			handler.removeCallbacks(syncTimeTimeoutTask);
			break;
		}
		case stateReadConnectable: {
			handler.removeCallbacks(readConnectableTimeoutTask);
			break;
		}
		case stateReadFeature: {
			handler.removeCallbacks(readFeatureTimeoutTask);
			break;
		}
		case stateReadFrames: {
			handler.removeCallbacks(readFramesTimeoutTask);
			break;
		}
		case stateReadTriggers: {
			handler.removeCallbacks(readTriggersTimeoutTask);
			break;
		}
		case stateReadSensors: {
			handler.removeCallbacks(readSensorsTimeoutTask);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Ends the current step's timeout and marks the connection failed. During an OTA transfer the
	 * OTA listener gets onWriteOTA(true) and the connection listener hears nothing.
	 */
	private void onConnectFailed(String mac) {
		cancelTimeout(connectState);
		connectState = stateConnectFailed;
		if (peripheral.mMTConnectionHandler.otaInProgress) {
			LogUtils.e("scanotadevice");
			WriteOTAListener writeOTAListener = peripheral.mMTConnectionHandler.getWriteOTAListener();
			if (writeOTAListener != null) {
				writeOTAListener.onWriteOTA(true);
			}
		} else {
			peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnectFailed);
			if (connectionListener != null) {
				connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTFAILED, null);
			}
		}

	}

	/**
	 * Same as onConnectFailed, but during OTA the handler's connect state is left as it was, and
	 * otherwise DISCONNECTED is reported.
	 */
	private void onDisconnected(String mac) {
		cancelTimeout(connectState);
		connectState = stateDisconnected;

		if (peripheral.mMTConnectionHandler.otaInProgress) {
			LogUtils.e("scanotadevice");
			WriteOTAListener writeOTAListener = peripheral.mMTConnectionHandler.getWriteOTAListener();
			if (writeOTAListener != null) {
				writeOTAListener.onWriteOTA(true);
			}
		} else {

			if (connectionListener != null) {
				connectionListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
			}
		}

	}

	/**
	 * Builds 16 bytes, one AES block: 6 MAC bytes, 8 random bytes also stored as the handler's AES
	 * key, and 2 zero bytes. It encrypts them with the key chosen from the firmware version.
	 */
	private void sendDeviceAuth(final BluetoothGatt gatt) {
		String deviceMac = gatt.getDevice().getAddress();
		deviceMac = deviceMac.replaceAll(":", "");
		byte[] mac = Tools.hexStringToByte(deviceMac);// 6
		byte[] value = Tools.ranDomBytes(8);// 8
		peripheral.mMTConnectionHandler.setAesKey(value);

		byte[] value2 = Tools.byteMerger(mac, value);
		byte[] value3 = Tools.byteMerger(value2, new byte[2]);
		// If encryption throws, this empty array is what gets written.
		byte[] encryptString = new byte[0];
		try {
			encryptString = AESTools.encrypt(ConnectionConstants.currentKey, value3);
			String data=Tools.bytesToHexString(encryptString);
			LogUtils.e("tagencryptString",data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final byte[] authData = encryptString;
		handler.post(new Runnable() {
			@Override
			public void run() {
                bleManager.writeCharacteristic(gatt.getDevice().getAddress(), ConnectionConstants.connectService, ConnectionConstants.connectCharacteristic, authData);

			}
		});
	}

	/**
	 * Byte 1 equal to 3 marks a set result: byte 3 of 0 is the hwid and vendor-key write, 2 is the
	 * lot-key write, and byte 4 of 0 means success. Any other form carries data to be read.
	 */
	private void handleLineBeaconData(byte[] endata) {
		if (endata[1] == 0x03) {
			if (endata[3] == 0) {
				if (endata[4] == 0) {
					LogUtils.e("setLineBeacon", "hwid vendory_key__success");
				} else {
					LogUtils.e("setLineBeacon", "hwid vendory_key__fail");
				}
			} else if (endata[3] == 2) {
				if (endata[4] == 0) {
					LogUtils.e("setLineBeacon", "lot_key__success");
				} else {
					LogUtils.e("setLineBeacon", "lot_key__fail");
				}
			}

		} else {
			// Takes 9 bytes, indices 4 to 12, as 18 hex characters: the first 10 (5 bytes) are the
			// hwid and the last 8 (4 bytes) the vendor key.
			if (endata[3] == 1) {
				hwidReceived = true;
				String hwid_vendor_key = Tools.bytesToHexString(Arrays.copyOfRange(endata, 4, 13));

				String hwid = hwid_vendor_key.substring(0, 10);
				String vendor_key = hwid_vendor_key.substring(10);

				LogUtils.e("hwid_verdor_data", hwid_vendor_key + " ,hwid: " + hwid + " ,verdor_key " + vendor_key);
                for (MinewFrame frame : peripheral.mMTConnectionHandler.allFrames) {
					if (frame instanceof LineBeaconFrame) {
						LineBeaconFrame lineBeaconFrame = (LineBeaconFrame) frame;
						lineBeaconFrame.setHwid(hwid);
						lineBeaconFrame.setVendorKey(vendor_key);
					}
				}

			}
			// Takes 8 bytes, indices 4 to 11, as a 16-character hex lot key, applied to every
			// LineBeacon frame.
			if (endata[3] == 3) {
				lotKeyReceived = true;
				String lotKey = Tools.bytesToHexString(Arrays.copyOfRange(endata, 4, 12));
				LogUtils.e("hwid_verdor_data", "" + ",lot_key: " + lotKey);
                for (MinewFrame frame : peripheral.mMTConnectionHandler.allFrames) {
					if (frame instanceof LineBeaconFrame) {
						LineBeaconFrame lineBeaconFrame = (LineBeaconFrame) frame;
						lineBeaconFrame.setLotKey(lotKey);
					}
				}

			}

			// Both replies must have arrived before the LineBeacon timeout is removed, and the
			// flags are reset for the next read.
			if (lotKeyReceived && hwidReceived) {
				handler.removeCallbacks(readLineBeaconTimeoutTask);
				hwidReceived = false;
				lotKeyReceived = false;
			}
		}
	}

	/**
	 * Takes the shared manager and routes its GATT callbacks to this service.
	 */
	private void initBle() {
		bleManager = BaseBleManager.getInstance();
		bleManager.setGattCallback(gattCallback);
		centralManager = MTCentralManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new binder on each bind; each one gives back this same service instance.
		return new ConnectBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initBle();

	}

	public class ConnectBinder extends Binder {
		public ConnectService getService() {
			return ConnectService.this;
		}
	}

	/**
	 * Sends the two LineBeacon read commands from FrameUtils and starts the LineBeacon timeout,
	 * which uses readFramesTimeout.
	 */
	private void readLineBeaconSlots() {
		byte[][] readLineBeacon = FrameUtils.readlineBeaconSlotData();
		byte[] writeData = readLineBeacon[0];
		byte[] writeData2 = readLineBeacon[1];
		writeEncrypted(writeData);
		writeEncrypted(writeData2);

		handler.postDelayed(readLineBeaconTimeoutTask, readFramesTimeout);
	}

	/**
	 * Payload {0}; the 0x16 reply is parsed in onCharacteristicChanged.
	 */
	public void readConnectable() {
		byte[] value = new byte[] { 0 };
		byte[] bytes = Tools.getWriteData((byte) 0x16, value);
		writeEncrypted(bytes);

	}

	/**
	 * For each slot it writes the active slot and then reads the four characteristics whose order
	 * matches slotData's field indices 0 to 3. With 3 slots that queues 15 operations.
	 */
	public void readSlotData(final BluetoothGatt gatt) {
		final int slotCount = peripheral.mMTConnectionHandler.mTConnectionFeature
				.getSlotAtitude();
		final String mac = gatt.getDevice().getAddress();
		// Negative slot counts give an empty array instead of throwing.
		slotData = new byte[Math.max(slotCount, 0)][4][];
		handler.post(new Runnable() {
			public void run() {
				for (int i = 0; i < slotCount; i++) {
					byte[] slot = new byte[] { (byte) i };
					BaseBleManager.getInstance().writeCharacteristic(mac, FrameConstants.frameService,
							FrameConstants.activeSlotCharacteristic, slot);
					BaseBleManager.getInstance().readCharacteristic(mac, FrameConstants.frameService,
							FrameConstants.radioTxPowerCharacteristic);
					BaseBleManager.getInstance().readCharacteristic(mac, FrameConstants.frameService,
							FrameConstants.advTxPowerCharacteristic);
					BaseBleManager.getInstance().readCharacteristic(mac, FrameConstants.frameService,
							FrameConstants.advIntervalCharacteristic);
					BaseBleManager.getInstance().readCharacteristic(mac, FrameConstants.frameService,
							FrameConstants.slotDataCharacteristic);
				}
			}
		});
	}

	/**
	 * Resets to idle and removes the timeout of the current step as well as the connect timeout.
	 */
	public void cancelConnect(final MTPeripheral peripheral) {

		// Also covers the state's own timeout; connectState reset to 0 lets connect() start again.
		cancelTimeout(connectState);
		connectState = 0;
        bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
		handler.removeCallbacks(connectTimeoutTask);

	}

	/**
	 * The listener and peripheral are replaced at once, but the link starts 200 ms later, and only
	 * if no connection is already connecting or connected.
	 */
	public void connect(final MTPeripheral peripheral, ConnectionStatueListener connectionListener) {
		this.connectionListener = connectionListener;
		this.peripheral = peripheral;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (connectState != stateConnecting && connectState != stateConnected) {
					LogUtils.e("正在连接" + peripheral.mMTFrameHandler.getMac() + connectState);
					connectCounts.put(peripheral.mMTFrameHandler.getMac(), 1);
					ConnectService.this.connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING, null);
                    // Clears cached frames, system info and triggers so nothing from an earlier
                    // connection survives.
                    peripheral.mMTConnectionHandler.allFrames.clear();
                    peripheral.mMTConnectionHandler.systeminfos.clear();
                    peripheral.mMTConnectionHandler.triggers.clear();
                    peripheral.mMTConnectionHandler.getMtSensorHandler().setOperate(false);

                    // Drops any existing link before opening a new one.
                    bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
                    bleManager.connect(ConnectService.this, peripheral.mMTFrameHandler.getMac());
					handler.postDelayed(connectTimeoutTask, connectTimeout);

					// Set after connect is requested; the state-change runnable is posted to the
					// same handler, so it cannot run before this runnable returns.
					connectState = stateConnecting;
				}
			}
		}, 200);

	}
	
	/**
	 * Sends command 0x0A with the given bytes, normally a 4-byte seconds timestamp.
	 */
	public void sendTimeSync(byte[] data) {
		byte[] bytes = Tools.getWriteData((byte) 0x0A, data);
		writeEncrypted(bytes);

	}

	
	/**
	 * Only a supported PIR sensor slot sends a read (0x22). With none, the sensor timeout the
	 * caller just posted is removed and the connection completes at once.
	 */
	public void readSensors() {
		boolean hasSensor = false;
		for (FrameType frameType2 : peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots()) {
			switch (frameType2) {
			case FramePIRSensor:
				byte[] value = new byte[] { 0 };
				byte[] bytes = Tools.getWriteData((byte) 0x22, value);
				writeEncrypted(bytes);
				hasSensor = true;
				break;
			default:
				break;
			}
		}
		if (!hasSensor) {
			handler.removeCallbacks(readSensorsTimeoutTask);
			if (connectionListener != null) {
				connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
			}
			connectState = stateCompleted;
		}
		
	}

	/**
	 * The feature reply arrives in onCharacteristicRead.
	 */
	public void readFeature(BluetoothGatt gatt) {
		BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), FrameConstants.frameService, FrameConstants.featureCharacteristic);
	}

	/**
	 * Encrypts a command with the session token and writes it to the connect characteristic of the
	 * gatt stored at validation; any exception is printed and the command is dropped, with no
	 * retry.
	 */
	public void writeEncrypted(byte[] data) {

			try {
				byte[] encryptData = AESTools.encrypt(peripheral.mMTConnectionHandler.getToken(), data);
                BaseBleManager
						.getInstance()
						.writeCharacteristic(peripheral.mMTConnectionHandler.getGatt().getDevice().getAddress(),
								ConnectionConstants.connectService, ConnectionConstants.connectCharacteristic,
								encryptData);
			} catch (Exception e) {
				e.printStackTrace();
			}
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}


	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Sends one 0x18 request per slot; the reply for the last slot starts the sensor step.
	 */
	public void readTriggers2() {
		int slotCount = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();

		for (int i = 0; i < slotCount; i++) {
			byte value = (byte) i;

			byte[] bytes = Tools.getWriteData((byte) 0x18, new byte[]{value});
			writeEncrypted(bytes);
		}
	}
	/**
	 * Asks for the supported trigger types with command 0x1C and payload {0}.
	 */
	public void readTriggerTypes(){
		byte[] bytes = Tools.getWriteData((byte) 0x1C, new byte[]{0x00});
		writeEncrypted(bytes);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returns the default result, false in Service, so a later bind gets onBind again and not
		// onRebind.
		return super.onUnbind(intent);
	}

}
