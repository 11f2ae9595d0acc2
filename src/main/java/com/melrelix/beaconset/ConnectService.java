/*
 * Drives a BLE beacon connection as an Android bound service and turns GATT callbacks into fields
 * of a connection's settings. connect() starts a link and schedules connectRunnable, which retries
 * every 5 seconds. The EventBus subscribers then chain the steps: a connected state starts service
 * discovery, discovery posts a write of a fixed key to the ACCREDIT characteristic, and a
 * successful write of it triggers readAllDevcieData. Each read fills MinewBeaconConnection.setting
 * until the MODE read marks the beacon connected. The shared counters and flags live in this one
 * instance and are read by both the connect calls and the event handlers.
 */
package com.melrelix.beaconset;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.melrelix.beaconset.util.GattUuids;
import com.melrelix.beaconset.utils.HexUtils;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.baseblelibaray.event.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.event.ConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.event.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.event.ServiceDiscoveredEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectService extends Service {
    /**
     * Caps the retry chain: connectRunnable reposts itself only while connectCount stays below
     * this, and the disconnect and failure handlers treat connectCount at or above it as the final
     * attempt.
     */
    private static final int CONNECT_COUNT = 3;
    private BaseBleManager mBaseBleManager;

    /**
     * Last beacon given to connect(); connectRunnable takes the MAC address from it, so connect()
     * must run before any retry fires.
     */
    private MinewBeacon mBeacon;
    /**
     * Fixed key whose bytes write_AcCrEdItiSOK writes to the ACCREDIT characteristic; only a
     * successful write of it leads on to reading the device data.
     */
    private final String md5 = "AcCrEdItiSOK";

    /**
     * Counts connectRunnable runs; reset by disConnect(), by a final disconnect or failure, and by
     * a successful MODE read, but not by connect().
     */
    private int connectCount;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the service; the posted steps below run one at a time on that thread.
     */
    public Handler mHandler = new Handler();

    /**
     * Holds one of CONNECT_SUC, CONNECT_FAIL or CONNECTTING after the first connect(); the
     * STATE_CONNECTED guard and the retry condition on a drop both read it.
     */
    public int CONNECT_STATE = 0;
    public int CONNECT_SUC = 1;
    public int CONNECT_FAIL = -1;
    public int CONNECTTING = 2;

    /**
     * Set true only when the MODE characteristic is read, so a later disconnect or failure is
     * reported at once instead of retried.
     */
    private boolean mIsconnected;

    /**
     * Counts 6-second checks after a SAVE_SETTINGS write that found the beacon still connected; at
     * 4 or more, the next disconnect or failure sets writeFailDisConnect.
     */
    private int writeFailCount = 0;
    /**
     * 是否正在等待写入结果
     */
    private boolean isWriting;
    /**
     * 写入失败时是否连接失败
     */
    private boolean writeFailDisConnect = false;

    public ConnectService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering routes the BLE manager's GATT events to the @Subscribe methods below;
        // onDestroy unregisters so a destroyed service gets no more events.
        EventBus.getDefault().register(this);
        initManager();
    }

    private void initManager() {
        mBaseBleManager = BaseBleManager.getInstance();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Lets a client bound in the same process call connect() and disConnect() directly on this
     * instance.
     */
    public class ConnectBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every binder returns the same service instance.
        return new ConnectBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops any pending retry so it cannot call connect after the service is gone.
        mHandler.removeCallbacks(connectRunnable);
    }

    //*********读取全部数据****************
    private void readAllDevcieData(BluetoothGatt gatt) {
        // 读取电量
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), GattUuids.BATTERY_SERVICE, GattUuids.BATTERY_LEVEL);
        // Reads every characteristic of the device-information service in the order the gatt lists
        // them.
        BluetoothGattService mBluetoothGattService = gatt.getService(GattUuids.DEVICE_INFO_SERVICE);
        for (int i = 0; i < mBluetoothGattService.getCharacteristics().size(); i++) {
            BluetoothGattCharacteristic characteristic;
            characteristic = mBluetoothGattService.getCharacteristics().get(i);
            BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), GattUuids.DEVICE_INFO_SERVICE, characteristic.getUuid());
        }
        BluetoothGattService mBluetoothGattService1 = gatt.getService(GattUuids.BEACON_SERVICE);
        // The skipped values of i are zero-based positions in the list order the gatt reports, not
        // UUIDs, so a different characteristic order would change which ones are skipped.
        for (int i = 0; i < mBluetoothGattService1.getCharacteristics().size(); i++) {

            // 不读取第 5、9、11 个特征
            if (i == 5 || i == 9 || i == 11) {
                continue;
            }
            BluetoothGattCharacteristic characteristic;
            characteristic = mBluetoothGattService1.getCharacteristics().get(i);
            BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), GattUuids.BEACON_SERVICE, characteristic.getUuid());
        }


    }

    private void write_AcCrEdItiSOK(final BluetoothGatt gatt) {
        // Posted to mHandler; the write result comes back through onCharacteristicWriteEvent,
        // where the ACCREDIT UUID starts the reads.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), GattUuids.ACCREDIT_SERVICE, GattUuids.ACCREDIT_CHARACTERISTIC, md5.getBytes());
            }
        });

    }

    //    重新连接
    Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // With connectCount starting at 0 the runs come at 5, 10 and 15 seconds, counting 1, 2
            // and 3; at 3 the chain stops reposting, and a STATE_CONNECTED callback cancels it
            // earlier.
            connectCount++;
            Log.e("tag", "try again");
            mBaseBleManager.connect(ConnectService.this, mBeacon.getMacAddress());
            if (connectCount < CONNECT_COUNT) {
                mHandler.postDelayed(connectRunnable, 5000);
            }
        }
    };

    /**
     * Starts the first attempt through mHandler and arms the 5-second retry chain; connectCount is
     * not reset here, so a count left by an earlier attempt shortens the chain.
     */
    public void connect(final MinewBeacon beacon) {
        mBeacon = beacon;
        mIsconnected = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBaseBleManager.connect(ConnectService.this, beacon.getMacAddress());
            }
        });
        mHandler.postDelayed(connectRunnable, 5 * 1000);
        CONNECT_STATE = CONNECTTING;

        writeFailDisConnect = false;
        writeFailCount = 0;
    }

    /**
     * Cancels pending retries and clears the counters and write-failure state, so the next
     * connect() starts its retry chain from zero.
     */
    public void disConnect(MinewBeacon beacon) {
        mBaseBleManager.disconnect(beacon.getMacAddress());
        mHandler.removeCallbacks(connectRunnable);
        connectCount = 0;

        writeFailDisConnect = false;
        writeFailCount = 0;
    }

    @Subscribe
    public void onCharacteristicChangedEvent(CharacteristicChangedEvent e) {
        Log.v("tag", "CharacteristicChanged");
        final BluetoothGatt gatt = e.getGatt();
        final BluetoothGattCharacteristic characteristic;
        characteristic = e.getCharacteristic();
        String trigger = gatt.getDevice().getAddress();

    }

    @Subscribe
    public void onCharacteristicReadEvent(CharacteristicReadEvent e) {
        Log.v("tag", "CharacteristicRead");
        final BluetoothGatt gatt = e.getGatt();
        final BluetoothGattCharacteristic characteristic = e.getCharacteristic();
        int status = e.getStatus();
        // Failed reads are dropped; successful ones are handled on mHandler, where the connection
        // stored under this address in the static map receives the value.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MinewBeaconConnection connection = MinewBeaconConnection.minewBeaconConnections.get(gatt.getDevice().getAddress());
                    MinewBeaconConnectionListener minewBeaconConnectionListener = connection.getMinewBeaconConnectionListener();
                    // The ifs are independent checks, so each read UUID matches at most one branch
                    // and fills one setting field.
                    if (characteristic.getUuid().equals(GattUuids.BATTERY_LEVEL)) {
                        // Only the first byte counts, taken as a signed Java byte: 0x64 gives 100.
                        byte batteryValue = characteristic.getValue()[0];
                        Log.v("tag", "ProximityManager onCharacteristicRead  batteryValue=" + batteryValue);
                        connection.setting.setBattery((int) batteryValue);
                        connection.setting.setMacAddress(gatt.getDevice().getAddress());
                    }
                    if (characteristic.getUuid().equals(GattUuids.MANUFACTURER)) {
                        String manufacturerString = characteristic.getStringValue(0);
                        connection.setting.manufacture = (manufacturerString);
                    }
                    if (characteristic.getUuid().equals(GattUuids.MODEL_NUMBER)) {
                        String modelnumber = characteristic.getStringValue(0);
                        connection.setting.model = (modelnumber);
                    }

                    if (characteristic.getUuid().equals(GattUuids.SERIAL_NUMBER)) {
                        String snString = characteristic.getStringValue(0);
                        connection.setting.SN = snString;
                    }
                    if (characteristic.getUuid().equals(GattUuids.HARDWARE_REVISION)) {
                        String hardwareString = characteristic.getStringValue(0);
                        connection.setting.hardware = (hardwareString);
                    }
                    if (characteristic.getUuid().equals(GattUuids.FIRMWARE_REVISION)) {
                        String firmwareString = characteristic.getStringValue(0);
                        connection.setting.firmware = (firmwareString);
                    }
                    if (characteristic.getUuid().equals(GattUuids.SOFTWARE_REVISION)) {
                        String softwareString = characteristic.getStringValue(0);
                        connection.setting.software = (softwareString);
                    }
                    if (characteristic.getUuid().equals(GattUuids.SYSTEM_ID)) {
                        String systemIdString = HexUtils.bytesToHexString(characteristic.getValue());
                        connection.setting.systemId = systemIdString.toString().trim();
                    }
                    if (characteristic.getUuid().equals(GattUuids.CERT_DATA)) {
                        String certdata = HexUtils.bytesToHexString(characteristic.getValue());
                        connection.setting.certData = (certdata);
                    }
                    if (characteristic.getUuid().equals(GattUuids.BEACON_UUID)) {
                        String uuid = HexUtils.bytesToHexString(characteristic.getValue());
                        connection.setting.setUuid(uuid);
                    }
                    if (characteristic.getUuid().equals(GattUuids.MAJOR)) {
                        String major = HexUtils.bytesToHexString(characteristic.getValue());
                        // The hex text is parsed as one number, so bytes 0x27 0x11 give "2711" and
                        // a major of 10001.
                        connection.setting.setMajor(Integer.parseInt(major, 16));
                    }
                    if (characteristic.getUuid().equals(GattUuids.MINOR)) {
                        String minor = HexUtils.bytesToHexString(characteristic.getValue());
                        connection.setting.setMinor(Integer.parseInt(minor, 16));
                    }
                    if (characteristic.getUuid().equals(GattUuids.CALIBRATED_TX_POWER)) {
                        byte[] txs = characteristic.getValue();
                        // int_txs and sb2 hold the unsigned form of each byte, while the stored
                        // value comes from sb, which appends the signed bytes in decimal.
                        int int_txs[] = new int[characteristic.getValue().length];
                        StringBuffer sb = new StringBuffer();
                        StringBuffer sb2 = new StringBuffer();
                        //字节转成无符号int
                        for (int i = 0; i < txs.length; i++) {
                            if (txs[i] < 0) {
                                // For a negative byte the 32-bit binary string keeps its last 8
                                // digits: -59 gives "11000101", which is 197.
                                int_txs[i] = Integer.valueOf(Integer.toBinaryString(txs[i]).substring(24), 2);
                                sb2.append(int_txs[i]);
                            } else {
                                int_txs[i] = txs[i];
                                sb2.append(int_txs[i]);
                            }
                            sb.append(txs.length == 1 ? txs[i] : (i == 0 ? txs[i] : (i == txs.length - 1 ? txs[i] : txs[i])));
                        }
                        // For a single byte 0xC5, sb holds "-59", so the calibrated TX power is
                        // -59.
                        connection.setting.setCalibratedTxPower(Integer.parseInt(sb.toString()));
                    }
                    if (characteristic.getUuid().equals(GattUuids.TX_POWER))

                    {
                        // Read as an unsigned byte at offset 0, so 0xFF gives 255 rather than -1.
                        int txpower = characteristic.getIntValue(characteristic.FORMAT_UINT8, 0);

                        connection.setting.setTxPower(txpower);
                    }

                    if (characteristic.getUuid().equals(GattUuids.BROADCAST_INTERVAL))

                    {
                        int broadcastduration = characteristic.getIntValue(characteristic.FORMAT_UINT8, 0);
                        connection.setting.setBroadcastInterval(broadcastduration);
                    }
                    if (characteristic.getUuid().equals(GattUuids.DEVICE_ID))

                    {
                        String deviceid = HexUtils.bytesToHexString(characteristic.getValue());
                        // Hex shorter than 12 characters is stored as its decimal value ("00A1"
                        // gives "161"); longer hex is kept as hex unless it starts with "0000", in
                        // which case "0000000000FF" gives "255".
                        if (deviceid.length() < 12) {
                            connection.setting.setDeviceId(String.valueOf(Long.parseLong(deviceid, 16)) + "");
                        } else if (!deviceid.startsWith("0000")) {
                            Log.e("tagdevice", deviceid);
                            connection.setting.setDeviceId(deviceid);
                        } else {
                            connection.setting.setDeviceId(String.valueOf(Long.parseLong(deviceid, 16)) + "");
                        }
                    }
                    if (characteristic.getUuid().equals(GattUuids.DEVICE_NAME))

                    {
                        String deviceName = characteristic.getStringValue(0);
                        connection.setting.setName(deviceName);
                    }
                    if (characteristic.getUuid().equals(GattUuids.PASSWORD)) {
                        Log.e("password", "password characteristic read");

                    }

                    // MODE is the read that completes the sequence: it sets mIsconnected and
                    // zeroes connectCount, so a later drop is final rather than retried.
                    if (characteristic.getUuid().equals(GattUuids.MODE))

                    {
                        Log.e("tag", "STATE_CONNECTED");
                        mIsconnected = true;
                        connectCount = 0;
                        int mode = characteristic.getIntValue(characteristic.FORMAT_UINT8, 0);
                        connection.setting.setMode(mode);
                        Log.e("tag", connection.setting.toString());
                        connection.setting.setConnected(true);

                        // connection.state is moved to Connected only when a listener is
                        // registered, and the later SAVE_SETTINGS check depends on that state.
                        if (minewBeaconConnectionListener != null) {
                            connection.state = ConnectionState.BeaconStatus_Connected;
                            minewBeaconConnectionListener.onChangeState(connection, ConnectionState.BeaconStatus_Connected);
                        }
                    }
                }
            });
        }
    }

    @Subscribe
    public void onCharacteristicWriteEvent(CharacteristicWriteEvent e) {
        Log.v("tag", "CharacteristicWrite");
        final BluetoothGatt gatt = e.getGatt();
        final BluetoothGattCharacteristic characteristic;
        characteristic = e.getCharacteristic();
        int status = e.getStatus();
        final MinewBeaconConnection connection = MinewBeaconConnection.minewBeaconConnections.get(gatt.getDevice().getAddress());
        final MinewBeaconConnectionListener listener = connection.getMinewBeaconConnectionListener();
        // Status 0 is BluetoothGatt.GATT_SUCCESS, so failed writes are ignored.
        if (status == 0) {
            if (characteristic.getUuid().equals(GattUuids.SAVE_SETTINGS))

            {
                if (null != listener) {
                    // The check runs only when a listener exists, and isWriting silences
                    // onChangeState for the next 6 seconds.
                    isWriting = true;
                    // 延迟 6S 后根据连接状态回调写入结果
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isWriting = false;
                            // A beacon still connected after 6 seconds counts as a failed save; a
                            // dropped or failed link counts as success unless writeFailDisConnect
                            // is set, and any other state reports nothing.
                            switch (connection.state) {
                                case BeaconStatus_Connected:
                                    writeFailCount++;
                                    listener.onWriteSettings(connection, false);
                                    break;

                                case BeaconStatus_ConnectFailed:
                                case BeaconStatus_Disconnect:
                                    if (writeFailDisConnect) {
                                        listener.onWriteSettings(connection, false);
                                    } else {
                                        listener.onWriteSettings(connection, true);
                                    }
                                    break;
                            }
                        }
                    }, 6 * 1000);
                }
            }
            if (characteristic.getUuid().equals(GattUuids.ACCREDIT_CHARACTERISTIC))

            {
                // Waits 500 ms after the key is written before issuing the reads.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readAllDevcieData(gatt);
                    }
                }, 500);
            }
        }

    }

    @Subscribe
    public void onConnectionStateChangedEvent(ConnectionStateChangedEvent e) {
        // 连接成功时，直接server discover.否则close gatt.

        BluetoothGatt gatt = e.getGatt();
        int status = e.getStatus();
        int newState = e.getNewState();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (
                    newState == BluetoothGatt.STATE_CONNECTED) {
                // Guards against a repeated STATE_CONNECTED callback: only the first one after
                // CONNECT_STATE leaves CONNECT_SUC starts discovery and cancels the retry chain.
                synchronized (ConnectService.this) {
                    if (CONNECT_STATE == CONNECT_SUC) {
                        return;
                    }
                    CONNECT_STATE = CONNECT_SUC;
                    gatt.discoverServices();
                    mHandler.removeCallbacks(connectRunnable);
                }

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e("tag", "STATE _DISCONNECTED");
                // The drop is final once the retries are used up or MODE was read: the connection
                // is reported, removed from the static map and the retry state cleared.
                if (connectCount >= CONNECT_COUNT || mIsconnected) {
                    MinewBeaconConnection connection = MinewBeaconConnection.minewBeaconConnections.get(gatt.getDevice().getAddress());
                    MinewBeaconConnectionListener listener = connection.getMinewBeaconConnectionListener();
                    connection.state = ConnectionState.BeaconStatus_Disconnect;
                    if (listener != null && !isWriting) {
                        listener.onChangeState(connection, ConnectionState.BeaconStatus_Disconnect);
                    }
                    MinewBeaconConnection.minewBeaconConnections.remove(gatt.getDevice().getAddress());
                    mHandler.removeCallbacks(connectRunnable);
                    connectCount = 0;
                } else if (connectCount < CONNECT_COUNT && CONNECT_STATE == CONNECT_SUC) {
                    mHandler.post(connectRunnable);
                }
                // Setting CONNECT_FAIL after the branches lets the next STATE_CONNECTED pass the
                // guard and start discovery again.
                CONNECT_STATE = CONNECT_FAIL;
                // Four or more still-connected save checks flag the next save result as failed,
                // then the count starts again.
                if (writeFailCount >= 4) {
                    writeFailDisConnect = true;
                    writeFailCount = 0;
                }
            }
        } else {
            Log.e("tag", "STATE_CONNECTFAILED");
            // A non-success status closes this gatt; the same final-or-retry rules as for a drop
            // then apply, reporting ConnectFailed instead.
            gatt.disconnect();
            gatt.close();
            if (connectCount >= CONNECT_COUNT || mIsconnected) {
                MinewBeaconConnection connection = MinewBeaconConnection.minewBeaconConnections.get(gatt.getDevice().getAddress());
                MinewBeaconConnectionListener listener = connection.getMinewBeaconConnectionListener();
                connection.state = ConnectionState.BeaconStatus_ConnectFailed;
                if (listener != null && !isWriting) {
                    listener.onChangeState(connection, ConnectionState.BeaconStatus_ConnectFailed);
                }
                MinewBeaconConnection.minewBeaconConnections.remove(gatt.getDevice().getAddress());
                mHandler.removeCallbacks(connectRunnable);
                connectCount = 0;
            } else if (connectCount < CONNECT_COUNT && CONNECT_STATE == CONNECT_SUC) {
                mHandler.post(connectRunnable);
            }
            CONNECT_STATE = CONNECT_FAIL;

            if (writeFailCount >= 4) {
                writeFailDisConnect = true;
                writeFailCount = 0;
            }
        }
    }

    @Subscribe
    public void onReadRemoteRssiEvent(ReadRemoteRssiEvent e) {
        Log.v("tag", "ReadRemoteRssi");
        final BluetoothGatt gatt = e.getGatt();

    }

    /**
     * Discovery must succeed before the key write, since the write names the ACCREDIT service; a
     * failed discovery stops the chain here.
     */
    @Subscribe
    public void onServiceDiscoveredEvent(ServiceDiscoveredEvent e) {
        Log.v("tag", "ServiceDiscovered");
        final BluetoothGatt gatt = e.getGatt();
        int status = e.getStatus();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    write_AcCrEdItiSOK(gatt);
                }
            });
        }
    }


}
