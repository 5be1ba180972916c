/*
 * Hands out packet ids in a ring of 209 values, so the 210th call returns 0x20 again.
 */
package ru.cynelin.agent.fiscalprinter.connector;

/**
 * Packet ids cycle through the printable bytes 0x20..0xF0. Not thread-safe; the connector calls it
 * under its lock.
 */
class PacketIdGenerator {

	private static final int FIRST_ID = 0x20;
	private static final int LAST_ID = 0xF0;

	private int next = FIRST_ID;

	int getNext() {
		int id = next;
		next = id >= LAST_ID ? FIRST_ID : id + 1;
		return id;
	}
}
