/*
 * Keeps the advertisement state of one peripheral: name, RSSI, MAC, battery, connectability,
 * packet interval and the frames it has broadcast. MTCentralManager feeds it through the setters
 * and updateFrame for each accepted packet. updateFrame classifies the packet, decodes its service
 * data into a frame object and files it in one of two places. uniqueFrames keeps each distinct
 * UID, URL or iBeacon frame once, while framesByType lets a TLM, sensor or LineBeacon frame
 * replace the previous one of its type. getAdvFrames merges both for callers.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTFrameHandler {
	/**
	 * advertising name
	 */
	private String name = "Unnamed";
	/**
	 * advertising packet rssi
	 */
	private int rssi;
	/**
	 * mac address
	 */
	private String mac;
	/**
	 * battery level
	 */
	private int battery;
	/**
	 * if this peripheral can connect or not
	 */
	private boolean connectable;
	/**
	 * time interval of two continuous advertising packet
	 */
	private int interval;
	/**
	 * Time in milliseconds of the last accepted packet; the manager reads it back to compute
	 * interval.
	 */
	private long lastUpdate;
	/**
	 * Reused output buffer for getAdvFrames.
	 */
	private ArrayList<MinewFrame> frameList = new ArrayList<MinewFrame>();
	private ArrayList<MinewFrame> uniqueFrames = new ArrayList<MinewFrame>();
	/**
	 * Keyed by FrameType value, holding one frame per type.
	 */
	private HashMap<Integer, MinewFrame> framesByType = new HashMap<Integer, MinewFrame>();

	protected void setRssi(int rssi) {
		this.rssi = rssi;
	}

	protected void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	protected void setMac(String mac) {
		this.mac = mac;
	}

	protected void setConnectable(boolean connectable) {
		this.connectable = connectable;
	}

	protected void updateFrame(byte[] scanRecord) {
		FrameType frameType = FrameUtils.getFrameType(scanRecord);
		// serviceData stays null when the decoded JSON has no such key, and the frame parsers
		// below then receive null.
		JSONObject jsonObject = Tools.decodeAdvData(scanRecord);
		String serviceData = null;
		try {
			serviceData = jsonObject.getString("serviceData");
		} catch (JSONException e) {
		}
		try {
			jsonObject.getString("manufacturerData");
		} catch (JSONException e1) {
		}
		// Set only when the UUID list contains "F1FF" and the service data is exactly 44
		// characters long.
		boolean hasUUID = false;
		try {
			JSONArray uuids = jsonObject.getJSONArray("serviceUUIDs");
			for (int i = 0; i < uuids.length(); i++) {
				if ("F1FF".equals(uuids.getString(i))) {
					if (serviceData != null && serviceData.length() == 44) {
						hasUUID = true;
					}
				}
			}
		} catch (JSONException e) {
		}

		switch (frameType) {
			case FrameUID:
				UidFrame uidFrame = new UidFrame();
				uidFrame.updateValueWithData(serviceData);
				synchronized (uniqueFrames) {
					// Matching uses isaSameFrame; the stored copy wins and a matching packet
					// returns early, so a repeated frame never replaces it.
					for (MinewFrame uid : uniqueFrames) {
						if (uid.isaSameFrame(uidFrame)) {
							return;
						}
					}
					uniqueFrames.add(uidFrame);
				}
				break;
			case FrameURL:
				UrlFrame urlFrame = new UrlFrame();
				urlFrame.updateValueWithData(serviceData);
				synchronized (uniqueFrames) {
					for (MinewFrame url : uniqueFrames) {
						if (url.isaSameFrame(urlFrame)) {
							return;
						}
					}
					uniqueFrames.add(urlFrame);
				}
				break;
			case FrameiBeacon:
				IBeaconFrame beaconFrame = new IBeaconFrame();
				// Without the UUID check passing, the packet is ignored and battery keeps its
				// value.
				if (hasUUID) {
					int index = 42;
					// From index 42 of the 44-character string this takes the last two hex
					// characters, e.g. "5A" parses to battery 90.
					String batteryStr = serviceData.substring(index);
					battery = Integer.parseInt(batteryStr, 16);

					beaconFrame.updateValueWithData(serviceData);
					synchronized (uniqueFrames) {
						for (MinewFrame ibeacon : uniqueFrames) {
							if (ibeacon.isaSameFrame(beaconFrame)) {
								return;
							}
						}
						uniqueFrames.add(beaconFrame);
					}
				}
				break;
			case FrameTLM:
				TlmFrame tlmFrame = new TlmFrame();
				tlmFrame.updateValueWithData(serviceData);
				// Replaces any earlier TLM frame, so only the latest reading is kept.
				framesByType.put(FrameType.FrameTLM.getValue(), tlmFrame);
				break;
			case FrameHTSensor:
				HTFrame htFrame = new HTFrame();
				htFrame.updateValueWithData(serviceData);
				framesByType.put(FrameType.FrameHTSensor.getValue(), htFrame);
				break;
			case FrameAccSensor:
				AccFrame accFrame = new AccFrame();
				accFrame.updateValueWithData(serviceData);
				framesByType.put(FrameType.FrameAccSensor.getValue(), accFrame);
				break;
			case FrameLightSensor:
				LightFrame lightFrame = new LightFrame();
				lightFrame.updateValueWithData(serviceData);
				framesByType.put(FrameType.FrameLightSensor.getValue(),
						lightFrame);
				break;
			case FramePIRSensor:
				PIRFrame pirFrame = new PIRFrame();
				pirFrame.updateValueWithData(serviceData);
				framesByType.put(FrameType.FramePIRSensor.getValue(), pirFrame);
				break;
			case FrameForceSensor:
				ForceFrame forceFrame = new ForceFrame();
				forceFrame.updateValueWithData(serviceData);
				framesByType.put(FrameType.FrameForceSensor.getValue(),
						forceFrame);
				break;
			case FrameTVOCSensor:
				TvocFrame tvocFrame = new TvocFrame();
				tvocFrame.updateValueWithData(serviceData);
				framesByType.put(FrameType.FrameTVOCSensor.getValue(),
						tvocFrame);
				break;
			case FrameLineBeacon:
				LineBeaconFrame frame=new LineBeaconFrame();
				frame.updateValueWithData(serviceData);
				framesByType.put(FrameType.FrameLineBeacon.getValue(),
						frame);
				break;
			case FrameTempSensor:
				TemperatureFrame temperatureFrame = new TemperatureFrame();
				temperatureFrame.updateValueWithData(serviceData);
				framesByType.put(FrameType.FrameTempSensor.getValue(),
						temperatureFrame);
				break;
			case FrameDeviceInfo:
				DeviceInfoFrame dericeInfoFrame = new DeviceInfoFrame();
				dericeInfoFrame.updateValueWithData(serviceData);
				// Device info only updates name and battery, then falls through to default and
				// returns without storing a frame.
				name = dericeInfoFrame.name;
				battery = dericeInfoFrame.battery;
			default:
				return;
		}

	}

	protected void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * Rebuilt on every call into the same list object, so a list returned earlier changes on the
	 * next call; unique frames come first, then typed frames in HashMap iteration order.
	 */
	public ArrayList<MinewFrame> getAdvFrames() {
		frameList.clear();
		frameList.addAll(uniqueFrames);
		frameList.addAll(framesByType.values());
		return frameList;
	}

	public int getBattery() {
		return battery;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public String getMac() {
		return mac;
	}

	public String getName() {
		return name;
	}

	public int getRssi() {
		return rssi;
	}

	public boolean isConnectable() {
		return connectable;
	}

}
