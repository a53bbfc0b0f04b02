/*
 * A bounded FIFO guarded by one ReentrantLock passes packets from producers to consumers.
 * storePacket enqueues a packet, or drops and counts it once 60000 are held, and getPacket blocks
 * on the notEmpty condition until a packet arrives. The same lock guards the taken and dropped
 * counters, and getPerformanceData reads and zeroes both in one step, so successive calls give
 * per-interval figures.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.buffer.BoundedFifoBuffer;

public class PacketBuffer {
    
    private static final int MAX_SIZE = 60000;

    private long dropped = 0;
    private long taken = 0;

    private Lock lock;
    private Condition notEmpty;
    
    private BoundedFifoBuffer queue = new BoundedFifoBuffer(MAX_SIZE);
    
    public PacketBuffer() {
        lock = new ReentrantLock();
        notEmpty = lock.newCondition();
    }
    
    public long[] getPerformanceData() {
        lock.lock();
        try {
            long[] data = new long[2];
            // Index 0 holds packets taken and index 1 packets dropped since the last read or
            // reset.
            data[0] = taken;
            data[1] = dropped;
            dropped = 0;
            taken = 0;
            return data;
        } finally {
            lock.unlock();
        }
    }
    
    public long getDropped() {
    	return dropped;
    }

    public long getTaken() {
    	return taken;
    }

    public long size() {
        lock.lock();
        try {
        	return queue.size();
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Locked like the counting in storePacket and getPacket.
     */
    public void resetCounters() {
        lock.lock();
        try {
            dropped = 0;
            taken = 0;
        } finally {
            lock.unlock();
        }
    }
    
    public void storePacket(Object packet) {
        lock.lock();
        try {
            // When the queue is full the packet is discarded and only counted, so producers do not
            // wait for space.
            if (queue.size() < MAX_SIZE) {
                queue.add(packet);
                // Each added packet wakes at most one waiting consumer.
                notEmpty.signal();
            } else {
                dropped++;
            }
        } finally {
            lock.unlock();
        }
    }
    
    public Object getPacket() throws InterruptedException {
        lock.lock();
        try {
            // A loop, not an if, re-checks the size after each wakeup.
            while (queue.size() == 0) {
                notEmpty.await();
            }
            taken++;
            return queue.remove();
        }
        finally {
            lock.unlock();
        }
    }
    
}
