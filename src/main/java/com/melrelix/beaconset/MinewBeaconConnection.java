package com.melrelix.beaconset;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection to one beacon, run by MinewBeaconManager's bound ConnectService. The service finds the
 * connection by the beacon's MAC address in minewBeaconConnections and fills setting from the beacon.
 */
public class MinewBeaconConnection {
    /**
     * Keyed by MAC address, so a later connect of the same beacon replaces the earlier entry.
     */
    public static Map<String, MinewBeaconConnection> minewBeaconConnections = new HashMap<String, MinewBeaconConnection>();
    public ConnectionState state;
    public MinewBeaconSetting setting = new MinewBeaconSetting();
    private final Context context;
    private final MinewBeacon beacon;
    private MinewBeaconConnectionListener listener;

    public MinewBeaconConnection(Context context, MinewBeacon beacon) {
        this.context = context;
        this.beacon = beacon;
    }

    public MinewBeaconConnectionListener getMinewBeaconConnectionListener() {
        return listener;
    }

    public void setMinewBeaconConnectionListener(MinewBeaconConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Reports Connecting, and asks the manager's bound service to connect the beacon; reports
     * ConnectFailed at once while the service is not bound yet.
     */
    public void connect() {
        ConnectService service = MinewBeaconManager.getInstance(context).getConnectService();
        // Connecting is reported before the service check, so listeners see Connecting even when
        // ConnectFailed follows at once.
        changeState(ConnectionState.BeaconStatus_Connecting);
        if (service == null) {
            changeState(ConnectionState.BeaconStatus_ConnectFailed);
            return;
        }
        // Registered before service.connect, so the service can find this connection by MAC
        // address when its events arrive.
        minewBeaconConnections.put(beacon.getMacAddress(), this);
        service.connect(beacon);
    }

    private void changeState(ConnectionState state) {
        // The state is set before notifying, so a listener reading connection.state sees the new
        // value.
        this.state = state;
        if (listener != null) {
            listener.onChangeState(this, state);
        }
    }
}
