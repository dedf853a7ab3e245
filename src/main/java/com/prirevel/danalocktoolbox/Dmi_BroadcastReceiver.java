/*
 * Gates raw manufacturer payloads: createFromAdvertisement returns a Dmi_BroadcastContent only for
 * a non-null array of exactly 24 bytes whose first byte is the DMI or DFU payload version, and
 * null otherwise.
 */
package com.prirevel.danalocktoolbox;

public class Dmi_BroadcastReceiver
{
	public static final int POLY_CONTROL_MANUFACTURE_SPECIFIC_DATA = 0x01C8;
	private static byte DMI_PAYLOAD_VERSION = 2;
	private static byte DFU_PAYLOAD_VERSION = 3;

	public static Dmi_BroadcastContent createFromAdvertisement(byte[] manufactureSpecificDataBytes)
	{
		return !isDmiDevice(manufactureSpecificDataBytes) ? null : new Dmi_BroadcastContent(manufactureSpecificDataBytes);
	}

	public static boolean isDmiDevice(byte[] manufactureSpecificDataBytes)
	{
		return null != manufactureSpecificDataBytes &&
		       manufactureSpecificDataBytes.length == 24 &&
		       (manufactureSpecificDataBytes[0] == Dmi_BroadcastReceiver.DMI_PAYLOAD_VERSION ||
		        manufactureSpecificDataBytes[0] == Dmi_BroadcastReceiver.DFU_PAYLOAD_VERSION);
	}
}
