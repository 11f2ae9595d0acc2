package com.melrelix.beaconplus.sdk.base;

/**
 * The GATT manager of this SDK: the shared implementation, with its own connections, reporting to one
 * BleGattCallback instead of EventBus.
 */
public class BaseBleManager extends com.melrelix.device.baseblelibaray.BaseBleManager {
    private static BaseBleManager instance;

    private BaseBleManager() {
        // The null argument goes to the shared base class unchanged.
        super(null);
    }

    /**
     * Created lazily, and synchronized so that concurrent first calls share one instance.
     */
    public static synchronized BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    public void setGattCallback(BleGattCallback callback) {
        // Replaces the previous callback, so only one receives events.
        gattCallback = callback;
    }
}
