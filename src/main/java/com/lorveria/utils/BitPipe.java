/*
 * Reads values most-significant-bit first from a byte array. readBit moves a shared cursor (byte
 * position plus bits left in that byte), and every other reader is built on it, so reads consume
 * the data strictly in call order. The number readers join whole bytes big-endian. readString
 * reads a 3-bit tag that picks a length width and one of three character codings. Bits past the
 * end read as 0 instead of failing.
 */
package com.lorveria.utils;

import android.util.Log;

public class BitPipe {
    private static final String TAG = "BitPipe";

    private byte[] pipe;
    private int index;
    /**
     * Unread bits left in pipe[index], counting down from 8 to 1; bit - 1 is the position of the
     * next bit, so the top bit of each byte comes first.
     */
    private int bit;
    private Boolean endOfStream;

    /**
     * Tags read by readString: the LEN4 kinds carry a 4-bit length (0 to 15) and the LEN8 kinds an
     * 8-bit length (0 to 255); SM is the 5-bit table coding, and 7BIT and 8BIT use that many bits
     * per character.
     */
    private static final int STRING_EMPTY = 0;
    private static final int STRING_BYTE =   1;
    private static final int STRING_SM_LEN4 = 2;
    private static final int STRING_7BIT_LEN4 = 3;
    private static final int STRING_8BIT_LEN4 = 4;
    private static final int STRING_SM_LEN8 = 5;
    private static final int STRING_7BIT_LEN8 = 6;
    private static final int STRING_8BIT_LEN8 = 7;

    /**
     * Codes 30 and 31 switch table in every state instead of giving a character, so each table
     * below holds 30 characters, indices 0 to 29.
     */
    private static final int STATE1_TO_STATE2 = 30;
    private static final int STATE1_TO_STATE3 = 31;
    private static final int STATE2_TO_STATE1 = 30;
    private static final int STATE2_TO_STATE3 = 31;
    /**
     * Code 27 in the lower-case table is a space that also switches to upper case, while code 26
     * is a space that stays in lower case.
     */
    private static final int STATE2_SPACE_TO_STATE1 = 27;
    private static final int STATE3_TO_STATE1 = 30;
    private static final int STATE3_TO_STATE2 = 31;

    private static final String STATE1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ():*";
    private static final String STATE2 = "abcdefghijklmnopqrstuvwxyz  .:";
    private static final String STATE3 = "0123456789,.+-:/*#$%<=>\"'?!;& ";

    public Boolean isEndOfStream() {
        return endOfStream;
    }

    public BitPipe(byte[] data) {
        pipe = data;
        index = 0;
        bit = 8;
        endOfStream = (data.length == 0);
    }

    public byte readBit() {
        byte out;
        if (endOfStream) {
            out = 0; // past the end of the data
        } else {
            int val = (pipe[index] & 0xFF) & (1 << (bit - 1));
            val = val >> (bit - 1);
            bit--;
            // After the last bit of a byte the cursor moves to the top bit of the next one;
            // reaching pipe.length sets the end flag before any out-of-range index is used.
            if (bit <= 0) {
                bit = 8;
                index++;
                if (pipe.length == index) {
                    endOfStream = true;
                }
            }
            out = (byte) (val & 0xFF);
        }
        return out;
    }

    public byte readBits(int numberOfBits) {
        assert(numberOfBits <= 8);
        byte out;
        // The end is checked only before the first bit. If the data runs out partway, readBit
        // supplies zeros, which pads the value with low zero bits: asking for 4 bits when only a
        // single 1 bit is left gives 1000 = 8.
        if (endOfStream) {
            out = 0; // past the end of the data
        } else {
            out = 0;
            while (numberOfBits > 0) {
                byte bit = readBit();
                // The first bit read lands highest. Reading 8 bits of 0xAC gives the byte -84,
                // which is why readByte masks the result back to 0 to 255.
                out |= (bit << (numberOfBits-1));
                numberOfBits--;
            }
        }
        return out;
    }

    public short readByte() {
        return (short)(readBits(8) & 0xFF);
    }

    public int read16() {
        // Java evaluates the left operand first, so the first byte read becomes the high byte:
        // 0x17 then 0x65 gives 0x1765.
        int out = ((readByte()<<8) | readByte()) & 0x00FFFF;
        return out;
    }

    public int readWord() {
        int value = ((readByte()<<8) | readByte()) & 0x00FFFF;
        // Values above 32767 are taken as two's complement: 0xFFFE = 65534 becomes 65534 - 65536 =
        // -2.
        if (Short.MAX_VALUE < value) {
            Log.v(TAG, "Negative word read: " + value);
            value -= 65536;
        }
        return value;
    }

    public int read24() {
        int out = ((read16()<<8) | readByte()) & 0xFFFFFF;
        return out;
    }

    public long readInt() {
        // The long mask drops the sign extension, so 0xAC0000AC comes back positive.
        long out = ((read16()<<16) | read16()) & 0xFFFFFFFFL;
        return out;
    }

    public String readString() {
        String outString;
        int stringLen;

        byte encoding = readBits(3);
        if (encoding == BitPipe.STRING_EMPTY) {
            outString = "";
        } else if (encoding == BitPipe.STRING_BYTE) {
            short singleByte = readByte();
            byte[] singleArray = new byte[1];
            singleArray[0] = (byte)(singleByte & 0xFF);
            outString = new String(singleArray);
        } else {
            if (encoding == BitPipe.STRING_SM_LEN4 || encoding == BitPipe.STRING_7BIT_LEN4 || encoding == BitPipe.STRING_8BIT_LEN4) {
                stringLen = readBits(4);
            } else {
                stringLen = readByte() & 0x000000FF;
            }
            if (encoding == BitPipe.STRING_SM_LEN4 || encoding == BitPipe.STRING_SM_LEN8) {
                outString = readStringStateMachine(stringLen);
            } else if (encoding == BitPipe.STRING_7BIT_LEN4 || encoding == BitPipe.STRING_7BIT_LEN8) {
                outString = readString7Bit(stringLen);
            } else {
                outString = readString8Bit(stringLen);
            }
        }
        return outString;
    }

    // Decodes 5-bit characters; state 1 = upper case, 2 = lower case, 3 = digits and symbols
    private String readStringStateMachine(int length) {
        // Shift codes change state without counting toward length. Example: tag 2 and length 2,
        // then values 7 and 8. Value 7 decodes as H, which moves to lower case; value 8 then
        // decodes as i, giving Hi.
        int state = 1;
        int value;
        String outString = "";
        int processedLength = 0;
        // Past the end of the data, the value 0 decodes as a character in every table and counts
        // toward length, so this loop still ends.
        while (processedLength < length) {
            if (state == 1) {
                value = readBits(5);
                if (value == STATE1_TO_STATE2) {
                    state = 2;
                } else if (value == STATE1_TO_STATE3) {
                    state = 3;
                } else {
                    char c = STATE1.charAt(value);
                    outString += c;
                    processedLength++;
                    if (processedLength == length) {
                        break;
                    }
                    // After an upper-case letter or '(' the next character defaults to lower case;
                    // only ')', ':' and '*' keep upper case.
                    if (c == ')' || c == ':' || c == '*') {
                        state = 1;
                    } else {
                        state = 2;
                    }
                }
            } else if (state == 2) {
                value = readBits(5);
                if (value == STATE2_TO_STATE1) {
                    state = 1;
                } else if (value == STATE2_TO_STATE3) {
                    state = 3;
                } else {
                    if (value == STATE2_SPACE_TO_STATE1) {
                        state = 1;
                    }
                    char c = STATE2.charAt(value);
                    outString += c;
                    processedLength++;
                    if (processedLength == length) {
                        break;
                    }
                }
            } else if (state == 3) {
                value = readBits(5);
                if (value == STATE3_TO_STATE1) {
                    state = 1;
                } else if (value == STATE3_TO_STATE2) {
                    state = 2;
                } else {
                    char c = STATE3.charAt(value);
                    outString += c;
                    processedLength++;
                    if (processedLength == length) {
                        break;
                    }
                }
            }
        }
        return outString;
    }

    private String readString7Bit(int length) {
        byte[] b = new byte[length];
        for (int i=0; i < length; i++) {
            b[i] = readBits(7);
        }
        return new String(b);
    }

    private String readString8Bit(int length) {
        byte[] b = new byte[length];
        for (int i=0; i < length; i++) {
            // Bytes above 127 become negative. Like the 7-bit ones, they are decoded with the
            // platform default charset.
            b[i] = readBits(8);
        }
        return new String(b);
    }
}
