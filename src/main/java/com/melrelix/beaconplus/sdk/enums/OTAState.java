/*
 * Firmware update (OTA) stages, reported through MtDfuListener.onOTAStateChanged; the last two are
 * completed and aborted.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum OTAState {
    OTAStateEnablingDfuMode, OTAStateStarting, OTAStateUploading, OTAStateValidating, OTAStateDisconnecting,
    OTAStateCompleted, OTAStateAborted
}
