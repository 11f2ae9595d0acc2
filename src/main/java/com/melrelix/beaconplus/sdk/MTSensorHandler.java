/*
 * Frames sensor commands with Tools.getWriteData and passes them to a replaceable DataWriter. One
 * shared operating flag guards every request. While that flag is true, each public read or save
 * call returns silently. Otherwise the call sets the flag, stores the caller's callback and writes
 * its command. The flag stays set until setOperate(false) is called, so only one request is
 * outstanding at a time.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.ReadHistoricalDataListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;

import java.util.HashMap;
import java.util.Map;

public class MTSensorHandler
{
    /**
     * Output sink for every frame; when it is null, every write is skipped without error.
     */
    private DataWriter   dataWriter;
    private MTSensorOperateCallback operateCallback;
    private ReadHistoricalDataListener historyListener;



    private Map<String, MTSensorModel> sensorMap = new HashMap<>();
    /**
     * Busy flag shared by all four request methods; only setOperate clears it.
     */
    private boolean operating;

    public MTSensorHandler(DataWriter dataWriter)
    {
        this.dataWriter = dataWriter;
        operating = false;
    }

    public MTSensorOperateCallback getOnSensorOperateCallback()
    {
        return operateCallback;
    }

    public Map<String, MTSensorModel> getSensorMap()
    {
        return sensorMap;
    }

    public boolean isOperate()
    {
        return operating;
    }

    private void sendDisableSensorReport()
    {
        byte[] data = new byte[1];
        data[0] = 0;
        // command 26 with a single zero byte
        byte[] bytes = Tools.getWriteData((byte) 26, data);
        if (dataWriter!=null)
        {
            dataWriter.write(bytes);
        }
    }

    private void sendEnableSensorReport()
    {
        byte[] data = new byte[1];
        data[0] = 0;
        // command 25 with a single zero byte
        byte[] bytes = Tools.getWriteData((byte) 25, data);
        if (dataWriter!=null)
        {
            dataWriter.write(bytes);
        }
    }

    /**
     * The data bytes go unchanged into the payload of command 34. A call made while busy is
     * dropped, and its callback is never stored.
     */
    public void readPIRData(byte[] data, MTSensorOperateCallback operateCallback)
    {
        if (operating)
        {
            return;
        }
        operating = true;
        this.operateCallback = operateCallback;

        byte[] bytes = Tools.getWriteData((byte) 34, data);
        if (dataWriter!=null)
        {
            dataWriter.write(bytes);
        }
    }

    public void readSensorHistory(byte[] data, MTSensorOperateCallback operateCallback)
    {
        if (operating)
        {
            return;
        }
        operating = true;
        // Command 26 and then command 25 are written before the history request, so one call sends
        // three frames in that order.
        sendDisableSensorReport();
        sendEnableSensorReport();
        this.operateCallback = operateCallback;

        byte[] bytes = Tools.getWriteData((byte) 12, data);
        if (dataWriter!=null)
        {
            dataWriter.write(bytes);
        }
    }

    public void readSensorHistory(byte[] data, ReadHistoricalDataListener onSensorCallback)
    {
        if (operating)
        {
            return;
        }
        operating = true;
        sendDisableSensorReport();
        sendEnableSensorReport();

        this.historyListener = onSensorCallback;
        // ReadHistoricalDataListener is assignable to MTSensorOperateCallback, so
        // getOnSensorOperateCallback also returns this same listener.
        this.operateCallback = onSensorCallback;

        byte[] bytes = Tools.getWriteData((byte) 12, data);
        if (dataWriter!=null)
        {
            dataWriter.write(bytes);
        }
    }

    public void savePIRData(byte[] data, MTSensorOperateCallback operateCallback)
    {
        if (operating)
        {
            return;
        }
        operating = true;
        this.operateCallback = operateCallback;

        byte[] bytes = Tools.getWriteData((byte) 33, data);
        if (dataWriter!=null)
        {
            dataWriter.write(bytes);
        }
    }

    /**
     * Despite its name, this replaces the DataWriter used for all later writes, not a callback.
     */
    public void setOnSensorCallback(DataWriter dataWriter)
    {
        this.dataWriter = dataWriter;
    }

    public void setOperate(boolean operate)
    {
        this.operating = operate;
    }

    public void setSensorMap(Map<String, MTSensorModel> map)
    {
        // The given map replaces the current one and is kept by reference.
        this.sensorMap = map;
    }

    public interface DataWriter
    {
        void write(byte[] data);
    }
}
