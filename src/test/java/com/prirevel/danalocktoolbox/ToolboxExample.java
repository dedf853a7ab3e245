/*
 * Parses each hex scan record given in the scan property and decrypts it with the key property
 * when one is given. It then prints the lock state, looks up the device's firmware on the server
 * and downloads that firmware when the lookup finds it.
 */
package com.prirevel.danalocktoolbox;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.File;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, under Robolectric: scan records in, state and firmware out.
 * bash stubs/firmware-server.sh mvn -B -q test -Dtest=ToolboxExample -Dsurefire.failIfNoSpecifiedTests=false -Dscan=HEX[,HEX...] [-Dkey=HEX]
 */
@RunWith(RobolectricTestRunner.class)
public class ToolboxExample
{
	@Test
	public void run() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		String key = System.getProperty("key");

		for (String scan : System.getProperty("scan", "").split(","))
		{
			DLBleScanData data = DLBleScanData.parseData(HexFormat.of().parseHex(scan),
					BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
			// Records that are not lock advertisements give null; they are reported and not parsed
			// further.
			if (null == data)
			{
				System.out.println(scan + ": no lock advertisement");
				continue;
			}
			if (null != key)
				data.setDecryptionKey(HexFormat.of().parseHex(key));

			int battery = data.getBatteryLevel();
			// Time reliability is printed only when the battery reads, since -1 marks state that
			// could not be decrypted, as AdvertisementTest shows for a missing or wrong key.
			System.out.println("name " + data.getLocalName() + ", device id " + data.getDeviceId()
					+ ", battery " + battery + ", lock state " + data.getLockState()
					+ ", autolock " + data.isAutoLockEnabled() + ", brake and go back " + data.isBrakeAndGoBack()
					+ ", calibrated " + data.getValidCalibration()
					+ (-1 == battery ? "" : ", time reliable " + data.isTimeReliable()));

			// Reuses FirmwareTest.Result to wait for each completion on the main looper.
			FirmwareTest.Result lookup = new FirmwareTest.Result();
			ServerV4Async.lookupFwBySerialNumber(ctx, data.getDeviceId(), lookup);
			System.out.println("  firmware lookup: " + lookup.await().code + " " + lookup.content);
			if (200 == lookup.code)
			{
				FirmwareTest.Result download = new FirmwareTest.Result();
				// The download path comes from the url field of the lookup's JSON.
				ServerV4Async.downloadFirmware(ctx, new JSONObject((String) lookup.content).getString("url"), download);
				File file = (File) download.await().content;
				System.out.println("  firmware download: " + download.code + " " + file.getPath() + " (" + file.length() + " bytes)");
			}
		}
	}
}
