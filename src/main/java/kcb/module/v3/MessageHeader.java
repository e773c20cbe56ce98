/*
 * Builds and parses the 24-byte ASCII header. makeHeader writes the type, the response code "00",
 * the serial number, the system name and the body length. readHeader keeps only the response code
 * and serial bytes for the getters. Serial numbers are eight digits: makeSN draws a random one,
 * and incrementSerialNumber adds one modulo 100000000.
 */
package kcb.module.v3;

import java.security.SecureRandom;

import kcb.module.v3.util.ArrayUtil;
import kcb.module.v3.util.PaddingUtil;

/**
 * The 24-byte header before every message body: type(2) response code(2) serial number(8)
 * system name(6, space-padded) body length(6, zero-padded).
 */
public class MessageHeader {

	private static final SecureRandom random = new SecureRandom();

	private byte[] responseCode;
	private byte[] SN;

	public String makeSN() {
		return PaddingUtil.padLeftWithZero(String.valueOf(random.nextInt(100000000)), 8);
	}

	public byte[] makeHeader(String type, String systemName, String serialNumber, int bodyLength) {
		// The name is padded with spaces and then cut to six characters, so "IDS" becomes "IDS   "
		// and "ABCDEFGH" becomes "ABCDEF".
		String name = (systemName + "      ").substring(0, 6);
		// The header is 24 bytes only when the type has 2 characters, the serial has 8 and
		// bodyLength is at most 999999. padLeftWithZero never truncates, so a longer value
		// lengthens the header.
		return (type + "00" + serialNumber + name + PaddingUtil.padLeftWithZero(String.valueOf(bodyLength), 6)).getBytes();
	}

	public void readHeader(byte[] header) {
		responseCode = ArrayUtil.copyOfRange(header, 2, 4);
		SN = ArrayUtil.copyOfRange(header, 4, 12);
	}

	public byte[] getResponseCode() {
		return responseCode;
	}

	public byte[] getSN() {
		return SN;
	}

	public byte[] incrementSerialNumber(byte[] serialNumber) {
		// "99999999" wraps to 0 and is returned as "00000000". Bytes that are not a decimal number
		// throw NumberFormatException.
		long next = (Long.parseLong(new String(serialNumber)) + 1) % 100000000L;
		return PaddingUtil.padLeftWithZero(String.valueOf(next), 8).getBytes();
	}
}
