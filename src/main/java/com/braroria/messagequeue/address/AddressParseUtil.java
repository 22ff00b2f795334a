/*
 * Packs and unpacks fixed bit ranges of a big-endian 8-byte address array, where bit 0 is the most
 * significant bit of bytes[0] and bit 63 the least significant bit of bytes[7]. Setters write into
 * a caller-owned array of at least eight bytes, and parsers read the same range back as an
 * unsigned int, so a field written by a setter is recovered by the matching parser.
 */
package com.braroria.messagequeue.address;

/**
 * A class providing utility methods for parsing long fields into smaller bit value fields.
 */
public class AddressParseUtil {

	public static final long ALL_64_BITS = 0xffffffffffffffffl;
	public static final int MAX_12_BIT = 0xfff;
	public static final int MAX_16_BIT = 0xffff;
	public static final int MAX_20_BIT = 0xfffff;
	public static final int MAX_24_BIT = 0xffffff;
	public static final int MAX_8_BIT = 0xff;
	
	public static byte getLeftmost(long val) {
		return (byte) ((val >> 56) & 0xff);
	}
	
	public static void set64(byte[] bytes, long val) {
		bytes[0] = (byte) ((val >> 56) & 0xff);
		bytes[1] = (byte) ((val >> 48) & 0xff);
		bytes[2] = (byte) ((val >> 40) & 0xff);
		bytes[3] = (byte) ((val >> 32) & 0xff);
		bytes[4] = (byte) ((val >> 24) & 0xff);
		bytes[5] = (byte) ((val >> 16) & 0xff);
		bytes[6] = (byte) ((val >> 8) & 0xff);
		bytes[7] = (byte) (val & 0xff);
	}
	
	public static long parse64(byte[] bytes) {
		long v = (long)(bytes[0] & 0xFF) << 56;
		v |= (long)(bytes[1] & 0xFF) << 48;
		v |= (long)(bytes[2] & 0xFF) << 40;
		v |= (long)(bytes[3] & 0xFF) << 32;
		v |= (long)(bytes[4] & 0xFF) << 24;
		v |= (long)(bytes[5] & 0xFF) << 16;
		v |= (long)(bytes[6] & 0xFF) << 8;
		v |= (long)(bytes[7] & 0xFF);
		return v;
	}
	
	/**
	 * Bytes 1 to 3 read as a 24-bit unsigned value; e.g. 0x01, 0x02, 0x03 gives 0x010203.
	 */
	public static int parse8To31(byte[] bytes) {
		return ((bytes[7 - 6] & 0xFF) << 16) | 
				((bytes[7 - 5] & 0xFF) << 8) | 
				(bytes[7 - 4] & 0xFF);
	}
	
	public static void set8To31(byte[] bytes, int value) {
		bytes[7 - 6] = (byte) ((value >> 16) & 0xff);
		bytes[7 - 5] = (byte) ((value >> 8) & 0xff);
		bytes[7 - 4] = (byte) (value & 0xff);
	}

	/**
	 * Builds 20 bits from byte 4, byte 5 and the high nibble of byte 6; e.g. 0xAB, 0xCD, 0xE5
	 * gives 0xABCDE and leaves the low nibble 5 for parse52to63.
	 */
	public static int parse32To51(byte[] bytes) {
		return ((bytes[7 - 3] & 0xFF) << 12) | 
				((bytes[7 - 2] & 0xFF) << 4) | 
				((bytes[7 - 1] & 0xF0) >> 4);
	}
	
	public static void set32To51(byte[] bytes, int value) {
		bytes[7 - 3] = (byte) ((value >> 12) & 0xff);
		bytes[7 - 2] = (byte) ((value >> 4) & 0xff);
		// ORs into byte 6 rather than assigning it, so the low nibble written by set52To63
		// survives in either call order; this expects the high nibble to be zero beforehand.
		bytes[7 - 1] = (byte) (bytes[7-1] | ((value << 4) & 0xf0));
	}
	
	public static int parse52to63(byte[] bytes) {
		return ((bytes[7 - 1] & 0x0F) << 8) | (bytes[7 - 0] & 0xFF);
	}
	
	public static void set52To63(byte[] bytes, int value) {
		bytes[7 - 1] = (byte) (bytes[7-1] | ((value >> 8) & 0x0f));
		bytes[7 - 0] = (byte) (value & 0xff);
	}
	
	public static int parse32To47(byte[] bytes) {
		return ((bytes[7 - 3] & 0xFF) << 8) | 
				(bytes[7 - 2] & 0xFF);
	}
	
	public static void set32To47(byte[] bytes, int value) {
		bytes[7 - 3] = (byte) ((value >> 8) & 0xff);
		bytes[7 - 2] = (byte) (value & 0xff);
	}
	
	public static int parse48To63(byte[] bytes) {
		return ((bytes[7 - 1] & 0xFF) << 8) | 
				(bytes[7 - 0] & 0xFF);
	}
	
	public static void set48To63(byte[] bytes, int value) {
		bytes[7 - 1] = (byte) ((value >> 8) & 0xff);
		bytes[7 - 0] = (byte) (value & 0xff);
	}
	
	/**
	 * Reads all four low bytes, so a leading byte of 0x80 or more yields a negative int.
	 */
	public static int parse32To63(byte[] bytes) {
		return ((bytes[7 - 3] & 0xFF) << 24) | 
				((bytes[7 - 2] & 0xFF) << 16) | 
				((bytes[7 - 1] & 0xFF) << 8) | 
				(bytes[7 - 0] & 0xFF);
	}
	
	public static void set32To63(byte[] bytes, int value) {
		bytes[7 - 3] = (byte) ((value >> 24) & 0xff);
		bytes[7 - 2] = (byte) ((value >> 16) & 0xff);
		bytes[7 - 1] = (byte) ((value >> 8) & 0xff);
		bytes[7 - 0] = (byte) (value & 0xff);
	}
	
	/**
	 * The shift is arithmetic, so the sign bit fills the top; e.g. n=56 returns the top byte, but
	 * -1 when that byte is 0xFF.
	 */
	public static long getFirstN(long value, int n) {
		return ALL_64_BITS & (value >> n);
	}
	
	/**
	 * Clears the low n bits; e.g. 0x1234 with n=8 gives 0x1200. Java uses only n mod 64, so n=64
	 * returns the value unchanged.
	 */
	public static long mask(long value, int n) {
		return (value >> n) << n;
	}
	
	
}
