/*
 * Drives one connected beacon over BLE. Commands are AES-encrypted with a 16-byte key and written
 * to one command characteristic, slot settings are written directly to slot characteristics, and
 * replies are parsed in onReceiveData. Commands that expect a reply push a callback onto a FIFO
 * queue and usually post a shared timeout Runnable on the Handler. The reply branches for codes
 * 21, 20 and 27 pop the head callback and cancel that timeout. setGatt, setConnectState and the
 * key setters must run before commands, because sendEncrypted writes only while a gatt is set and
 * the state is connected.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.MTConstants;
import com.melrelix.beaconplus.sdk.constants.SlotConstants;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class MTConnectionHandler
{
    /**
     * Key used by sendEncrypted. It stays 16 bytes because setAesKey and setKeyTail write into
     * this array instead of replacing it.
     */
    private byte[] aesKey = new byte[16];
    /**
     * Device information strings keyed by MTConstants keys. powerOff reads the model entry to
     * refuse shutdown on one model.
     */
    public HashMap<String, String> systeminfos = new HashMap<>();

    /**
     * Frames indexed by slot number. writeSlotFrame uses List.set, so the list must already hold
     * an entry at each slot index written, or an IndexOutOfBoundsException is thrown.
     */
    public ArrayList<MinewFrame> allFrames = new ArrayList<MinewFrame>();
    /**
     * Triggers indexed by slot, read alongside allFrames in updateConnectable, so index i of both
     * lists describes the same slot. setTriggerCondition also uses List.set, so the entry must
     * already exist.
     */
    public LinkedList<Trigger> triggers = new LinkedList<>();
    /**
     * FIFO of pending operation callbacks. Each responding branch in onReceiveData,
     * timeoutRunnable and getOperationCallback removes the head.
     */
    private LinkedList<MTCOperationCallback> callbacks = new LinkedList<MTCOperationCallback>();
    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper. This
     * object must therefore be created on a thread that has one, and every timeout below runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * 操作超时时间，单位：毫秒
     */
    private static final int TIME_OUT = 5000;
    /**
     * Set by modifyPassword and resetFactorySetting. getOperationCallback cancels the shared
     * timeout only while one of these is set. Both are cleared when the timeout fires.
     */
    private boolean modifyPasswordPending, resetPending;
    /**
     * Shared timeout for queued operations. Handler.removeCallbacks drops every pending post of
     * this single instance at once, so cancelling it for one reply also cancels timeouts posted
     * for others. When it fires it fails the head callback with 62008. A callback must already be
     * queued, since removeFirst on an empty LinkedList throws NoSuchElementException.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            modifyPasswordPending = false;
            resetPending = false;

            MTCOperationCallback poll = callbacks.removeFirst();
            MTException mtException = new MTException(62008L, "Timeout");
            if (poll != null)
                poll.onOperation(false, mtException);
        }
    };
    /**
     * startOta sets this and otaTimeoutRunnable clears it.
     */
    protected boolean otaInProgress;
    private WriteOTAListener otaListener;
    private SetTriggerListener setTriggerListener;
    /**
     * Routes MTSensorHandler's outgoing commands through sendEncrypted. Sensor requests are
     * therefore encrypted with the current key and are not written while disconnected.
     */
    MTSensorHandler.DataWriter sensorListener = new MTSensorHandler.DataWriter() {
        @Override
        public void write(byte[] address) {
            sendEncrypted(address);
        }
    };

    /**
     * Each value is its own characteristic write. The two powers are cast to one byte each, so
     * values outside -128..127 wrap. The interval goes through Tools.toTwoByteArray. Callers write
     * ACTIVE_SLOT first, ahead of these writes for the slot.
     */
    private void writeFrameParams(MinewFrame minewFrame) {
        int radioTx = minewFrame.getRadiotxPower();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.RADIO_TX_POWER_UUID, new byte[]{(byte) radioTx});

        int advtxpower = minewFrame.getAdvtxPower();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_TX_POWER_UUID, new byte[]{(byte) advtxpower});

        int advInterval = minewFrame.getAdvInterval();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_INTERVAL_UUID, Tools.toTwoByteArray(advInterval));
    }

    /**
     * The callback is queued before the send, so a reply handled right after the write finds it at
     * the head. No timeout is posted here. The command id is 19, the same id modifyPassword uses.
     */
    private void sendWithCallback(byte[] cmd, MTCOperationCallback callback) {
        callbacks.add(callback);
        sendEncrypted(Tools.getWriteData((byte) 19, cmd));

    }

    /**
     * Payload layout: [slot, trigger code], then Tools.intToBytes of the condition, then four more
     * bytes when the protocol version is above 4. Example: slot 1, TEMPERATURE_ABOVE_ALARM,
     * advInterval 1000 (0x03E8), radio power -4, always advertising gives 01 01, the condition
     * bytes, then E8 03 FC 00.
     */
    private byte[] buildTriggerData(Trigger trigger) {
        int slot = trigger.getCurSlot();
        TriggerType triggerType = trigger.getTriggerType();
        int param = trigger.getCondition();

        byte[] head = new byte[2];
        head[0] = (byte) slot;
        // Codes are not in enum order: LIGHT_BELOW_ALARM is 11 and sits after the button codes 6
        // to 10. A type with no case leaves head[1] at 0, which is the MOTION_DETECT code.
        switch (triggerType) {
            case TRIGGER_SRC_NONE:
                head[1] = (byte) 0xff;
                break;
            case MOTION_DETECT:
                head[1] = (byte) 0;
                break;
            case TEMPERATURE_ABOVE_ALARM:
                head[1] = (byte) 1;
                break;
            case TEMPERATURE_BELOW_ALARM:
                head[1] = (byte) 2;
                break;
            case HUMIDITY_ABOVE_ALRM:
                head[1] = (byte) 3;
                break;
            case HUMIDITY_BELOW_ALRM:
                head[1] = (byte) 4;
                break;
            case LIGHT_ABOVE_ALRM:
                head[1] = (byte) 5;
                break;
            case LIGHT_BELOW_ALARM:
                head[1] = (byte) 11;
                break;
            case BTN_PUSH_EVT:
                head[1] = (byte) 6;
                break;
            case BTN_RELEASE_EVT:
                head[1] = (byte) 7;
                break;
            case BTN_STAP_EVT:
                head[1] = (byte) 8;
                break;
            case BTN_DTAP_EVT:
                head[1] = (byte) 9;
                break;
            case BTN_TTAP_EVT:
                head[1] = (byte) 10;
                break;
            case FORCE_ABOVE_ALRM:
                head[1] = (byte) 12;
                break;
            case FORCE_BELOW_ALRM:
                head[1] = (byte) 13;
                break;
            case PIR_DETECT:
                head[1] = (byte) 14;
                break;
            case TVOC_ABOVE_ALARM:
                head[1] = (byte) 15;
                break;
            case TVOC_BELOW_ALARM:
                head[1] = (byte) 0x10;
                break;
        }
        byte[] alertCondition = Tools.intToBytes(param);

        byte[] frameCondition = new byte[0];
        // The interval is stored little-endian in the first two bytes, and the radio power is cast
        // to one byte. The last byte is 0 when the trigger always advertises and 1 otherwise.
        if (mTConnectionFeature.getVersion().getValue() > 4) {
            frameCondition = new byte[4];
            int advtxPower = trigger.getAdvInterval();
            frameCondition[0] = (byte) (advtxPower & 0xff);
            frameCondition[1] = (byte) (advtxPower >> 8 & 0xff);
            frameCondition[2] = (byte) trigger.getRadioTxpower();
            frameCondition[3] = (byte) (trigger.isAlwaysAdvertising() ? 0 : 1);
        }

        // Versions 4 and below get only the head and condition bytes, so the firmware version
        // decides the payload length.
        if (mTConnectionFeature.getVersion().getValue() > 4) {
            return Tools.byteMerger(Tools.byteMerger(head, alertCondition), frameCondition);
        } else {
            return Tools.byteMerger(head, alertCondition);
        }

    }

    private void sendEncrypted(byte[] data) {
        // When there is no gatt or the state is not connected, the data is dropped and failure
        // goes to connectionListener.onWriteData, whose body is empty.
        if (gatt == null || connectState != ConnectState.ConnectionStateConnected) {
            if (connectionListener == null) {
                return;
            }
            connectionListener.onWriteData(false);
        } else {
            try {
                // Encryption uses the aesKey contents at the moment of the call, so key updates
                // apply to the next send.
                data = AESTools.encrypt(aesKey, data);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), MTConstants.SERVICE_UUID, MTConstants.CHARACTERISTIC_UUID, data);
            } catch (Exception e) {
                e.printStackTrace();
                if (connectionListener == null) {
                    return;
                }
                connectionListener.onWriteData(false);
            }
        }
    }

    /**
     * Fetching the listener cancels the pending OTA timeout. The code that handles the OTA reply
     * must call this before reporting, or otaTimeoutRunnable reports failure after 25 s.
     */
    protected WriteOTAListener getWriteOTAListener() {
        handler.removeCallbacks(otaTimeoutRunnable);
        return otaListener;
    }

    protected void setGatt(BluetoothGatt bluetoothGatt) {
        this.gatt = bluetoothGatt;
    }

    /**
     * Any earlier OTA timeout is removed before a new 25000 ms one is posted, so only one is
     * pending. The command is OTA_COMMAND followed by 12 random bytes.
     */
    protected void startOta(Context context, WriteOTAListener otaListener) {
        this.otaListener = otaListener;
        otaInProgress = true;
        handler.removeCallbacks(otaTimeoutRunnable);
        handler.postDelayed(otaTimeoutRunnable, 25000);

        byte[] mac = Tools.ranDomBytes(12);

        sendEncrypted(Tools.byteMerger(MTConstants.OTA_COMMAND, mac));
    }


    /**
     * Fires only if getWriteOTAListener was not called within 25 s. It clears otaInProgress and
     * reports failure to the listener that startOta stored, which must be non-null.
     */
    private final Runnable otaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            otaInProgress = false;
            MTConnectionHandler.this.otaListener.onWriteOTA(false);
        }
    };

    protected void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    protected void setAesKey(byte[] aesKey) {
        // Copies into the existing 16-byte array, so the reference returned by getToken stays
        // current. Input longer than 16 bytes throws, and shorter input leaves the remaining bytes
        // unchanged.
        for (int i = 0; i < aesKey.length; i++) {
            this.aesKey[i] = aesKey[i];
        }
    }

    /**
     * Pops the head callback for a reply handled elsewhere. The timeout is cancelled only for a
     * pending password change or reset, so it stays armed for other operations. An empty queue
     * throws NoSuchElementException.
     */
    protected MTCOperationCallback getOperationCallback() {
        if (modifyPasswordPending || resetPending) {
            modifyPasswordPending = false;
            resetPending = false;
            handler.removeCallbacks(timeoutRunnable);
        }
        return callbacks.removeFirst();
    }

    /**
     * Replaces key bytes 8..15 with challengeData[0..7] and leaves bytes 0..7 unchanged.
     * challengeData needs at least 8 bytes, or ArrayIndexOutOfBoundsException is thrown. A later
     * setAesKey with 16 bytes overwrites this tail, so the order is setAesKey, then setKeyTail.
     */
    protected void setKeyTail(byte[] challengeData) {

        // Update aesKey
        for (int i = 8; i < aesKey.length; i++) {
            aesKey[i] = challengeData[i - 8];
        }
    }


    protected MtConnectionHandlerListener getConnectionHandlerListener() {
        return connectionListener;
    }

    protected BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Returns the live key array, not a copy. Writing into it changes the key that sendEncrypted
     * uses.
     */
    protected byte[] getToken() {
        return aesKey;
    }

    private BluetoothGatt gatt;
    private ConnectState connectState;

    /**
     * Read for protocol version, supported slots, triggers, connectable mode and the password
     * flag. It must be assigned before buildTriggerData, updateConnectable, writeSlotFrame,
     * getPasswordState, setPasswordState or a sensor history reply, all of which dereference it.
     */
    public MTConnectionFeature mTConnectionFeature;
    /**
     * Branches are tested in order, and several check only data[2]. A packet matching an earlier
     * branch never reaches a later one. For example, (1,2,21) is handled as code 21, while byte 2
     * = 27 with any leading bytes goes to power off.
     */
    private MtConnectionHandlerListener connectionListener = new MtConnectionHandlerListener() {

        @Override
        public void onReceiveData(byte[] data) {

            // Packets under 16 bytes are ignored, which keeps indices up to 10 below in range.
            if (data.length < 16) {
                return;
            }

            if (data[0] == 1 && data[1] == 2 && data[2] == 1) {
                // 无需处理

            } else if (data[0] == 1 && data[1] == 2 && data[2] == 21) {
                // The head is popped before the status is checked. When data[3] is neither 0 nor
                // 1, the callback is removed without being called.
                MTCOperationCallback poll = callbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                if (data[3] == 0 && poll != null) {
                    poll.onOperation(true, null);
                } else if (data[3] == 1 && poll != null) {
                    MTException mtException = new MTException(62009L, "Failed");
                    poll.onOperation(false, mtException);
                }
            } else if (data[1] == 2 && data[2] == 20) {
                // 回应 去掉密码
                MTCOperationCallback poll = callbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                // Any nonzero status counts as failure here. The head callback is expected to be
                // removePassword's, so a mismatched queue order would hand this reply to another
                // operation.
                if (data[3] == 0) {
                    poll.onOperation(true, null);
                } else {
                    MTException mtException = new MTException(62009L, "Failed");
                    poll.onOperation(false, mtException);
                }
            } else if (data[2] == 27) {
                // 回应 关机
                MTCOperationCallback poll = callbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                // On success the gatt's cached services are refreshed before success is reported.
                // A status other than 0 or 1 removes the callback without calling it.
                if (data[3] == 0) {
                    Tools.refreshDeviceCache(gatt);
                    poll.onOperation(true, null);
                } else if (data[3] == 1) {
                    MTException mtException = new MTException(62009L, "Failed");
                    poll.onOperation(false, mtException);
                }
            } else if (data[2] == 23) {

                // Trigger replies use the listener stored by setTriggerCondition, not the queue,
                // and cancel no timeout. setTriggerCondition must have run first, or the listener
                // is null.
                if (data[3] == 0) {
                    setTriggerListener.onSetTrigger(true, null);
                } else {
                    setTriggerListener.onSetTrigger(false, new MTException(62009L, "Failed"));
                }
            } else if (data[1] == 9 && data[2] == 12) {

                // A history record holds time in bytes 3..6, then temperature and humidity, each
                // as a signed integer byte plus a fraction byte over 256. Example: 0x19 0x80 gives
                // 25 + 128/256 = 25.5, and 0xFD 0x80 gives -3 + 0.5 = -2.5.
                int time = Tools.bytesToInt(Arrays.copyOfRange(data, 3, 7));
                float temp = data[7] + (float) (data[8] & 0xFF) / 256.0f;
                float humi = data[9] + (float) (data[10] & 0xFF) / 256.0f;
                // Rounds to two decimals by formatting and re-parsing. For example, 25.5 becomes
                // "25.50" and then 25.5f.
                String temp1 = String.format("%.2f", temp);
                String humi1 = String.format("%.2f", humi);

                // Skips an all-zero record, and any record whose temperature or humidity bytes are
                // 0x80 0x00 (-128.0).
                if (time != 0 || temp != 0.00f || humi != 0.00f) {
                    if (!(data[7] == (byte) 0x80 && data[8] == 0x00) && !(data[9] == (byte) 0x80 && data[10] == 0x00)) {
                        boolean isTempHum = false;
                        boolean isTemp = false;

                        // The first HT or temperature sensor entry in the supported slots decides
                        // the model type. With neither present, the record is dropped.
                        Iterator<FrameType> iterator = mTConnectionFeature.getSupportedSlots().iterator();

                        while (iterator.hasNext()) {
                            FrameType next = iterator.next();
                            if (next == FrameType.FrameHTSensor) {
                                isTempHum = true;
                                break;
                            } else if (next == FrameType.FrameTempSensor) {
                                isTemp = true;
                                break;
                            }
                        }

                        MTSensorModel sensorModel = null;
                        if (isTempHum) {
                            SensorHTModel htModel = new SensorHTModel();
                            sensorModel = htModel;
                            htModel.setDate(time);
                            htModel.setTemperature(Float.parseFloat(temp1));
                            htModel.setHumidity(Float.parseFloat(humi1));

                        } else if (isTemp) {
                            SensorTempModel tempModel = new SensorTempModel();
                            sensorModel = tempModel;
                            tempModel.setDate(time);
                            tempModel.setTemperature(Float.parseFloat(temp1));
                        } else {
                            return;
                        }

                        // The sensor handler's result callback must be set before history replies
                        // arrive, since it is dereferenced without a check.
                        mMTSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);

                    }
                }


            } else if (data[2] == 25) {
                // Two-byte big-endian value that is only logged. Example: 0x0B 0xB8 gives 3000.
                int static_voltage = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                LogUtils.e("count", Tools.bytesToHexString(data));
                LogUtils.e("count", "" + static_voltage);

            } else if (data[2] == 33) {
                // Reports a successful sensor operation and clears the handler's operate flag.
                MTSensorModel mtSensorModel = new MTSensorModel();
                mtSensorModel.setSuccess(true);
                mMTSensorHandler.getOnSensorOperateCallback().onResult(mtSensorModel);
                mMTSensorHandler.setOperate(false);
            } else if (data[1] == 2 && data[2] == 12) {
                // Reports a null model and clears the operate flag. This branch needs byte 1 = 2,
                // so history records with byte 1 = 9 never reach it.
                mMTSensorHandler.getOnSensorOperateCallback().onResult(null);
                mMTSensorHandler.setOperate(false);
            }
        }

        @Override
        public void onWriteData(boolean success) {


        }

    };


    /**
     * Sends through sensorListener. Its results come back through onReceiveData, not through
     * return values.
     */
    private final MTSensorHandler mMTSensorHandler = new MTSensorHandler(sensorListener);

    public MTSensorHandler getMtSensorHandler() {
        return mMTSensorHandler;
    }

    /**
     * 获取密码状态
     *
     * @return 密码状态
     */

    public PasswordState getPasswordState() {
        // The password state is derived from the feature's enabled flag, not from the field that
        // setPasswordState stores.
        if (mTConnectionFeature.isEnabled()) {
            return PasswordState.PASSWORD_REQUIRE;
        } else {
            return PasswordState.PASSWORD_NO;
        }
    }


    /**
     * The pending flag lets getOperationCallback cancel the timeout. Without a response within 5000 ms, the
     * head callback is failed with 62008.
     */
    public void modifyPassword(String newPass, MTCOperationCallback callback) {
        callbacks.add(callback);
        modifyPasswordPending = true;
        handler.postDelayed(timeoutRunnable, TIME_OUT);
        // Command 19 carries the password bytes in the platform default charset.
        sendEncrypted(Tools.getWriteData((byte) 19, newPass.getBytes()));
    }


    public void powerOff(MTCOperationCallback callback) {
        String systemId = systeminfos.get(MTConstants.KEY_MODEL);
        // The model check runs before anything is queued, so the exception leaves the queue and
        // timers unchanged. A missing or empty model skips the check.
        if (!TextUtils.isEmpty(systemId)) {
            if ("Beacon Plus-BL".equals(systemId)) {
                throw new UnsupportedOperationException("Beacon Plus-BL does not support shutdown operation!");
            }
        }

        callbacks.add(callback);
        handler.postDelayed(timeoutRunnable, TIME_OUT);
        // Command 27. Its reply is handled by the byte-2 = 27 branch, which refreshes the gatt
        // cache on success.
        sendEncrypted(Tools.getWriteData((byte) 27, new byte[]{0x00}));


    }


    public void removePassword(MTCOperationCallback callback) {
        callbacks.add(callback);
        handler.postDelayed(timeoutRunnable, TIME_OUT);
        // Command 20. Its reply goes to the (x,2,20) branch, where any nonzero status is failure.
        sendEncrypted(Tools.getWriteData((byte) 20, new byte[]{0x00}));
    }

    /**
     * Queues an internal callback and then the caller's callback, so the first reply reaches the
     * internal one. On success it writes 11 to RESET_UUID and leaves the caller's callback queued
     * for a later reply or the timeout. On failure it clears the flag, cancels the timeout, and
     * pops and fails the caller's callback with 62009.
     */
    public void resetFactorySetting(MTCOperationCallback callback) {
        resetPending = true;

        sendWithCallback(MTConstants.RESET_COMMAND, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean success, MTException exception) {
                if (success) {
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.RESET_UUID, new byte[]{11});
                } else {
                    resetPending = false;
                    handler.removeCallbacks(timeoutRunnable);
                    MTCOperationCallback poll = callbacks.removeFirst();
                    MTException mtException = new MTException(62009L, "Failed");
                    poll.onOperation(false, mtException);
                }
            }
        });

        callbacks.add(callback);
        // The timeout is posted after the command is sent and both callbacks are queued. If it
        // fires before any reply, it fails the internal callback, which then pops and fails the
        // caller's callback.
        handler.postDelayed(timeoutRunnable, TIME_OUT);

    }




    private PasswordState passwordState;

    public void setPasswordState(PasswordState passwordState) {

        // Only the two known states change the feature flag. Any other value is just stored.
        switch (passwordState) {
            case PASSWORD_REQUIRE:
                mTConnectionFeature.setEnabled(true);
                break;
            case PASSWORD_NO:
                mTConnectionFeature.setEnabled(false);
                break;
            default:
                break;
        }
        this.passwordState = passwordState;
    }


    /**
     * The trigger replaces the list entry at its slot, which must already exist. No callback is
     * queued and no timeout is posted, so a missing code-23 reply leaves the listener uncalled.
     */
    public void setTriggerCondition(Trigger trigger, SetTriggerListener callback) {
        this.setTriggerListener = callback;
        triggers.set(trigger.getCurSlot(), trigger);
        sendEncrypted(Tools.getWriteData((byte) 23, buildTriggerData(trigger)));
    }


    /**
     * 更新当前广播帧是否支持连接
     */
    public void updateConnectable(Connectable connectable, MTCOperationCallback callback) {
        // The timeout is 3000 ms here. writeSlotFrame posts another one on top, and its wrapper's
        // removeCallbacks clears both at once.
        callbacks.add(callback);
        handler.postDelayed(timeoutRunnable, 3000);
        // CONNECTABLE_COMMAND plus 13 random bytes. Bytes 3..14 are then overwritten as six (slot,
        // flag) pairs, so the merged array needs at least 15 bytes. Flag 0x00 marks a slot
        // connectable and 0x03 marks it not.
        byte[] bytes = Tools.byteMerger(MTConstants.CONNECTABLE_COMMAND, Tools.ranDomBytes(13));

        int index = 0, minInterval = 50000, minSlot = -1;
        switch (connectable) {
            case CONNECTABLE_NO:

                // The feature's mode is updated before the packet is sent, regardless of the
                // device's reply.
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);
                // Turn off all connectable flags
                index = 0;
                for (int i = 3; i < 15; i += 2) {
                    bytes[i] = (byte) (index);
                    bytes[i + 1] = 0x03;
                    index++;
                }
                break;
            case CONNECTABLE_YES:

                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);
                // Turn on only fast advertising frame


                // Find the frame with the minimal advertising interval
                if (mTConnectionFeature.getVersion().getValue() >= 4 && mTConnectionFeature.supportTriggers.size() > 0) {
                    for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
                        if (allFrames.get(i).getFrameType() != FrameType.FrameNone) {
                            Trigger trigger = triggers.get(i);

                            if (trigger.getTriggerType() == TriggerType.TRIGGER_SRC_NONE || trigger.isAlwaysAdvertising()) {
                                int interval = allFrames.get(i).getAdvInterval();
                                if (interval != 0) {
                                    if (interval < minInterval) {
                                        minInterval = interval;
                                        // minSlot takes the frame's own curSlot, not the loop
                                        // index.
                                        minSlot = allFrames.get(i).getCurSlot();
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Older firmware, or a device with no triggers, considers every non-empty
                    // frame under the same interval rules.
                    for (MinewFrame minewFrame : allFrames) {
                        int frequency = minewFrame.getAdvInterval();
                        if (frequency != 0 && frequency < minInterval && minewFrame.getFrameType() != FrameType.FrameNone) {
                            minInterval = frequency;
                            minSlot = minewFrame.getCurSlot();
                        }
                    }
                }

                index = 0;
                // With minSlot 2, the pairs are written as 00 03 01 03 02 00 03 03 04 03 05 03, so
                // only slot 2 stays connectable.
                for (int i = 3; i < 15; i += 2) {
                    bytes[i] = (byte) (index);
                    if (minSlot == -1) {
                        // No frame found: every slot connectable
                        bytes[i + 1] = 0x00;
                    } else if (index == minSlot) {
                        bytes[i + 1] = 0x00;
                    } else {
                        bytes[i + 1] = 0x03;
                    }
                    index++;
                }

                break;
            default:
                return;
        }
        sendEncrypted(bytes);

    }


    /**
     * 向指定 slot 写入帧
     *
     * @param minewFrame 广播帧
     * @param slot       slot 序号
     */
    public void writeSlotFrame(final MinewFrame minewFrame, int slot, final MTCOperationCallback callback) {
        // The slot is recorded and the list entry replaced before validation. A frame that fails
        // checkWriteData below is still left in allFrames. The slot must be below
        // allFrames.size().
        minewFrame.setCurSlot(slot);
        allFrames.set(slot, minewFrame);
        byte[] bytez;
        Connectable connectable;
        // Each case writes ACTIVE_SLOT first, then the frame parameters, then the slot data. It
        // then resends the current connectable mode, because updateConnectable's slot choice
        // depends on the frames just changed. The wrapper cancels the timeout and turns any
        // failure into 62009.
        switch (minewFrame.getFrameType()) {
            case FrameiBeacon:
                IBeaconFrame iBeaconFrame = (IBeaconFrame) minewFrame;
                if (!iBeaconFrame.checkWriteData()) {
                    MTException mtException = new MTException(62009L, "Failed");
                    callback.onOperation(false, mtException);
                    return;
                } else {
                    // iBeacon data is built as two packets, written in order to the slot data
                    // characteristic.
                    byte[][] bs = FrameUtils.buildNewiBeaconSlotData(iBeaconFrame.getUuid(), iBeaconFrame.getMajor(), iBeaconFrame.getMinor(), iBeaconFrame.getAdvtxPower());
                    LogUtils.e("tag", Tools.bytesToHexString(bs[0]));
                    LogUtils.e("tag", Tools.bytesToHexString(bs[1]));

                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});

                    writeFrameParams(iBeaconFrame);

                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.SLOT_DATA_UUID, bs[0]);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.SLOT_DATA_UUID, bs[1]);

                    connectable = mTConnectionFeature.getConnectable();
                    MTCOperationCallback wrapCallback = new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException expection) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (callback != null) {
                                callback.onOperation(success, success ? null : new MTException(62009L, "Failed"));
                            }
                        }
                    };
                    updateConnectable(connectable, wrapCallback);
                    handler.postDelayed(timeoutRunnable, TIME_OUT * 30000);
                }

                break;
            case FrameUID:
                UidFrame uidFrame = (UidFrame) minewFrame;
                if (!uidFrame.checkWriteData()) {
                    MTException mtException = new MTException(62009L, "Failed");
                    callback.onOperation(false, mtException);
                    return;
                } else {
                    // UID data fits in one slot data write.
                    bytez = FrameUtils.buildNewUidSlotData(uidFrame.getNamespaceId(), uidFrame.getInstanceId());
                    LogUtils.e("tag", Tools.bytesToHexString(bytez));

                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});

                    writeFrameParams(uidFrame);

                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.SLOT_DATA_UUID, bytez);

                    connectable = mTConnectionFeature.getConnectable();
                    MTCOperationCallback wrapCallback = new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException expection) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (callback != null) {
                                callback.onOperation(success, success ? null : new MTException(62009L, "Failed"));
                            }
                        }
                    };
                    updateConnectable(connectable, wrapCallback);
                    handler.postDelayed(timeoutRunnable, TIME_OUT);
                }
                break;

            case FrameDeviceInfo:
                boolean hasDeviceInfo = false;
                // Only one DeviceInfo slot is allowed. Another slot already holding one fails the
                // call with 62009, while rewriting the same slot passes.
                for (MinewFrame frame360 : allFrames) {
                    if (frame360.getFrameType() == FrameType.FrameDeviceInfo && frame360.getCurSlot() != slot) {
                        hasDeviceInfo = true;
                    }
                }
                if (hasDeviceInfo) {
                    new MTException(60018L, "can not config two DeviceInfo Slot");
                    MTException mtException = new MTException(62009L, "Failed");
                    callback.onOperation(false, mtException);
                    return;
                }

                DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) minewFrame;
                bytez = FrameUtils.buildNewDeviceInfoSlotData();
                LogUtils.e("tag", Tools.bytesToHexString(bytez));

                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});

                writeFrameParams(deviceInfoFrame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.SLOT_DATA_UUID, bytez);

                connectable = mTConnectionFeature.getConnectable();

                MTCOperationCallback wrapCallback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException expection) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (callback != null) {
                            callback.onOperation(success, success ? null : new MTException(62009L, "Failed"));
                        }
                    }
                };
                updateConnectable(connectable, wrapCallback);
                handler.postDelayed(timeoutRunnable, TIME_OUT);
                break;
            case FrameLightSensor:
            case FrameHTSensor:
            case FrameTempSensor:
            case FrameTVOCSensor:
            case FrameTLM:
            case FrameAccSensor:
            case FramePIRSensor:
            case FrameForceSensor:
                boolean isHasOtherDynamic = false;
                // The same rule applies to each sensor type: a type already configured in another
                // slot fails the call with 62009.
                for (MinewFrame frameDynamic : allFrames) {
                    if (frameDynamic.getFrameType() == minewFrame.getFrameType() && frameDynamic.getCurSlot() != slot) {
                        isHasOtherDynamic = true;
                    }
                }
                if (isHasOtherDynamic) {
                    MTException mtException = new MTException(62009L, "Failed");
                    callback.onOperation(false, mtException);
                    return;
                }

                byte[] dynamicTLM = FrameUtils.buildNewDynamicSlotData(minewFrame.getFrameType());

                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});

                writeFrameParams(minewFrame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.SLOT_DATA_UUID, dynamicTLM);


                connectable = mTConnectionFeature.getConnectable();
                updateConnectable(connectable, new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException expection) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (callback != null) {
                            callback.onOperation(success, success ? null : new MTException(62009L, "Failed"));
                        }
                    }
                });
                handler.postDelayed(timeoutRunnable, TIME_OUT);


                break;

            case FrameURL:
                allFrames.set(slot, minewFrame);

                UrlFrame urlFrame = (UrlFrame) minewFrame;
                if (!urlFrame.checkWriteData()) {
                    MTException mtException = new MTException(62009L, "Failed");
                    callback.onOperation(false, mtException);
                    return;
                } else {
                    byte[] bs = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
                    // The URL payload is split into packets by buildMultiPackageSlotData, and each
                    // packet is written in order after the slot parameters.
                    byte[][] bss = FrameUtils.buildMultiPackageSlotData(bs, (byte) 0x10, (byte) 0xFF);

                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});

                    writeFrameParams(urlFrame);

                    for (int i = 0; i < bss.length; i++) {
                        LogUtils.e("tag", Tools.bytesToHexString(bss[i]));
                        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.SLOT_DATA_UUID, bss[i]);
                    }

                    connectable = mTConnectionFeature.getConnectable();
                    MTCOperationCallback wrapCallback1 = new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException expection) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (callback != null) {
                                callback.onOperation(success, success ? null : new MTException(62009L, "Failed"));
                            }
                        }
                    };
                    updateConnectable(connectable, wrapCallback1);
                    handler.postDelayed(timeoutRunnable, TIME_OUT);
                }
                break;
            case FrameNone:
                // FrameNone sets the interval to zero both locally and on the device, and writes
                // no other parameters. The zero interval then excludes this slot from
                // updateConnectable's search.
                minewFrame.setAdvInterval(0);

                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.SLOT_DATA_UUID, new byte[]{0x00, 0x00, (byte) 0xFF, (byte) 0xFF});
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_INTERVAL_UUID, new byte[]{0x00, 0x00});

                connectable = mTConnectionFeature.getConnectable();
                MTCOperationCallback wrapCallback1 = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException expection) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (callback != null) {
                            callback.onOperation(success, success ? null : new MTException(62009L, "Failed"));
                        }
                    }
                };
                updateConnectable(connectable, wrapCallback1);
                handler.postDelayed(timeoutRunnable, TIME_OUT * 30000);

                break;
            case FrameLineBeacon:
                LineBeaconFrame lineBeaconFrame = (LineBeaconFrame) minewFrame;

                // LineBeacon frames skip checkWriteData. The dynamic slot data goes to the slot
                // data characteristic, while the two packets from buildNewlineBeaconSlotData go
                // through sendEncrypted on the command channel.
                byte[][] bs = FrameUtils.buildNewlineBeaconSlotData(lineBeaconFrame.getHwid(), lineBeaconFrame.getVendorKey(), lineBeaconFrame.getLotKey());
                LogUtils.e("dev_tag", Arrays.toString(bs[0]));
                LogUtils.e("dev_tag", Arrays.toString(bs[1]));

                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                writeFrameParams(lineBeaconFrame);
                byte[] dynamicLL = FrameUtils.buildNewDynamicSlotData(minewFrame.getFrameType());
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.SLOT_DATA_UUID, dynamicLL);

                sendEncrypted(bs[0]);
                sendEncrypted(bs[1]);

                connectable = mTConnectionFeature.getConnectable();
                updateConnectable(connectable, new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException expection) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (callback != null) {
                            callback.onOperation(success, success ? null : new MTException(62009L, "Failed"));
                        }
                    }
                });
                handler.postDelayed(timeoutRunnable, TIME_OUT);
                break;
        }

    }

}
