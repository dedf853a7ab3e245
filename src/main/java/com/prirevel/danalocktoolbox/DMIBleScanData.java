/*
 * Adapts a DMI manufacturer payload to the DLBleScanData getters. It lazily parses the payload
 * into a Dmi_BroadcastContent and, when the checksum shows the content is encrypted, decrypts it
 * with the key from setDecryptionKey. Parsing and each successful decryption attempt happen at
 * most once per instance, and the result is cached in mbc, which every getter goes through. The
 * device ID comes from serial bytes that are readable without a key; the lock, battery and flag
 * getters return -1 or false until valid plaintext is available.
 */
package com.prirevel.danalocktoolbox;

import android.bluetooth.BluetoothDevice;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The decorator class for data parsed from the advertisement packet associated with a DMI experience.
 */

public class DMIBleScanData extends DLBleScanData
{
	/**
	 * Skips the AD type byte and the two company identifier bytes, so that index 0 of the parsed
	 * array is the payload version.
	 */
	private static final int SUB_ARRAY_OFFSET = 3;

	/**
	 * Set before decryption is attempted and cleared only if the attempt throws. A call that
	 * completes with a wrong key is therefore never repeated. A null key throws instead, which
	 * leaves the attempt open for a later setDecryptionKey.
	 */
	private boolean decrypted = false;
	private Dmi_BroadcastContent mbc;

	protected DMIBleScanData(byte[] dmiManufacturerData, BluetoothDevice device)
	{
		super(dmiManufacturerData, device.getName());
		// Falls back to the colon-separated serial number, or to an empty string when the payload
		// is not a 24-byte DMI block.
		if (device.getName() == null)
			localName = getDeviceId();
	}

	/**
	 * @return 1 when locked, 0 when unlocked, -1 when the state cannot be decoded
	 */
	@Deprecated
	public int getLockState()
	{
		Dmi_BroadcastContent mbc = getDecryptedBroadcastContent();
		final int state;

		if (null != mbc &&
		    null != mbc.decodeAsLockV3())
			state = (mbc.decodeAsLockV3().lockIsLocked() ? 1 : 0);
		else
			state = -1;

		return state;
	}

	@Deprecated
	public boolean isBrakeAndGoBack()
	{
		Dmi_BroadcastContent mbc = getDecryptedBroadcastContent();
		boolean brakeAndGoBack = false;

		if (null !=mbc && null != mbc.decodeAsLockV3())
			brakeAndGoBack  = mbc.decodeAsLockV3().lockIsBrakeAndGoBackEnabled();

		return brakeAndGoBack;
	}

	@Deprecated
	public boolean isAutoLockEnabled()
	{
		Dmi_BroadcastContent mbc = getDecryptedBroadcastContent();
		boolean autoLockEnabled = false;

		if (null != mbc && null != mbc.decodeAsLockV3())
			autoLockEnabled = mbc.decodeAsLockV3().lockIsAutolockEnabled();

		return autoLockEnabled;
	}

	/**
	 * Returns the raw 0-255 level byte from the generic block, or -1 when the content is absent or
	 * still encrypted.
	 */
	public int getBatteryLevel()
	{
		Dmi_BroadcastContent mbc = getDecryptedBroadcastContent();
		final int level;

		if (null != mbc &&
			null != mbc.decodeAsGeneric())
			level = mbc.decodeAsGeneric().powerSourceLevel();
		else
			level = -1;

		return level;
	}

	public boolean isTimeReliable()
	{
		Dmi_BroadcastContent mbc = getDecryptedBroadcastContent();

		return null != mbc && null != mbc.decodeAsGeneric() && mbc.decodeAsGeneric().utcIsReliable();
	}

	@Deprecated
	public boolean getValidCalibration()
	{
		final Dmi_BroadcastContent mbc = getDecryptedBroadcastContent();
		boolean calibrated = false;

		if (null != mbc && null != mbc.decodeAsLockV3())
			calibrated = (mbc.decodeAsLockV3().lockIsAutoCalibrated() ||
			              mbc.decodeAsLockV3().lockIsPointCalibrated());

		return calibrated;
	}

	public String getDeviceId()
	{
		// Uses the undecrypted content, because the serial bytes lie outside the encrypted 16-byte
		// block.
		Dmi_BroadcastContent mbc = getBroadcastContent();
		String hs = "";

		if (null != mbc)
			hs = mbc.getSerialNumber().colonSeparatedString();

		return hs;
	}

	private Dmi_BroadcastContent getBroadcastContent()
	{
		if (null == mbc)
		{
			// The copy is the array that Dmi_BroadcastContent owns and overwrites on decryption,
			// so rawManufacturerData keeps the received bytes for equality checks.
			mbc = Dmi_BroadcastReceiver.createFromAdvertisement(Arrays.copyOfRange(rawManufacturerData, DMIBleScanData.SUB_ARRAY_OFFSET, rawManufacturerData.length));
		}

		return mbc;
	}

	private Dmi_BroadcastContent getDecryptedBroadcastContent()
	{
		if (!decrypted && null != getBroadcastContent() && mbc.isEncrypted())
		{
			decrypted = true;
			try
			{
				// decryptWithKey writes the plaintext into the cached object and returns that same
				// object, so getBroadcastContent also sees decrypted data afterwards.
				mbc = getBroadcastContent().decryptWithKey(advertisementKey);
			}
			catch(IllegalArgumentException|InvalidKeyException|IllegalBlockSizeException|NoSuchAlgorithmException|BadPaddingException|NoSuchPaddingException|InvalidAlgorithmParameterException e)
			{
				decrypted = false;
				e.printStackTrace();
			}
		}

		return mbc;
	}

	public Dmi_SerialNumber getDmiSerialNumber()
	{
		// Throws NullPointerException when the payload after the 3-byte prefix is not exactly 24
		// bytes, since the content is then null.
		return getBroadcastContent().getSerialNumber();
	}

	/**
	 * This will provide the {@link com.prirevel.danalocktoolbox.Dmi_BroadcastContent.Dmi_BroadcastContent_LockV3}
	 * when the advertisement packet can be decrypted.  That is, if {@link #setDecryptionKey(byte[]) setDecryptionKey()} was called
	 * and the {@link Dmi_BroadcastContent#isEncrypted() Dmi_BroadcastContent.isEncrypted() == false}.
	 *
	 * @return an object decoded from the advertisement packet as such
	 */
	public Dmi_BroadcastContent.Dmi_BroadcastContent_LockV3 getAsLockV3BleScanData()
	{
		Dmi_BroadcastContent mbc = getDecryptedBroadcastContent();

		return (null == mbc ? null : mbc.decodeAsLockV3());
	}

	/**
	 * This will provide the {@link com.prirevel.danalocktoolbox.Dmi_BroadcastContent.Dmi_BroadcastContent_UniversalModuleV3}
	 * when the advertisement packet can be decrypted.  That is, if {@link #setDecryptionKey(byte[]) setDecryptionKey()} was called
	 * and the {@link Dmi_BroadcastContent#isEncrypted() Dmi_BroadcastContent.isEncrypted() == false}.
	 *
	 * @return an object decoded from the advertisement packet as such
	 */
	public Dmi_BroadcastContent.Dmi_BroadcastContent_UniversalModuleV3 getAsUniversalModuleV3BleScanData()
	{
		Dmi_BroadcastContent mbc = getDecryptedBroadcastContent();

		return (null == mbc ? null : mbc.decodeAsUMV3());
	}
}
