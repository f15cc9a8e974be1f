/*
 * Fixed-size circular byte buffer that hands bytes out first in, first out. push writes at head
 * and pop reads at tail, and both wrap modulo the length. Since head == tail can mean either empty
 * or full, the dataInQueue flag tells the two apart, so every count and bounds check relies on the
 * three fields changing together.
 */
package com.lorveria.utils;

public class LorveriaByteQueue {

    private static final String TAG = "LorveriaByteQueue";
    private static final int DEFAULT_QUEUE_SIZE = 1024 * 40;

    private int head;
    private int tail;
    private int queueLength;
    private byte[] queue;
    /**
     * True whenever at least one byte is held; push sets it, and pop clears it when tail catches
     * up with head.
     */
    private boolean dataInQueue;

    public class LorveriaQueueException extends Exception
    {
        public LorveriaQueueException(String message) {
            super(message);
        }
    }

    public LorveriaByteQueue() {
        this(DEFAULT_QUEUE_SIZE);
    }

    public LorveriaByteQueue(int queueLength) {
        this.queueLength = queueLength;
        queue = new byte[queueLength];
        head = 0;
        tail = 0;
        dataInQueue = false;
    }

    public void push (byte addedByte) throws LorveriaQueueException {
        if (head == tail && dataInQueue == true) {
            throw new LorveriaQueueException("Pushing into full LorveriaByteQueue");
        }
        else {
            queue[head++] = addedByte;
            head %= queueLength;
            dataInQueue = true;
        }
    }

    /**
     * Bytes go in one at a time. If the queue fills partway, the earlier bytes stay queued when
     * the exception is thrown.
     */
    public void push (byte[] addedData) throws LorveriaQueueException {
        for (byte b : addedData) {
            push(b);
        }
    }

    public byte pop() throws LorveriaQueueException {
        byte outData;
        if (head == tail && dataInQueue == false) {
            throw new LorveriaQueueException("Popping from empty LorveriaByteQueue");
        }
        else {
            outData = queue[tail++];
            tail %= queueLength;
            if (head == tail) {
                dataInQueue = false;
            }
        }
        return outData;
    }

    public byte[] pop (int size) throws LorveriaQueueException {
        byte[] outData;
        // The count is checked before any byte is removed, so a request that is too large leaves
        // the queue unchanged. A size of 0 returns null, not an empty array.
        if (getNumberOfEntries() < size) {
            throw new LorveriaQueueException("Popping more items than in the LorveriaByteQueue");
        } else if (size == 0) {
            outData = null;
        } else {
            outData = new byte[size];
            for (int i=0; i < size; i++) {
                outData[i] = pop();
            }
        }
        return outData;
    }

    /**
     * Only the indices and flag are reset; old bytes stay in the array but can no longer be
     * reached.
     */
    public void empty() {
        head = 0;
        tail = 0;
        dataInQueue = false;
    }

    public int getNumberOfEntries() {
        int numberOfEntries;
        // Example with a length of 8: tail 6 and head 2 give 8 - 6 + 2 = 4, and a full queue with
        // tail = head = 3 gives 8.
        if (tail < head) {
            numberOfEntries = (head - tail);
        } else if (dataInQueue) {
            // the data wraps around the end of the buffer, or the buffer is full
            numberOfEntries = (queueLength - tail + head);
        } else {
            numberOfEntries = 0;
        }
        return numberOfEntries;
    }


}
