package rs.zendenix.icmynet.multilog.syslog;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.buffer.UnboundedFifoBuffer;

import rs.zendenix.icmynet.model.multilog.SyslogMessage;

/**
 * Storage for syslog messages.
 *
 */
public class SyslogMessageQueue {

    private Lock lock;

    private Condition notEmpty;

    private UnboundedFifoBuffer queue;

    /**
     * The add limit; the buffer itself grows as needed, so the limit can be changed at any time.
     */
    private int capacity = 60000;


    /**
     * Constructor.
     *
     */
    public SyslogMessageQueue() {
        queue = new UnboundedFifoBuffer(capacity);
        // A fair lock, so waiting producers and the consumer acquire it in arrival order.
        lock = new ReentrantLock(true);
        notEmpty = lock.newCondition();
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public long size() {
        try {
            lock.lock();
            return queue.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Entry point for storing syslog messages.
     *
     * @param message syslog
     */
    public void storeMessage(SyslogMessage message) {
        // Null messages are ignored, so getMessage never returns a queued null.
        if (Objects.nonNull(message)) {
            this.store(message);
        }
    }

    /**
     * Implements synchronized storing of syslog message to queue.
     *
     * @param message syslog
     */
    private void store(SyslogMessage message) {
        try {
            lock.lock();
            addToQueue(message);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Check for queue capacity and store message.
     * If capacity is reached no messages are stored.
     *
     * @param message incoming message
     */
    private void addToQueue(SyslogMessage message) {
        // When full, new messages are dropped silently rather than blocking the receiver.
        if (queue.size() < capacity) {
            queue.add(message);
            // One signal per add is enough, since each message wakes at most one waiting consumer.
            notEmpty.signal();
        }
    }

    /**
     * Synchronized retrieval of syslog message from queue.
     *
     * @return syslog message
     * @throws InterruptedException if interrupted while waiting for a message
     */
    public SyslogMessage getMessage() throws InterruptedException {
        try {
            lock.lock();
            // A loop, not an if, because await can return spuriously or after another consumer
            // took the message.
            while (queue.isEmpty()) {
                notEmpty.await();
            }
            return (SyslogMessage) queue.remove();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Method for obtaining number of messages in buffer.
     *
     * @return number of messages
     */
    public long getNumberOfElements() {
        try {
            lock.lock();
            return queue.size();
        } finally {
            lock.unlock();
        }
    }
}
