/*
 * Keeps two maps keyed by MAC address, one for the live BluetoothGatt and one for its pending
 * operations. Both are guarded by the instance's lock, which the public methods and the GATT
 * callback threads share. Control runs from readCharacteristic, writeCharacteristic or
 * writeDescriptor through enqueue and startNext into Operation.start. Each completion event comes
 * back through callback, which forwards it to gattCallback and then calls onOperationDone to start
 * the following operation. connect must come first. This class does not start service discovery
 * itself, and until discovery has run getService finds nothing, so an operation is skipped.
 */
package com.melrelix.device.baseblelibaray;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.melrelix.device.baseblelibaray.event.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.event.ConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.event.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.event.ServiceDiscoveredEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Connects BLE devices by MAC address, one GATT connection per device, and runs their reads and
 * writes. Android runs one GATT operation per connection at a time, so the operations of each device
 * are queued and started in order, each once the one before has completed; an operation that cannot
 * start (service or characteristic missing, link busy) is skipped. Events of each device's current
 * connection go to gattCallback; the instance of getInstance posts them on EventBus. A connection is
 * closed when it reports its end.
 */
public class BaseBleManager {
    /**
     * Built lazily on the first getInstance call, with an EventPoster as its callback; subclasses
     * can build their own instances through the protected constructor.
     */
    private static BaseBleManager instance;
    /**
     * Holds only each device's current connection; isCurrent ignores the events of a gatt that is
     * missing here or has been replaced.
     */
    private final HashMap<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Has an entry for a mac whenever gatts does: both are put in connect and both are removed
     * when the connection ends.
     */
    private final HashMap<String, LinkedList<Operation>> queues = new HashMap<>();
    /**
     * Receives each forwarded event while the manager's lock is held. It can call back into the
     * manager, since the lock is reentrant, but it holds up every other device's calls and events
     * until it returns.
     */
    protected BluetoothGattCallback gattCallback;

    protected BaseBleManager(BluetoothGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public static synchronized BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager(new EventPoster());
        }
        return instance;
    }

    /**
     * Drops an earlier connection of the device, then connects it.
     */
    public synchronized void connect(Context context, String mac) {
        // The old gatt is removed before it is closed, so isCurrent rejects any event it still
        // delivers. Its pending operations are discarded when the queue is replaced below.
        BluetoothGatt old = gatts.remove(mac);
        if (old != null) {
            old.close();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address. That happens
        // after the old connection is dropped but before the new entries are made.
        BluetoothDevice device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice(mac);
        queues.put(mac, new LinkedList<Operation>());
        // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces the LE
        // link on dual-mode devices.
        gatts.put(mac, device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE));
    }

    /**
     * Asks the device to disconnect; the connection ends when the device reports it.
     */
    public synchronized void disconnect(String mac) {
        // The map entries stay until the disconnect event arrives, so operations enqueued in the
        // meantime are still accepted and may start.
        BluetoothGatt gatt = gatts.get(mac);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void readCharacteristic(String mac, UUID service, UUID characteristic) {
        enqueue(mac, new Operation(service, characteristic, null, null));
    }

    public void writeCharacteristic(String mac, UUID service, UUID characteristic, byte[] value) {
        enqueue(mac, new Operation(service, characteristic, null, value));
    }

    public void writeDescriptor(String mac, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
        enqueue(mac, new Operation(service, characteristic, descriptor, value));
    }

    /**
     * Operations for a device that is not connected are dropped.
     */
    private synchronized void enqueue(String mac, Operation operation) {
        // A missing queue means the device has no current connection, so the operation is dropped.
        LinkedList<Operation> queue = queues.get(mac);
        if (queue != null) {
            queue.add(operation);
            // A size of 1 means the queue was empty and nothing was running, so this operation
            // starts now; otherwise the running head starts it later. For example, with A running,
            // adding B gives size 2, and B starts when A's completion reaches onOperationDone.
            if (queue.size() == 1) {
                startNext(mac);
            }
        }
    }

    /**
     * Starts the head of the device's queue. The head stays queued while it runs.
     */
    private void startNext(String mac) {
        // Called only from synchronized methods, so the lock is already held.
        LinkedList<Operation> queue = queues.get(mac);
        // An operation that fails to start gets no completion event, so it is polled here and the
        // next one is tried at once. The loop stops at the first operation that starts, or when
        // the queue empties.
        while (queue != null && !queue.isEmpty() && !queue.peek().start(gatts.get(mac))) {
            queue.poll();
        }
    }

    private synchronized void onOperationDone(BluetoothGatt gatt) {
        String mac = gatt.getDevice().getAddress();
        LinkedList<Operation> queue = queues.get(mac);
        if (queue != null && !queue.isEmpty()) {
            // Removes the head that just completed. It stayed queued while it ran so that enqueue
            // saw a non-empty queue and did not start a second operation.
            queue.poll();
            startNext(mac);
        }
    }

    private boolean isCurrent(BluetoothGatt gatt) {
        // Compares by identity, so a gatt from an earlier connect of the same mac is no longer
        // current.
        return gatts.get(gatt.getDevice().getAddress()) == gatt;
    }

    /**
     * Passes the events of current connections on, and starts each device's next operation once its
     * event has been handled.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (BaseBleManager.this) {
                if (!isCurrent(gatt)) {
                    return;
                }
                // Any non-success status counts as an end, even when newState reports connected.
                boolean ended = status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED;
                if (ended) {
                    // The entries are removed before forwarding. A handler that calls connect
                    // again then gets fresh entries, and a handler that enqueues for this device
                    // has its operations dropped.
                    gatts.remove(gatt.getDevice().getAddress());
                    queues.remove(gatt.getDevice().getAddress());
                }
                if (gattCallback != null) {
                    gattCallback.onConnectionStateChange(gatt, status, newState);
                }
                // The gatt is closed only after forwarding, so the handler still gets an open gatt
                // object; close then releases the client.
                if (ended) {
                    gatt.close();
                }
            }
        }

        // Discovery, notifications and RSSI reads are not queued operations, so they do not
        // advance the queue.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BaseBleManager.this) {
                if (isCurrent(gatt) && gattCallback != null) {
                    gattCallback.onServicesDiscovered(gatt, status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BaseBleManager.this) {
                if (isCurrent(gatt)) {
                    if (gattCallback != null) {
                        gattCallback.onCharacteristicRead(gatt, characteristic, status);
                    }
                    // The queue advances only after forwarding, so the handler reads the
                    // characteristic before the next operation can call setValue on it (a queued
                    // write to the same characteristic, for example).
                    onOperationDone(gatt);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BaseBleManager.this) {
                if (isCurrent(gatt)) {
                    if (gattCallback != null) {
                        gattCallback.onCharacteristicWrite(gatt, characteristic, status);
                    }
                    onOperationDone(gatt);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BaseBleManager.this) {
                if (isCurrent(gatt)) {
                    if (gattCallback != null) {
                        gattCallback.onDescriptorWrite(gatt, descriptor, status);
                    }
                    onOperationDone(gatt);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            synchronized (BaseBleManager.this) {
                if (isCurrent(gatt) && gattCallback != null) {
                    gattCallback.onCharacteristicChanged(gatt, characteristic);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            synchronized (BaseBleManager.this) {
                if (isCurrent(gatt) && gattCallback != null) {
                    gattCallback.onReadRemoteRssi(gatt, rssi, status);
                }
            }
        }
    };

    /**
     * A characteristic read (no value), a characteristic write, or a descriptor write.
     */
    private static class Operation {
        private final UUID service;
        private final UUID characteristic;
        /**
         * A non-null descriptor makes this a descriptor write.
         */
        private final UUID descriptor;
        /**
         * Null with no descriptor makes this a read; otherwise these are the bytes to write.
         */
        private final byte[] value;

        Operation(UUID service, UUID characteristic, UUID descriptor, byte[] value) {
            this.service = service;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }

        /**
         * @return whether the operation started; its completion event then follows
         */
        boolean start(BluetoothGatt gatt) {
            // getService returns null for an unknown service and before discovery, and either case
            // makes start return false.
            BluetoothGattService gattService = gatt.getService(service);
            BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(characteristic);
            if (gattCharacteristic == null) {
                return false;
            }
            if (descriptor != null) {
                BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(descriptor);
                // Short-circuits, so a missing descriptor or a rejected setValue returns false
                // without writing.
                return gattDescriptor != null && gattDescriptor.setValue(value) && gatt.writeDescriptor(gattDescriptor);
            }
            if (value == null) {
                // readCharacteristic and writeCharacteristic return false when the link cannot
                // take the request, for example while another request is still pending.
                return gatt.readCharacteristic(gattCharacteristic);
            }
            // The value is set on the characteristic object just before writing, and the write
            // type already on the characteristic is used.
            gattCharacteristic.setValue(value);
            return gatt.writeCharacteristic(gattCharacteristic);
        }
    }

    /**
     * Posts the events of getInstance's connections on EventBus.
     */
    private static class EventPoster extends BluetoothGattCallback {
        /**
         * Each event carries the gatt, so subscribers tell devices apart through gatt.getDevice().
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ServiceDiscoveredEvent(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EventBus.getDefault().post(new CharacteristicReadEvent(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EventBus.getDefault().post(new CharacteristicWriteEvent(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            EventBus.getDefault().post(new CharacteristicChangedEvent(gatt, characteristic));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            EventBus.getDefault().post(new ReadRemoteRssiEvent(gatt, rssi, status));
        }
    }
}
