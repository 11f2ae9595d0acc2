/*
 * Plain holder for one slot's trigger settings; its setters store values as given, with no range
 * or null checks.
 */
package com.melrelix.beaconplus.sdk.model;

import com.melrelix.beaconplus.sdk.enums.TriggerType;

/**
 * The trigger of one slot: what starts it, its condition, and how the slot advertises once triggered.
 */
public class Trigger {
    /**
     * Slot number that the trigger belongs to, the same kind of index that MinewFrame keeps in
     * curSlot.
     */
    private int curSlot;
    /**
     * What starts the trigger; TriggerType.getValue is the code the device uses, and
     * TRIGGER_SRC_NONE (0xFF) means no source.
     */
    private TriggerType triggerType;
    /**
     * Threshold or parameter that goes with the trigger type; its unit and range depend on that
     * type and are not checked here.
     */
    private int condition;
    /**
     * Advertising interval used once triggered; no range is checked here.
     */
    private int advInterval;
    private int radioTxpower;
    private boolean alwaysAdvertising;

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getRadioTxpower() {
        return radioTxpower;
    }

    public void setRadioTxpower(int radioTxpower) {
        this.radioTxpower = radioTxpower;
    }

    public boolean isAlwaysAdvertising() {
        return alwaysAdvertising;
    }

    public void setAlwaysAdvertising(boolean alwaysAdvertising) {
        this.alwaysAdvertising = alwaysAdvertising;
    }
}
