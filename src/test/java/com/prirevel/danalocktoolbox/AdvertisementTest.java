/*
 * Checks how lock advertisements are parsed, using scan records made by hand.
 * DLBleScanData.parseData recognises these records and exposes the lock state, which it decrypts
 * only once a matching key is set. Dmi_BroadcastReceiver and Dmi_BroadcastContent are tested
 * directly on the manufacturer data cut out of the same records. The constant arrays hold expected
 * values, indexed alongside FLAG_RECORDS.
 */
package com.prirevel.danalocktoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scan records made by hand (the layout is in the README): flags AD, then [27, 0xFF, 0xC8, 0x01] and 24 bytes of
 * manufacturer data for serial number 01:23:45:67:89:ab. The checksum is CRC-16/CCITT-FALSE, the encrypted
 * content AES-128-CBC with a zero IV under KEY.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest
{
	static final String SERIAL = "01:23:45:67:89:ab";
	static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
	// counter 0x0102, device flags 0x0005, power 87, lock flags 0x0023 (locked, auto calibrated, autolock)
	static final byte[] PLAIN_CONTENT = hex("e65402010500573c0000230000000000");
	static final byte[] PLAIN = hex("0201061bffc801020123456789ab00e65402010500573c0000230000000000");
	static final byte[] ENCRYPTED = hex("0201061bffc801020123456789ab00142c546446bcbb0468cb8740c4c66dc9");
	static final byte[] APPLE = hex("0201061aff4c000215f7826da64fa24e988024bc5b71e0893e00010002c5");
	static final byte[] PAYLOAD_V3 = hex("0201061bffc801030123456789ab00e65402010500573c0000230000000000");

	// Each flag bit n is set in the records whose index bits spell n + 1, so every bit reads apart from the others.
	static final byte[][] FLAG_RECORDS = {
			hex("0201061bffc801020123456789ab004fe40003550000010000550105150000"),
			hex("0201061bffc801020123456789ab0016b0010366000a020000660006060000"),
			hex("0201061bffc801020123456789ab00eeb90203780014030000780000180000"),
			hex("0201061bffc801020123456789ab00310e030380001e040000800100000000") };
	/**
	 * Expected values per record, at the same index as FLAG_RECORDS: DEVICE_FLAGS for the eight
	 * generic flags and LOCK_FLAGS for the lock flags, whose bit 8 only the universal module
	 * reads. OUTPUT_FLAGS and INPUT_FLAGS hold the module's output and input states.
	 */
	static final int[] DEVICE_FLAGS = { 0x55, 0x66, 0x78, 0x80 };
	static final int[] LOCK_FLAGS = { 0x155, 0x066, 0x078, 0x180 };
	static final int[] OUTPUT_FLAGS = { 0x05, 0x06, 0x00, 0x00 };
	static final int[] INPUT_FLAGS = { 0x15, 0x06, 0x18, 0x00 };

	static byte[] hex(String hex)
	{
		return HexFormat.of().parseHex(hex);
	}

	static BluetoothDevice device(String address, String name)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The name is set on the Robolectric shadow; null is allowed, and parseData then falls
		// back to the serial number.
		shadowOf(device).setName(name);
		return device;
	}

	/** Manufacturer-specific data as ScanRecord hands it over: what follows the company identifier. */
	static byte[] manufacturerData(byte[] scanRecord)
	{
		// Offset 7 fits only the layout in the class comment, with the flags AD and the four
		// header bytes first; for these 31-byte records it leaves the 24 bytes of manufacturer
		// data.
		return Arrays.copyOfRange(scanRecord, 7, scanRecord.length);
	}

	/** Packs flags into an int, the first one as bit 0. */
	static int bits(boolean... flags)
	{
		// Example: bits(true, false, true) sets bits 0 and 2, giving 5; callers pass at most eight
		// flags, well inside an int.
		int bits = 0;
		for (int i = 0; i < flags.length; i++)
			bits |= (flags[i] ? 1 : 0) << i;
		return bits;
	}

	static void assertPlainState(DLBleScanData data)
	{
		// These values follow PLAIN_CONTENT's comment: power 87 is the battery level, the locked
		// bit gives lock state 1, autolock is set and brake-and-go-back is clear.
		assertTrue(data.isTimeReliable());
		assertEquals(SERIAL, data.getDeviceId());
		assertEquals(87, data.getBatteryLevel());
		assertEquals(1, data.getLockState());
		assertTrue(data.isAutoLockEnabled());
		assertFalse(data.isBrakeAndGoBack());
		assertTrue(data.getValidCalibration());
	}

	@Test
	public void parseDataRecognisesPolyControlRecordsOnly()
	{
		BluetoothDevice named = device("00:11:22:33:44:01", "Front door");
		DLBleScanData data = DLBleScanData.parseData(PLAIN, named);

		assertTrue(data instanceof DMIBleScanData);
		assertEquals("Front door", data.getLocalName());
		// A device without a name makes the local name fall back to the serial number.
		assertEquals(SERIAL, DLBleScanData.parseData(PLAIN, device("00:11:22:33:44:02", null)).getLocalName());
		assertNull(DLBleScanData.parseData(APPLE, named));
		// parseData gives null for version 3, although isDmiDevice accepts it in
		// manufacturerDataAloneIsRecognisedAndDecrypted.
		assertNull(DLBleScanData.parseData(PAYLOAD_V3, named));
		assertNull(DLBleScanData.parseData(PLAIN, null));
	}

	@Test
	public void plainAdvertisementGivesState()
	{
		assertPlainState(DLBleScanData.parseData(PLAIN, device("00:11:22:33:44:03", "Lock")));
	}

	@Test
	public void encryptedAdvertisementGivesStateWithTheRightKeyOnly()
	{
		DLBleScanData data = DLBleScanData.parseData(ENCRYPTED, device("00:11:22:33:44:04", "Lock"));
		data.setDecryptionKey(KEY);
		assertPlainState(data);

		byte[] wrongKey = KEY.clone();
		// Flipping one bit keeps the key 16 bytes long, so what fails is the decryption and not
		// the key length.
		wrongKey[0] ^= 1;
		for (byte[] key : new byte[][] { wrongKey, null })
		{
			DLBleScanData locked = DLBleScanData.parseData(ENCRYPTED, device("00:11:22:33:44:05", "Lock"));
			locked.setDecryptionKey(key);
			// Without a working key the state reads as -1 and false, but the device id still
			// reads, because it does not need decryption.
			assertEquals(-1, locked.getLockState());
			assertEquals(-1, locked.getBatteryLevel());
			assertFalse(locked.isAutoLockEnabled());
			assertFalse(locked.isBrakeAndGoBack());
			assertFalse(locked.getValidCalibration());
			assertFalse(locked.isTimeReliable());
			assertEquals(SERIAL, locked.getDeviceId());
		}
	}

	@Test
	public void decodedViewsReadEachFlagFromItsOwnBit()
	{
		for (int r = 0; r < FLAG_RECORDS.length; r++)
		{
			DMIBleScanData data = (DMIBleScanData) DLBleScanData.parseData(FLAG_RECORDS[r], device("00:11:22:33:44:06", "Lock"));
			int lock = LOCK_FLAGS[r];

			Dmi_BroadcastContent.Dmi_BroadcastContent_LockV3 v3 = data.getAsLockV3BleScanData();
			assertEquals(lock & 0xFF, bits(v3.lockIsLocked(), v3.lockIsAutoCalibrated(), v3.lockIsPointCalibrated(),
					v3.lockIsBlocked(), v3.lockIsBrakeAndGoBackEnabled(), v3.lockIsAutolockEnabled(),
					v3.lockIsBlockedToBlockedEnabled(), v3.lockIsTwistAssistEnabled()));
			// Calibration counts as valid when the auto-calibrated bit 1 or the point-calibrated
			// bit 2 is set. For example, 0x155 & 6 is 4, which gives true, while 0x078 & 6 is 0,
			// which gives false.
			assertEquals(0 != (lock & 0x06), data.getValidCalibration());

			Dmi_BroadcastContent.Dmi_BroadcastContent_UniversalModuleV3 um = data.getAsUniversalModuleV3BleScanData();
			// The universal module reads only bits 0, 5 and 8 of the same flags. For 0x155 those
			// bits are 1, 0 and 1, so the expected packed value is 5.
			assertEquals((lock & 1) | (lock >> 5 & 1) << 1 | (lock >> 8 & 1) << 2,
					bits(um.lockIsLocked(), um.lockIsAutolockEnabled(), um.timedRelayModeEnabled()));
			assertEquals(OUTPUT_FLAGS[r], bits(um.outputStateP1(), um.outputStateP2(), um.outputStateP3()));
			assertEquals(INPUT_FLAGS[r], bits(um.inputStateP1(), um.inputStateP2(), um.inputStateP3(), um.inputStateP4(), um.inputStateP5()));

			Dmi_BroadcastContent content = Dmi_BroadcastReceiver.createFromAdvertisement(manufacturerData(FLAG_RECORDS[r]));
			Dmi_BroadcastContent.Dmi_BroadcastContent_Generic generic = content.decodeAsGeneric();
			assertEquals(DEVICE_FLAGS[r], bits(generic.utcIsReliable(), generic.localtimeIsReliable(), generic.batteryPowered(),
					generic.extensionBoardPresent(), generic.extensionBoardOnline(), generic.bridgeInProximity(),
					generic.bridgePaired(), generic.logItemsAvailable()));
			// The counter, power and checksum differ in every record, so a field read at the wrong
			// offset fails for at least one record.
			assertEquals(0x0300 + r, generic.updateCounter());
			assertEquals(10 * r, generic.powerSourceLevel());
			assertEquals(r + 1, generic.diagnosticsChecksum());
			assertEquals(10 * r, content.decodeAsBridge().powerSourceLevel());
		}
	}

	@Test
	public void manufacturerDataAloneIsRecognisedAndDecrypted() throws Exception
	{
		byte[] bytes = manufacturerData(ENCRYPTED);
		assertTrue(Dmi_BroadcastReceiver.isDmiDevice(bytes));
		// 20 of the 24 bytes is too short to count as a device, and so are null and empty input,
		// which give false rather than throwing.
		assertFalse(Dmi_BroadcastReceiver.isDmiDevice(Arrays.copyOf(bytes, 20)));
		assertFalse(Dmi_BroadcastReceiver.isDmiDevice(null));
		assertFalse(Dmi_BroadcastReceiver.isDmiDevice(new byte[0]));
		byte[] otherVersion = bytes.clone();
		// Setting byte 0 to 1 makes createFromAdvertisement give null; set to 3, the data still
		// passes isDmiDevice, but only at full length.
		otherVersion[0] = 1;
		assertNull(Dmi_BroadcastReceiver.createFromAdvertisement(otherVersion));
		otherVersion[0] = 3;
		assertTrue(Dmi_BroadcastReceiver.isDmiDevice(otherVersion));
		assertFalse(Dmi_BroadcastReceiver.isDmiDevice(Arrays.copyOf(otherVersion, 20)));

		Dmi_BroadcastContent content = Dmi_BroadcastReceiver.createFromAdvertisement(bytes);
		assertTrue(content.isEncrypted());
		assertNull(content.decodeAsLockV3());
		// decryptWithKey decrypts in place and returns the same object, which is why the parcel
		// test can chain the call.
		assertSame(content, content.decryptWithKey(KEY));
		assertFalse(content.isEncrypted());
		assertArrayEquals(PLAIN_CONTENT, content.decrypted);
		assertEquals(new Dmi_SerialNumber(SERIAL), content.getSerialNumber());
	}

	@Test
	public void parcelledContentKeepsSerialNumberAndDecryptedState() throws Exception
	{
		Dmi_BroadcastContent content = Dmi_BroadcastReceiver.createFromAdvertisement(manufacturerData(ENCRYPTED)).decryptWithKey(KEY);
		Parcel parcel = Parcel.obtain();
		content.writeToParcel(parcel, 0);
		// The parcel must be rewound here: after writing, the position sits at the end, and
		// createFromParcel would read nothing valid from there.
		parcel.setDataPosition(0);

		Dmi_BroadcastContent copy = Dmi_BroadcastContent.CREATOR.createFromParcel(parcel);
		assertEquals(new Dmi_SerialNumber(SERIAL), copy.getSerialNumber());
		assertTrue(copy.decodeAsLockV3().lockIsLocked());
		assertEquals(87, copy.decodeAsGeneric().powerSourceLevel());
	}

	@Test
	public void repeatedScanIsEqualAndChangedScanIsNot()
	{
		DLBleScanData data = DLBleScanData.parseData(ENCRYPTED, device("00:11:22:33:44:07", "Lock"));
		data.setDecryptionKey(KEY);
		assertEquals(1, data.getLockState());

		// isEqualTo compares against raw scan-record bytes, so only the identical record matches,
		// and null gives false.
		assertTrue(data.isEqualTo(ENCRYPTED));
		assertFalse(data.isEqualTo(PLAIN));
		assertFalse(data.isEqualTo(APPLE));
		assertFalse(data.isEqualTo(null));
		// equals ignores the device address and whether a key was set: a fresh, undecrypted parse
		// of the same record still matches.
		assertTrue(data.equals(DLBleScanData.parseData(ENCRYPTED, device("00:11:22:33:44:08", "Lock"))));
		assertFalse(data.equals(DLBleScanData.parseData(PLAIN, device("00:11:22:33:44:08", "Lock"))));
	}
}
