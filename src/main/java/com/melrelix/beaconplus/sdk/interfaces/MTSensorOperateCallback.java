/*
 * Receives one sensor result; ReadHistoricalDataListener also gets one call for each stored row.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.model.MTSensorModel;

public interface MTSensorOperateCallback {
    void onResult(MTSensorModel model);
}
