/*
 * Decodes a 24-byte DMI payload: byte 0 is the version, bytes 1 to 6 are the serial number, and
 * bytes 8 to 23 form one 16-byte block. That block is either AES-CBC ciphertext or plaintext whose
 * first two bytes are a checksum of the rest. isEncrypted simply means the checksum fails, and
 * every decodeAs* view returns null until decryptWithKey has turned the block into text that
 * passes it. The views are inner subclasses that re-read the shared payload array. The payload
 * crosses a Parcel as raw bytes.
 */
package com.prirevel.danalocktoolbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import junit.framework.Assert;

public class Dmi_BroadcastContent implements Parcelable
{
	private byte[] manufactureSpecificDataBytes;
	/**
	 * Always the slice at payload offsets 8 to 23: bytes 0-1 are the checksum, 2-3 the update
	 * counter, 4-5 the device flags, 6 the power level, 7 the diagnostics checksum, and 10-15
	 * product-specific data.
	 */
	private byte[] broadcast_content;

	public byte[] decrypted;

	Dmi_BroadcastContent(byte[] broadcast)
	{
		this.manufactureSpecificDataBytes = broadcast;
		// Throws ArrayIndexOutOfBoundsException for arrays shorter than 8 bytes and zero-pads
		// arrays shorter than 24; Dmi_BroadcastReceiver passes only exactly 24 bytes.
		broadcast_content = Arrays.copyOfRange(this.manufactureSpecificDataBytes, 8, 24);
	}

	public Dmi_BroadcastContent decryptWithKey(byte[] decryptionKey)
		throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException
	{
		// Check to make sure advertisement packet is encrypted
		Assert.assertTrue( this.isEncrypted() );
		Log.d("Broadcast", "serialID: " + getSerialNumber().colonSeparatedString() +
				", key: " + decryptionKey);

		// Create zeroed initialization vector
		byte[] IV = new byte[16];

		// Instantiate AES cipher in CBC mode without padding
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// A null or empty key makes SecretKeySpec throw IllegalArgumentException; a length other
		// than 16, 24 or 32 bytes makes init throw InvalidKeyException.
		SecretKeySpec sKeySpec = new SecretKeySpec(decryptionKey, "AES");
		IvParameterSpec iVParams = new IvParameterSpec(IV);
		cipher.init(Cipher.DECRYPT_MODE, sKeySpec, iVParams);
		// NoPadding works because the block is exactly one 16-byte AES block; with an all-zero IV,
		// CBC decryption of a single block equals the raw block decryption.
		broadcast_content = cipher.doFinal(broadcast_content);
		// Writing the plaintext back into the payload array is what lets the decodeAs* views,
		// which re-slice that array, see decrypted fields.
		System.arraycopy(broadcast_content, 0, manufactureSpecificDataBytes, 8, 16);

		this.decrypted = broadcast_content;

		return this;
	}

	/**
	 * Content offset of the little-endian checksum; for example, content bytes 0x34 and 0x12 give
	 * 0x1234.
	 */
	private static final int Crc_Checksum_Of_Content = 0;

	public boolean isEncrypted()
	{
		// A wrong key yields a block whose checksum almost always still fails, so the content
		// keeps reading as encrypted and the views stay null.
		return !this.crcCheckSumValid();
	}

	private Dmi_SerialNumber serialNumber;
	public Dmi_SerialNumber getSerialNumber()
	{
		// Cached after first use; the serial bytes sit outside the encrypted block, so the value
		// is the same before and after decryption.
		if (null == this.serialNumber)
		{
			byte[] serialNumberByteArray = Arrays.copyOfRange(manufactureSpecificDataBytes, 1, 7);
			this.serialNumber = new Dmi_SerialNumber(serialNumberByteArray);
		}
		return this.serialNumber;
	}

	private boolean crcCheckSumValid()
	{
		int inputChecksum = ((broadcast_content[Dmi_BroadcastContent.Crc_Checksum_Of_Content + 1] & 0xFF) << 8) |
				(broadcast_content[Dmi_BroadcastContent.Crc_Checksum_Of_Content] & 0xFF);
		int crc = 0xFFFF;
	    // Runs over content bytes 2 to 15 (the 14 bytes after the checksum), starting from 0xFFFF.
	    // Each step swaps the two register bytes, folds in the data byte and mixes it with shifts,
	    // masking to 16 bits because Java ints are wider.
	    for( int  j = 2; j < broadcast_content.length; crc &= 0xFFFF )
		{
			crc = crc >>> 8 | crc << 8;
			crc &= 0xFFFF;
			crc ^= (broadcast_content[j] & 0xFF);             // byte onto lower byte of crc
			crc ^= ((crc & 0xFF) >> 4);  // lower byte of crc into lower byte of crc
			crc ^= ((crc << 12) & 0xFFFF);
			crc ^= (((crc & 0xFF) << 5) & 0xFFFF);
			j++;
		}

		return ((crc & 0xFFFF) == inputChecksum);
	}

	public Dmi_BroadcastContent_Generic decodeAsGeneric()
	{
		return isEncrypted() ? null : new Dmi_BroadcastContent_Generic(this);
	}

	public Dmi_BroadcastContent_LockV3 decodeAsLockV3()
	{
		return isEncrypted() ? null : new Dmi_BroadcastContent_LockV3(this);
	}

	public Dmi_BroadcastContent_UniversalModuleV3 decodeAsUMV3()
	{
		return isEncrypted() ? null : new Dmi_BroadcastContent_UniversalModuleV3(this);
	}

	public Dmi_BroadcastContent_Bridge decodeAsBridge()
	{
		return isEncrypted() ? null : new Dmi_BroadcastContent_Bridge(this);
	}

	/**
	 * Views share the payload array through super(...), so they see plaintext only because
	 * decryptWithKey wrote it there.
	 */
	public class Dmi_BroadcastContent_Generic extends Dmi_BroadcastContent
	{
		private static final int Update_Counter = 2;
		private static final int Device_Flags = Update_Counter + 2;
		private static final int Power_Source_Level = Device_Flags + 2;
		private static final int Diagnostics_Checksum = Power_Source_Level + 1;

		private int deviceFlags;
		private byte[] productSpecific;

		Dmi_BroadcastContent_Generic(Dmi_BroadcastContent broadcast)
		{
			super(broadcast.manufactureSpecificDataBytes);
			// decodeAs* builds views only when the checksum passes; constructing one directly from
			// encrypted content fails this junit assertion.
			Assert.assertTrue( broadcast.crcCheckSumValid() );

			// Little-endian at content bytes 4 and 5: 0x05, 0x00 give 0x0005, so utcIsReliable and
			// batteryPowered are true and the other flags false.
			this.deviceFlags = ((broadcast_content[Dmi_BroadcastContent_Generic.Device_Flags + 1] & 0xFF) << 8) | (broadcast_content[Dmi_BroadcastContent_Generic.Device_Flags] & 0xFF);
			this.productSpecific = Arrays.copyOfRange(broadcast.manufactureSpecificDataBytes, 18, 24);
		}

		public int updateCounter()
		{
			return ((broadcast_content[Dmi_BroadcastContent_Generic.Update_Counter + 1] & 0xFF) << 8) | (broadcast_content[Dmi_BroadcastContent_Generic.Update_Counter] & 0xFF);
		}

		public boolean utcIsReliable()
		{
			return (0 < (deviceFlags & 0x0001));
		}

		public boolean localtimeIsReliable()
		{
			return (0 < (deviceFlags & 0x0002));
		}

		public boolean batteryPowered()
		{
			return (0 < (deviceFlags & 0x0004));
		}

		public boolean extensionBoardPresent()
		{
			return (0 < (deviceFlags & 0x0008));
		}

		public boolean extensionBoardOnline()
		{
			return (0 < (deviceFlags & 0x0010));
		}

		public boolean bridgeInProximity()
		{
			return (0 < (deviceFlags & 0x0020));
		}

		public boolean bridgePaired()
		{
			return (0 < (deviceFlags & 0x0040));
		}

		public boolean logItemsAvailable()
		{
			return (0 < (deviceFlags & 0x0080));
		}

		public int powerSourceLevel()
		{
			// The mask makes the level 0 to 255 rather than a signed byte.
			return broadcast_content[Dmi_BroadcastContent_Generic.Power_Source_Level] & 0xFF;
		}

		public int diagnosticsChecksum()
		{
			return broadcast_content[Dmi_BroadcastContent_Generic.Diagnostics_Checksum] & 0xFF;
		}
	}

	public class Dmi_BroadcastContent_LockV3 extends Dmi_BroadcastContent_Generic
	{
		private final int Lock_Mechanism_Flags = 0;
		public int lockMechanismFlags;

		Dmi_BroadcastContent_LockV3(Dmi_BroadcastContent broadcast)
		{
			super(broadcast);
			// Same little-endian pair as the generic flags, read from the first two
			// product-specific bytes (content bytes 10 and 11).
			lockMechanismFlags = ((super.productSpecific[Lock_Mechanism_Flags +1] & 0xFF) << 8) | (super.productSpecific[Lock_Mechanism_Flags] & 0xFF);
		}

		public boolean lockIsLocked()
		{
			return (0 < (lockMechanismFlags & 0x0001));
		}

		public boolean lockIsAutoCalibrated()
		{
			return (0 < (lockMechanismFlags & 0x0002));
		}

		public boolean lockIsPointCalibrated()
		{
			return (0 < (lockMechanismFlags & 0x0004));
		}

		public boolean lockIsBlocked()
		{
			return (0 < (lockMechanismFlags & 0x0008));
		}

		public boolean lockIsBrakeAndGoBackEnabled()
		{
			return (0 < (lockMechanismFlags & 0x0010));
		}

		public boolean lockIsAutolockEnabled()
		{
			return (0 < (lockMechanismFlags & 0x0020));
		}

		public boolean lockIsBlockedToBlockedEnabled()
		{
			return (0 < (lockMechanismFlags & 0x0040));
		}

		public boolean lockIsTwistAssistEnabled()
		{
			return (0 < (lockMechanismFlags & 0x0080));
		}
	}

	public class Dmi_BroadcastContent_UniversalModuleV3 extends Dmi_BroadcastContent_Generic
	{
		private final int Lock_Mechanism_Flags = 0;
		public int lockMechanismFlags;
		/**
		 * The output and input states follow the lock flags at product-specific bytes 2 and 3.
		 */
		private final int OUTPUT_STATE_Flags = Lock_Mechanism_Flags + 2;
		public byte outputStateFlags;
		private final int INPUT_STATE_Flags = OUTPUT_STATE_Flags + 1;
		public byte inputStateFlags;

		Dmi_BroadcastContent_UniversalModuleV3(Dmi_BroadcastContent broadcast)
		{
			super(broadcast);
			lockMechanismFlags = ((super.productSpecific[Lock_Mechanism_Flags + 1] & 0xFF) << 8) | (super.productSpecific[Lock_Mechanism_Flags] & 0xFF);
			outputStateFlags = (byte) (super.productSpecific[OUTPUT_STATE_Flags] & 0xFF);
			inputStateFlags = (byte) (super.productSpecific[INPUT_STATE_Flags] & 0xFF);
		}

		public boolean lockIsLocked()
		{
			return (0 < (lockMechanismFlags & 0x0001));
		}

		public boolean lockIsAutolockEnabled()
		{
			return (0 < (lockMechanismFlags & 0x0020));
		}

		public boolean timedRelayModeEnabled()
		{
			return (0 < (lockMechanismFlags & 0x0100));
		}

		public boolean outputStateP1()
		{
			return (0 < (outputStateFlags & 0x01));
		}

		public boolean outputStateP2()
		{
			return (0 < (outputStateFlags & 0x02));
		}

		public boolean outputStateP3()
		{
			return (0 < (outputStateFlags & 0x04));
		}

		public boolean inputStateP1()
		{
			return (0 < (inputStateFlags & 0x01));
		}

		public boolean inputStateP2()
		{
			return (0 < (inputStateFlags & 0x02));
		}

		public boolean inputStateP3()
		{
			return (0 < (inputStateFlags & 0x04));
		}

		public boolean inputStateP4()
		{
			return (0 < (inputStateFlags & 0x08));
		}

		public boolean inputStateP5()
		{
			return (0 < (inputStateFlags & 0x10));
		}

	}

	public class Dmi_BroadcastContent_Bridge extends Dmi_BroadcastContent_Generic
	{
		Dmi_BroadcastContent_Bridge(Dmi_BroadcastContent broadcast)
		{
			super(broadcast);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads in the order writeToParcel wrote: first the length, which sizes the array that
	 * readByteArray fills, then the bytes.
	 */
	public Dmi_BroadcastContent(Parcel parcel)
	{
		int len = parcel.readInt();
		this.manufactureSpecificDataBytes = new byte[len];
		parcel.readByteArray(this.manufactureSpecificDataBytes);
		this.broadcast_content = Arrays.copyOfRange(this.manufactureSpecificDataBytes, 8, 24);
	}

	public static final Parcelable.Creator<Dmi_BroadcastContent> CREATOR = new Parcelable.Creator<Dmi_BroadcastContent>()
	{
		public Dmi_BroadcastContent createFromParcel(Parcel parcel)
		{
			return new Dmi_BroadcastContent(parcel);
		}

		public Dmi_BroadcastContent[] newArray(int size)
		{
			return new Dmi_BroadcastContent[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// Only the payload crosses, so the decrypted field stays null on the other side and the
		// serial is recomputed. Decryption already overwrote the payload, so the plaintext
		// survives the trip.
		parcel.writeInt(this.manufactureSpecificDataBytes.length);
		parcel.writeByteArray(this.manufactureSpecificDataBytes);
	}
}
