package com.melrelix.beaconset;

import java.util.List;

public interface MinewBeaconManagerListener {
    /**
     * Every second while scanning: the beacons in range.
     */
    void onRangeBeacons(List<MinewBeacon> beacons);

    void onAppearBeacons(List<MinewBeacon> beacons);

    void onDisappearBeacons(List<MinewBeacon> beacons);

    /**
     * LollipopScanner calls this only for adapter on and off, never for the turning states.
     */
    void onUpdateBluetoothState(BluetoothState state);
}
