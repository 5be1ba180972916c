/*
 * Formats integers as hex for log messages; a negative value prints as eight hex digits.
 */
package ru.cynelin.agent.fiscalprinter.connector;

/**
 * Formatting helpers for debug logs.
 */
final class PacketHelper {

	private PacketHelper() {
	}

	/**
	 * Two or more uppercase hex digits, e.g. 0x1C gives "1C".
	 */
	static String formatToHex(int value) {
		return String.format("%02X", value);
	}
}
