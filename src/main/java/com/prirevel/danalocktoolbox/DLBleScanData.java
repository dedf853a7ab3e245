/*
 * Walks a BLE scan record's length-prefixed advertising structures to find a manufacturer-specific
 * entry, and wraps it in a subclass that decodes lock status. parseData tries the DMI layout first
 * and then the second validator. The chosen subclass reads advertisementKey, set through
 * setDecryptionKey, only when it decodes. Instances compare by their raw manufacturer bytes.
 */
package com.prirevel.danalocktoolbox;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

/**
 * Abstraction of the data we care about from received scan results
 * as well as easy display of the data.
 */

public abstract class DLBleScanData
{
	public abstract int getLockState();
	public abstract boolean isBrakeAndGoBack();
	public abstract boolean isAutoLockEnabled();
	public abstract int getBatteryLevel();
	public abstract boolean isTimeReliable();
	public abstract boolean getValidCalibration();
	public abstract String getDeviceId();


	protected static final byte COMPANY_IDENTIFIER_BYTE1_PRIREVEL = (byte) 0xC8;
	protected static final byte COMPANY_IDENTIFIER_BYTE2_PRIREVEL = (byte) 0x01;
	protected static final byte COMPANY_IDENTIFIER_BYTE1_APPLE = (byte) 0x4C;
	protected static final byte COMPANY_IDENTIFIER_BYTE2_APPLE = (byte) 0x00;
	protected static final byte MANUFACTURE_SPECIFIC_DATA = (byte) 0xff;
	protected static final byte DMI_PAYLOAD_VERSION = (byte) 0x02;
	protected static final byte APPLE_iBEACON_IDENTIFIER = (byte) 0x02;
	protected static final byte MWM_PAYLOAD_VERSION = (byte) 0x01;

	protected boolean wasDecrypted = false;

	protected String localName;
	protected byte[] rawManufacturerData;
	/**
	 * Null until setDecryptionKey is called; subclasses read it lazily, so the key may be set
	 * after parseData.
	 */
	protected byte[] advertisementKey;

	protected DLBleScanData (byte[] mfrData, String localName)
	{
		this.localName = localName;
		rawManufacturerData = mfrData;
	}

	/**
	 * Sets the key to be used for decryption of the packet (if necessary - the concrete implementation need not use it if unneeded.)
	 */
	public void setDecryptionKey(byte[] key)
	{
		advertisementKey = key;
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder("DLBleScanData: {");
		builder.append("localName: " + localName);

		return builder.toString();
	}

	public String getLocalName()
	{
		return localName;
	}

	public boolean isEqualTo(byte[] scanRecord)
	{
		if (null != scanRecord)
		{
			// Each structure is a length byte followed by that many bytes, so the next one starts
			// length+1 further on: a record [2, 0x01, 0x06, 27, 0xff, ...] visits index 0, then
			// index 3. The loop stops at a zero length byte, and also at a length above 127,
			// because Java bytes are signed.
			for (int iii = 0; scanRecord.length > iii && 0 < scanRecord[iii]; iii += scanRecord[iii] + 1)
			{
				if (5 <= scanRecord[iii]
						&& MANUFACTURE_SPECIFIC_DATA == scanRecord[iii + 1]
						&& COMPANY_IDENTIFIER_BYTE1_PRIREVEL == scanRecord[iii + 2]
						&& COMPANY_IDENTIFIER_BYTE2_PRIREVEL == scanRecord[iii + 3])
				{
					// Copies the type byte plus the data bytes (as many bytes as the length byte
					// says), which lines up with how parseData built rawManufacturerData.
					return Arrays.equals(rawManufacturerData, Arrays.copyOfRange(scanRecord, iii + 1, iii + scanRecord[iii] + 1));
				}
			}
		}

		return false;
	}

	/**
	 * Returns null when no recognised structure is found, including when device is null;
	 * scanRecord must not be null, because the second validator always reads its length.
	 */
	public static DLBleScanData parseData(byte[] scanRecord, BluetoothDevice device)
	{
		DLBleScanData data = validateAsPolyManufactureSpecificData(scanRecord, device);

		if (null == data)
			data = validateAsIbeaconEntry125Prototype(scanRecord, device);

		return data;
	}

	/**
	 * Attempt to parse the advertisement data as a DMI experience.
	 */
	private static DLBleScanData validateAsPolyManufactureSpecificData(byte[] scanRecord, BluetoothDevice device)
	{
		if (null == device)
			return null;

		for (int iii = 0; scanRecord.length > iii && 0 < scanRecord[iii]; iii += scanRecord[iii] + 1)
		{
			if (5 <= scanRecord[iii]
					&& MANUFACTURE_SPECIFIC_DATA == scanRecord[iii + 1]
					&& COMPANY_IDENTIFIER_BYTE1_PRIREVEL == scanRecord[iii + 2]
					&& COMPANY_IDENTIFIER_BYTE2_PRIREVEL == scanRecord[iii + 3]
					&& DMI_PAYLOAD_VERSION == scanRecord[iii + 4])
			{
				// With a length byte of 27 this copies 27 bytes; DMIBleScanData later drops the
				// type and company bytes, leaving the 24 bytes that Dmi_BroadcastReceiver accepts.
				return new DMIBleScanData(Arrays.copyOfRange(scanRecord, iii + 1, iii + scanRecord[iii] + 1), device);
			}
		}

		return null;
	}

	/**
	 * Attempt to parse the advertisement data as an ibeacon entry125 prototype experience.
	 */
	private static DLBleScanData validateAsIbeaconEntry125Prototype(byte[] scanRecord, BluetoothDevice device)
	{
		for (int iii = 0; scanRecord.length > iii && 0 < scanRecord[iii]; iii += scanRecord[iii] + 1)
		{
			if (5 <= scanRecord[iii]
				&& MANUFACTURE_SPECIFIC_DATA == scanRecord[iii + 1]
				&& COMPANY_IDENTIFIER_BYTE1_APPLE == scanRecord[iii + 2]
				&& COMPANY_IDENTIFIER_BYTE2_APPLE == scanRecord[iii + 3])
			{
				// Apple entries are recognized but not parsed
			}
		}

		// Matching structures fall through the empty block, so this method never returns an
		// instance, and parseData yields null for any record without a DMI_PAYLOAD_VERSION entry.
		return null;
	}

	/**
	 * Override this to get concrete implementations to do pure comparisons of _instances_ of DLBleScanData rather than of the typed interpretations.
	 */
	public boolean equals(Object deviceToCompare)
	{
		if ((deviceToCompare instanceof DLBleScanData))
		{
			DLBleScanData device = (DLBleScanData)deviceToCompare;

			// localName and the key play no part, so a changed status payload from the same device
			// compares unequal to its earlier scan.
			return Arrays.equals(rawManufacturerData, device.rawManufacturerData);
		}
		else
			return super.equals(deviceToCompare);
	}
}
