/*
 * Holds the capabilities a connected peripheral reports: connectability, version, maximum slot
 * count, advertising and Tx-power feature bits, supported frame types and supported Tx power
 * levels. parseFeatures decodes a raw feature byte array into these fields, getData turns them
 * into display strings, and the getters expose them. setVersion has to come before parseFeatures,
 * because the version decides whether FrameDeviceInfo is listed. parseFeatures has to run before
 * getData, whose switch needs featureSupported.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FeatureSupported;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MTConnectionFeature {
	private Connectable connectable = Connectable.CONNECTABLE_NONE;
	private int maxSlots;
	/**
	 * Null until parseFeatures has run.
	 */
	private FeatureSupported featureSupported;
	private byte[] supportedTxPowers;
	/**
	 * Filled only by parseFeatures, which appends and never clears, so a second call adds to the
	 * first call's entries.
	 */
	private List<FrameType> supportedSlots = new ArrayList<FrameType>();
	public ArrayList<TriggerType> supportTriggers = new ArrayList<>();
	private boolean enabled;
	private  Version version;

	protected void setConnectable(Connectable c) {
		connectable = c;
	}

	protected void setVersion(Version v){
		this.version=v;
	}

	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Reads from the start: byte 0 skipped, byte 1 slot count, byte 2 skipped, byte 3 feature
	 * bits, bytes 4-5 a slot bit mask, then Tx powers; fewer than six bytes throws
	 * BufferUnderflowException.
	 */
	protected void parseFeatures(byte[] feature) {
		ByteBuffer bb = ByteBuffer.wrap(feature);
		bb.get();
		// Stored as a signed byte, so a raw value above 127 reads as negative.
		maxSlots = bb.get();
		bb.get();
		int supportFeatures = bb.get();
		// The two low bits select one of four values, e.g. 0x03 gives ADV_TX_POWER_SUPPORTED and
		// 0x02 gives TX_POWER_SUPPORTED.
		boolean supportadv = (supportFeatures & 0x01) == 0x01;
		boolean supporttxPower = (supportFeatures & 0x02) == 0x02;
		if (supportadv && supporttxPower) {
			featureSupported = FeatureSupported.ADV_TX_POWER_SUPPORTED;
		} else if (supportadv) {
			featureSupported = FeatureSupported.ADV_SUPPORTED;
		} else if (supporttxPower) {
			featureSupported = FeatureSupported.TX_POWER_SUPPORTED;
		} else {
			featureSupported = FeatureSupported.NONE;
		}

		// ByteBuffer reads big-endian by default, so bytes 0x01 0x04 give 0x0104, which sets bits
		// 0x100 and 0x04 and adds FrameTLM and then FrameiBeacon.
		short supportedSlotType = bb.getShort();


		boolean supportAcc = (supportedSlotType & 0x2) == 0x2;
		boolean supportTlm = (supportedSlotType & 0x04) == 0x04;
		boolean supportibeacon = (supportedSlotType & 0x100) == 0x100;
		boolean supportACC = (supportedSlotType & 0x200) == 0x200;
		boolean supportHT = (supportedSlotType & 0x400) == 0x400;
		boolean supportLIGHT = (supportedSlotType & 0x800) == 0x800;
		boolean supportForce = (supportedSlotType & 0x1000) == 0x1000;
		boolean supportPIR = (supportedSlotType & 0x2000) == 0x2000;
		boolean supportTemp = (supportedSlotType & 0x8000) == 0x8000;
		boolean supportTvoc = (supportedSlotType & 0x4000) == 0x4000;
		boolean supportLineBeacon = (supportedSlotType & 0x8) == 0x8;
		boolean placeHolder = (supportedSlotType & 0x1) == 0x1;
		// Types are appended in this fixed order, not in bit order, so the list always runs UID,
		// URL, TLM, iBeacon, ACC, HT, light, force, PIR, Temp, TVOC, LineBeacon, DeviceInfo.
		if (placeHolder) {
			supportedSlots.add(FrameType.FrameUID);
		}
		if (supportAcc) {
			supportedSlots.add(FrameType.FrameURL);
		}
		if (supportTlm) {
			supportedSlots.add(FrameType.FrameTLM);
		}
		if (supportibeacon) {
			supportedSlots.add(FrameType.FrameiBeacon);
		}
		if (supportACC) {
			supportedSlots.add(FrameType.FrameAccSensor);
		}
		if (supportHT) {
			supportedSlots.add(FrameType.FrameHTSensor);
		}
		if (supportLIGHT) {
			supportedSlots.add(FrameType.FrameLightSensor);
		}
		if (supportForce) {
			supportedSlots.add(FrameType.FrameForceSensor);
		}
		if (supportPIR) {
			supportedSlots.add(FrameType.FramePIRSensor);
		}
		if (supportTemp) {
			supportedSlots.add(FrameType.FrameTempSensor);
		}
		if (supportTvoc) {
			supportedSlots.add(FrameType.FrameTVOCSensor);
		}
		if (supportLineBeacon) {
			supportedSlots.add(FrameType.FrameLineBeacon);
		}
		// DeviceInfo has no bit in the mask; it is listed only when a version above 1 was set
		// beforehand.
		if (version!=null&&version.getValue()>1){
			supportedSlots.add(FrameType.FrameDeviceInfo);
		}
		// After the four single bytes and the short, the position is 6.
		int offset = bb.position();
		// The end index is exclusive, so the last byte is left out: a 10-byte array yields bytes
		// 6, 7 and 8. Sorting is by signed value, e.g. {4, -20, 0} becomes {-20, 0, 4}.
		supportedTxPowers = Arrays.copyOfRange(feature, offset,
				feature.length - 1);
		Arrays.sort(supportedTxPowers);
	}

	protected boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the connectable
	 */
	public Connectable getConnectable() {
		return connectable;
	}

	public HashMap<String, String> getData() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("Max Slot Supported", "" + maxSlots);
		// Switching on a null enum throws NullPointerException, so parseFeatures must have set
		// featureSupported first.
		switch (featureSupported) {
			case NONE:
				data.put("Supoorted Feature", "none");
				break;
			case ADV_SUPPORTED:
				data.put("Supoorted Feature", "ADV_SUPPORTED");
				break;
			case TX_POWER_SUPPORTED:
				data.put("Supoorted Feature", "TX_POWER_SUPPORTED");
				break;
			case ADV_TX_POWER_SUPPORTED:
				data.put("Supoorted Feature", "ADV_TX_POWER_SUPPORTED");
				break;
			default:
				break;
		}
		List<String> supportedSlot = new LinkedList<String>();
		for (FrameType type : supportedSlots) {
			switch (type) {
				case FrameUID:
					supportedSlot.add("UID");
					break;
				case FrameURL:
					supportedSlot.add("URL");
					break;
				case FrameTLM:
					supportedSlot.add("TLM");
					break;
				case FrameiBeacon:
					supportedSlot.add("iBeacon");
					break;
				case FrameHTSensor:
					supportedSlot.add("HT");
					break;
				case FrameAccSensor:
					supportedSlot.add("ACC");
					break;
				case FrameLightSensor:
					supportedSlot.add("LIGHT");
					break;
				case FramePIRSensor:
					supportedSlot.add("PIR");
					break;
				case FrameForceSensor:
					supportedSlot.add("FORCE");
					break;
				case FrameTempSensor:
					supportedSlot.add("Temp");
					break;
				case FrameTVOCSensor:
					supportedSlot.add("TVOC");
					break;
				case FrameDeviceInfo:
					supportedSlot.add("DeviceInfo");
					break;
				case FrameLineBeacon:
					supportedSlot.add("LineBeacon");
					break;
				default:
					break;
			}
		}
		// The list prints as "[UID, URL]"; dropping the brackets leaves "UID, URL", and an empty
		// list leaves "".
		String tmp = supportedSlot.toString();
		tmp = tmp.substring(1, tmp.length() - 1);
		data.put("Supported Slot Type", tmp);
		// Same bracket stripping for the sorted powers, e.g. "-20, 0, 4".
		String temp = Arrays.toString(supportedTxPowers);
		data.put("Supported Tx Power",
				temp.substring(1, temp.length() - 1));
		return data;
	}

	public FeatureSupported getFeatureSupported() {
		return featureSupported;
	}

	public int getSlotAtitude() {
		return maxSlots;
	}

	public List<FrameType> getSupportedSlots() {
		return supportedSlots;
	}

	public byte[] getSupportedTxpowers() {
		return supportedTxPowers;
	}

	public Version getVersion(){
		return version;
	}

}
