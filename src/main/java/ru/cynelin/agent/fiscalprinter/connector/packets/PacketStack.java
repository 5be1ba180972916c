/*
 * Keeps requests still waiting for a reply and replies read but not yet taken. Every method
 * synchronizes on the instance, so different threads may add, poll and check at the same time.
 * notInSent lets the reading side tell apart replies that no queued request asked for.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Requests waiting for a reply and replies read but not yet taken, both in arrival order.
 */
public class PacketStack {
    private final Deque<SentPacket> sent = new ArrayDeque<>();
    private final Deque<ReadPacket> read = new ArrayDeque<>();

    public synchronized void addSent(SentPacket packet) {
        sent.addLast(packet);
    }

    public synchronized void addRead(ReadPacket packet) {
        read.addLast(packet);
    }

    /**
     * The oldest unread reply, or null.
     */
    public synchronized ReadPacket pollRead() {
        return read.pollFirst();
    }

    public synchronized void clear() {
        sent.clear();
        read.clear();
    }

    /**
     * True when no queued request matches the reply (by packet id and command code).
     */
    public synchronized boolean notInSent(ReadPacket packet) {
        return sent.stream().noneMatch(packet::isApplicableFor);
    }
}
