package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

/**
 * Eddystone-UID: a 10-byte namespace and a 6-byte instance, kept as hex text.
 */
public class UidFrame extends MinewFrame {
    private String namespaceId;
    private String instanceId;

    public UidFrame() {
        setFrameType(FrameType.FrameUID);
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public boolean checkWriteData() {
        // 20 and 12 hex digits make exactly 10 and 6 bytes.
        return namespaceId != null && namespaceId.matches("[0-9A-Fa-f]{20}")
                && instanceId != null && instanceId.matches("[0-9A-Fa-f]{12}");
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // The cast is safe only after super confirms the same type. String.valueOf makes two unset
        // ids compare equal.
        return super.isaSameFrame(frame) && String.valueOf(namespaceId).equals(((UidFrame) frame).namespaceId)
                && String.valueOf(instanceId).equals(((UidFrame) frame).instanceId);
    }

    /**
     * Service data: UUID FEAA (2 bytes), frame type 0x00, tx power, namespace, instance.
     */
    @Override
    public void updateValueWithData(String serviceData) {
        // These are hex offsets: 8 characters skip the UUID, type and tx power (4 bytes). Text
        // shorter than 40 characters throws.
        namespaceId = serviceData.substring(8, 28);
        instanceId = serviceData.substring(28, 40);
    }

    /**
     * Slot data: frame type 0x00, tx power, namespace, instance.
     */
    @Override
    public void updateConnectionValue(byte[][] slot) {
        super.updateConnectionValue(slot);
        // 18 bytes are needed (2 + 10 + 6); shorter or null slot data keeps the previous ids.
        if (slot[3] != null && slot[3].length >= 18) {
            namespaceId = Tools.bytesToHexString(Arrays.copyOfRange(slot[3], 2, 12));
            instanceId = Tools.bytesToHexString(Arrays.copyOfRange(slot[3], 12, 18));
        }
    }
}
