/*
 * Unit tests for BitPipe, run with the Robolectric runner, which supplies Android classes such as
 * Log in a plain JVM. Each test builds a pipe over fixed bytes, reads in a set order and checks
 * every value, including reads past the end, which must come back as 0.
 */
package com.lorveria.tests;

import android.util.Log;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorveria.utils.BitPipe;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BitPipeTests extends TestCase {

    private static final String TAG = "BitPipeTests";

    @Test
    public void testReadBit() throws Exception {
        Log.v(TAG, "testReadBit started");

        byte data[] = new byte[]{(byte)0xAC, (byte)0x53}; // 10101100 01010011
        byte bit;
        BitPipe bitPipe = new BitPipe(data);

        bit = bitPipe.readBit(); assertEquals(1, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(1, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(1, bit);
        bit = bitPipe.readBit(); assertEquals(1, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(1, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(1, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(1, bit);
        bit = bitPipe.readBit(); assertEquals(1, bit);
        // The sixteen reads above walk both bytes top bit first; this read and the two after it
        // are past the end and return 0.
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);
        bit = bitPipe.readBit(); assertEquals(0, bit);

        Log.v(TAG, "testReadBit passed");
    }

    @Test
    public void testReadBits() throws Exception {
        Log.v(TAG, "testReadBits started");

        byte data[] = new byte[]{(byte)0xAC, (byte)0x53}; // 10101100 01010011
        byte value;
        BitPipe bitPipe = new BitPipe(data);

        value = bitPipe.readBits(4); assertEquals(10, value);
        value = bitPipe.readBits(2); assertEquals(3, value);
        value = bitPipe.readBits(2); assertEquals(0, value);
        value = bitPipe.readBits(3); assertEquals(2, value);
        value = bitPipe.readBits(1); assertEquals(1, value);
        // Only 0011 is left of 0x53, so the two missing bits are padded with zeros: 001100 = 12.
        // The reads after it are wholly past the end.
        value = bitPipe.readBits(6); assertEquals(12, value);
        value = bitPipe.readBits(2); assertEquals(0, value);
        value = bitPipe.readBits(7); assertEquals(0, value);

        Log.v(TAG, "testReadBits passed");
    }
    @Test
    public void testReadNumbers() throws Exception {
        Log.v(TAG, "testReadNumbers started");

        // Thirteen bytes, exactly used up by the first six reads (1 + 1 + 2 + 2 + 3 + 4); every
        // read after those is past the end.
        byte data[] = new byte[]{(byte)0xAC, (byte)0x53, (byte)0x17, (byte)0x65, (byte)0x00, (byte)0xAC, (byte)0xAC, (byte)0x16, (byte)0x21, (byte)0xAC, (byte)0x00, (byte)0x00, (byte)0xAC};

        BitPipe bitPipe = new BitPipe(data);
        short valshort;
        int valint;
        long vallong;

        valshort = bitPipe.readByte(); assertEquals(0xAC, valshort);
        valshort = bitPipe.readByte(); assertEquals(0x53, valshort);
        valint = bitPipe.readWord(); assertEquals(0x1765, valint);
        // 0x00AC has no top bit set, so readWord keeps it positive.
        valint = bitPipe.readWord(); assertEquals(0xAC, valint);
        valint = bitPipe.read24(); assertEquals(0xAC1621, valint);
        // readInt is unsigned, so a set top bit stays positive
        long lexpect = 0xAC0000ACL;
        vallong = bitPipe.readInt(); assertEquals(lexpect, vallong);

        valshort = bitPipe.readByte(); assertEquals(0, valshort);
        valint = bitPipe.readWord(); assertEquals(0, valint);
        valint = bitPipe.read24(); assertEquals(0, valint);
        vallong = bitPipe.readInt(); assertEquals((long)0l, vallong);

        Log.v(TAG, "testReadBits passed");
    }

    @Test
    public void testEmptyDataAndEmptyStrings() throws Exception {
        // No bytes at all read as zeros, like reads past the end.
        assertEquals(0, new BitPipe(new byte[0]).readByte());

        // Tag 2 (5-bit characters) with a 4-bit length of 0, then tag 0: two empty strings. They
        // are read on a thread of their own, so that a read that never ends fails the test.
        BitPipe bitPipe = new BitPipe(new byte[]{(byte)0x40, (byte)0x00});
        // 0x40 is 01000000, which reads as tag 010 and length 0000. The last 0 of that byte and
        // the first two bits of 0x00 then make tag 000. The left readString runs first, so the
        // result is an empty string, the separator, then another empty string.
        FutureTask<String> strings = new FutureTask<>(() -> bitPipe.readString() + "|" + bitPipe.readString());
        Thread reader = new Thread(strings);
        // A daemon thread cannot keep the JVM alive if a read never returns.
        reader.setDaemon(true);
        reader.start();
        // get throws TimeoutException after 10 seconds, which fails the test instead of hanging
        // it.
        assertEquals("|", strings.get(10, TimeUnit.SECONDS));
    }
}
