/*
 * Firmware update listener: stage changes as OTAState, progress as an int, and errors as
 * MTException.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;

public interface MtDfuListener {
    void onOTAStateChanged(OTAState state);

    void onProgressChanged(int progress);

    void onError(MTException exception);
}
