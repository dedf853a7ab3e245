/*
 * Holds a six-byte serial number built from a long, a colon-separated hex string or a raw array,
 * and prints and compares it byte by byte.
 */
package com.prirevel.danalocktoolbox;

import java.util.Arrays;

public class Dmi_SerialNumber
{
	byte[] bytes = new byte[6];

	private Dmi_SerialNumber()
	{
	}
	public Dmi_SerialNumber(long address)
	{
		Arrays.fill(bytes, (byte) 0);

		// Low byte first, with bits above 48 dropped: 0x060504030201L becomes 01:02:03:04:05:06.
		bytes[0] = (byte) (address);
		bytes[1] = (byte) (address >> 8);
		bytes[2] = (byte) (address >> 16);
		bytes[3] = (byte) (address >> 24);
		bytes[4] = (byte) (address >> 32);
		bytes[5] = (byte) (address >> 40);
	}

	public Dmi_SerialNumber(String colonSeparatedAddress)
	{
		// Needs at least six parts, or the indexing throws ArrayIndexOutOfBoundsException; extra
		// parts are ignored, and a non-hex part throws NumberFormatException.
		String[] parts = colonSeparatedAddress.split(":");
		byte[] serialNumberByteArray = { Dmi_SerialNumber.parseHexByte(parts[0]),
		                                 Dmi_SerialNumber.parseHexByte(parts[1]),
		                                 Dmi_SerialNumber.parseHexByte(parts[2]),
		                                 Dmi_SerialNumber.parseHexByte(parts[3]),
		                                 Dmi_SerialNumber.parseHexByte(parts[4]),
		                                 Dmi_SerialNumber.parseHexByte(parts[5]) };
		if (6 != serialNumberByteArray.length)
			throw new RuntimeException("Wrong number of bytes in constructing serialNumber instance, size: " + serialNumberByteArray.length);
		this.bytes = serialNumberByteArray;
	}

	public Dmi_SerialNumber(byte[] address)
	{
		if (6 != address.length)
			throw new RuntimeException("Wrong number of bytes in constructing serialNumber instance, size: " + address.length);
		// Keeps the caller's array rather than a copy, so later writes to it, or to the array from
		// getBytes(), change equality and hashCode.
		this.bytes = address;
	}

	private static byte parseHexByte(String hex)
	{
		// The mask keeps only the low byte, so "1ff" yields 0xff.
		return (byte) (Integer.parseInt(hex, 16) & 0xff);
	}

	public String colonSeparatedString()
	{
		// Formatter prints a negative byte as its unsigned value, so each part is two lowercase
		// hex digits.
		return String.format("%02x:%02x:%02x:%02x:%02x:%02x"
		    , bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
	}

	public boolean equals(Object sn)
	{
		if (sn instanceof Dmi_SerialNumber)
		{
			Dmi_SerialNumber osn = (Dmi_SerialNumber)sn;

			return 	Arrays.equals(bytes, osn.bytes);
		}
		else
		{
			return false;
		}
	}

	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}

	public byte[] getBytes()
	{
		return bytes;
	}

}
