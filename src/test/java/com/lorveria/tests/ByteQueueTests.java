/*
 * Unit tests for LorveriaByteQueue, each on a fresh queue of the default size. They push and pop
 * in fixed sequences and check getNumberOfEntries after each step. They also check the first-in,
 * first-out order of popped bytes, and that pop(), or a pop(size) asking for more than is held,
 * throws LorveriaQueueException.
 */
package com.lorveria.tests;

import android.util.Log;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorveria.utils.LorveriaByteQueue;

@RunWith(RobolectricTestRunner.class)
public class ByteQueueTests extends TestCase {

    private static final String TAG = "ByteQueueTests";

    @Test
    public void testPush() throws Exception {
        Log.v(TAG, "testPush started");

        LorveriaByteQueue testQueue = new LorveriaByteQueue();

        testQueue.push((byte)1);
        assertEquals(1, testQueue.getNumberOfEntries());
        testQueue.push((byte)2);
        testQueue.push((byte)3);
        testQueue.push((byte)4);
        assertEquals(4, testQueue.getNumberOfEntries());

        Log.v(TAG, "testPush passed");
    }

    @Test
    public void testPop() throws Exception {
        Log.v(TAG, "testPop started");

        LorveriaByteQueue testQueue = new LorveriaByteQueue();
        byte b;

        // A brand-new queue has head == tail and no data, so pop must throw rather than return a
        // byte from the array.
        try {
            testQueue.pop();
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        testQueue.push((byte)1);
        testQueue.push((byte)2);
        testQueue.push((byte)3);
        testQueue.push((byte)4);
        assertEquals(4, testQueue.getNumberOfEntries());

        b = testQueue.pop();
        assertEquals(1, b);
        assertEquals(3, testQueue.getNumberOfEntries());
        b = testQueue.pop();
        assertEquals(2, b);
        assertEquals(2, testQueue.getNumberOfEntries());
        b = testQueue.pop();
        assertEquals(3, b);
        assertEquals(1, testQueue.getNumberOfEntries());
        b = testQueue.pop();
        assertEquals(4, b);
        assertEquals(0, testQueue.getNumberOfEntries());

        // After four pushes and four pops, head and tail meet again and the flag is cleared, so
        // the queue reads as empty once more.
        try {
            testQueue.pop();
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        Log.v(TAG, "testPop passed");
    }

    @Test
    public void testMultiplePush() throws Exception {
        Log.v(TAG, "testMultiplePush started");

        LorveriaByteQueue testQueue = new LorveriaByteQueue();
        testQueue.push((byte)1);
        assertEquals(1, testQueue.getNumberOfEntries());

        byte[] ba = {2, 3, 4, 5, 6};
        // An array push adds its full length, one entry per byte.
        testQueue.push(ba);
        assertEquals(ba.length+1, testQueue.getNumberOfEntries());

        testQueue.push((byte)1);
        assertEquals(ba.length+2, testQueue.getNumberOfEntries());

        testQueue.push((byte)1);
        assertEquals(ba.length+3, testQueue.getNumberOfEntries());

        byte[] bb = {12, 13, 14, 15, 16, 17, 18, 19, 20};
        testQueue.push(bb);
        // Sixteen bytes in all, far below the default capacity of 40960.
        assertEquals(ba.length+3+bb.length, testQueue.getNumberOfEntries());

        Log.v(TAG, "testMultiplePush passed");
    }

    @Test
    public void testMultiplePop() throws Exception {
        Log.v(TAG, "testMultiplePop started");

        LorveriaByteQueue testQueue = new LorveriaByteQueue();

        byte[] ba = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        byte[] p;
        int popSize;
        testQueue.push(ba);
        assertEquals(ba.length, testQueue.getNumberOfEntries());

        // 21 is one more than the 20 held. Since pop(size) checks the count before removing
        // anything, the first pop below still starts at 0.
        popSize = 21;
        try {
            testQueue.pop(popSize);
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        // FIRST POP
        popSize = 4;
        p = testQueue.pop(popSize);
        assertEquals(p.length, popSize);
        for (int i=0; i < popSize; i++) {
            assertEquals(p[i], i);
        }
        assertEquals(ba.length - popSize, testQueue.getNumberOfEntries());

        // A size of 0 returns null and removes nothing, so the count stays at 16.
        assertNull(testQueue.pop(0));

        // SECOND POP
        popSize = 17;
        // 16 bytes remain, so asking for 17 must throw; the following pop of 10 returns 4 to 13.
        try {
            testQueue.pop(popSize);
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        popSize = 10;
        p = testQueue.pop(popSize);
        assertEquals(p.length, popSize);
        for (int i=0; i < popSize; i++) {
            assertEquals(p[i], i+4);
        }
        assertEquals(ba.length - 4 - popSize, testQueue.getNumberOfEntries());

        // THIRD POP
        popSize = 8;
        // 6 bytes remain, so asking for 8 throws, and pop(6) then drains 14 to 19.
        try {
            testQueue.pop(popSize);
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        popSize = 6;
        p = testQueue.pop(popSize);
        assertEquals(p.length, popSize);
        for (int i=0; i < popSize; i++) {
            assertEquals(p[i], i+14);
        }
        assertEquals(0, testQueue.getNumberOfEntries());

        // On the drained queue, both pop(2) and pop() must throw.
        popSize = 2;
        try {
            testQueue.pop(popSize);
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        try {
            testQueue.pop();
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        Log.v(TAG, "testMultiplePop passed");
    }

    @Test
    public void testPushPop() throws Exception {
        Log.v(TAG, "testPushPop started");

        LorveriaByteQueue testQueue = new LorveriaByteQueue();
        byte b;
        int currentLength = 0;
        testQueue.push((byte)1);
        currentLength++;
        assertEquals(currentLength, testQueue.getNumberOfEntries());

        byte[] ba = {2, 3, 4, 5, 6};
        testQueue.push(ba);
        currentLength = ba.length + 1;
        assertEquals(currentLength, testQueue.getNumberOfEntries());

        // The first byte pushed comes out first, even though it was pushed alone before the array.
        b = testQueue.pop();
        assertEquals(b, 1);
        currentLength--;
        assertEquals(currentLength, testQueue.getNumberOfEntries());

        testQueue.push((byte)1);
        currentLength++;
        assertEquals(currentLength, testQueue.getNumberOfEntries());

        testQueue.push((byte)1);
        currentLength++;
        assertEquals(currentLength, testQueue.getNumberOfEntries());

        // The queue now holds 2, 3, 4, 5, 6, 1, 1. Asking for one more than these seven throws and
        // removes nothing, which the following pop(5) relies on to get 2 to 6.
        try {
            testQueue.pop(currentLength+1);
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        byte[] p = testQueue.pop(5);
        currentLength -= 5;
        assertEquals(p.length, 5); int i=0;
        assertEquals(p[i++], 2);
        assertEquals(p[i++], 3);
        assertEquals(p[i++], 4);
        assertEquals(p[i++], 5);
        assertEquals(p[i++], 6);
        assertEquals(currentLength, testQueue.getNumberOfEntries());

        try {
            testQueue.pop(currentLength+1);
            fail("LorveriaByteQueue pop should have thrown an exception");
        } catch (LorveriaByteQueue.LorveriaQueueException e) {
        }

        // The last two entries are the two 1s pushed after the array.
        p = testQueue.pop(currentLength);
        assertEquals(p.length, currentLength); i=0;
        currentLength -= currentLength;
        assertEquals(p[i++], 1);
        assertEquals(p[i++], 1);
        assertEquals(currentLength, testQueue.getNumberOfEntries());

        Log.v(TAG, "testPushPop passed");
    }
}
