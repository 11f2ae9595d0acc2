package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;

public interface ConnectionStatueListener {
    /**
     * @param passwordListener set only with PASSWORDVALIDATING: answer it with the device password
     */
    void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener);

    /**
     * Errors arrive here, apart from the status updates.
     */
    void onError(MTException exception);
}
