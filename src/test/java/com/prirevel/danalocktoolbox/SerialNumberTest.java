/*
 * Checks that a Dmi_SerialNumber built from a colon-separated string, from six bytes or from a
 * long comes out the same, and that other byte counts are refused.
 */
package com.prirevel.danalocktoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SerialNumberTest
{
	@Test
	public void stringBytesAndNumberGiveTheSameSerialNumber()
	{
		byte[] bytes = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab };
		Dmi_SerialNumber fromString = new Dmi_SerialNumber("01:23:45:67:89:ab");

		assertEquals("01:23:45:67:89:ab", fromString.colonSeparatedString());
		assertArrayEquals(bytes, fromString.getBytes());
		assertEquals(fromString, new Dmi_SerialNumber(bytes));
		// The long is read low byte first, so 0x01 in its lowest byte becomes the first pair and
		// 0xab8967452301 prints as 01:23:45:67:89:ab.
		assertEquals("01:23:45:67:89:ab", new Dmi_SerialNumber(0xab8967452301L).colonSeparatedString());
		assertNotEquals(fromString, new Dmi_SerialNumber("01:23:45:67:89:ac"));
		// equals is false against a String, even one with the same text.
		assertFalse(fromString.equals("01:23:45:67:89:ab"));
	}

	@Test
	public void onlySixBytesMakeASerialNumber()
	{
		assertThrows(RuntimeException.class, () -> new Dmi_SerialNumber(new byte[5]));
		assertThrows(RuntimeException.class, () -> new Dmi_SerialNumber(new byte[7]));
	}
}
