package org.solbevo.satip.internal;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This class provides bit and byte operations on a byte array, for example for header or ts package parsing.
 */
public abstract class AbstractByteArrayProtocolParser {

    /**
     * Read position is buffer[bufferIndex] plus bitIndex bits already taken from that byte,
     * counted from the most significant bit. bitIndex stays within 0..7.
     */
    private int bitIndex = 0;
    private int bufferIndex= 0;
    private byte[] buffer = null;

    /**
     * Initializes this parser with complete byte array given
     * @param packetData
     */
    protected final void initialize(byte[] packetData) {
        // A null array becomes an empty buffer, so the length is 0 and any read fails on the
        // bounds checks instead of on a null reference.
        this.buffer = packetData != null ? packetData : new byte[0];
        this.bitIndex = 0;
        this.bufferIndex = 0;
    }

    /**
     * Initializes this parser with a given byte array but limits the byte array size to the given length value
     * @param packetData the raw data to parse
     * @param length the maximum number of bytes to take over to this parser
     */
    protected final void initialize(byte[] packetData, int length) {
        // Arrays.copyOf makes a private copy. A length above the array size pads with zero bytes,
        // a shorter length truncates, and a null array throws NullPointerException.
        this.buffer = Arrays.copyOf(packetData, length);
        this.bitIndex = 0;
        this.bufferIndex = 0;
    }

    /**
     * Returns the number of bytes buffered in this parser instance.
     * @return the number of buffered bytes
     */
    protected int getBufferLength() {
        return buffer.length;
    }

    /**
     * Returns the number of max. available bytes left since the current buffer index.
     * This method does not recognize the current bitIndex because of the buffer index is not byte aligned!
     */
    protected int getBufferRemainingNumberOfBytes() {
        // A partly read byte still counts as a whole remaining byte.
        return buffer.length - bufferIndex;
    }

    /**
     * Returns the byte index (relative) of the current buffer
     * @return the byte index
     * @throws IllegalStateException if the buffer is not byte aligned (32 bit for example)
     */
    protected int getBufferIndex() {
        if(bitIndex != 0) {
            throw new IllegalStateException("Byte alingment required"); 
        }
        return bufferIndex;
    }

    /**
     * Returns the relative (byte) difference of the buffer index (if == in future; if negative: in past) given 
     * byte index <br>
     * <i>Example:</i> Current buffer index: 2
     * <ul>
     * <li>Distance to 4: 2</li>
     * <li>Distance to 1: -1</li>
     * </ul>
     * @param index the index to get the distance in bytes outgoing from current position
     * @return negative or positive or zero
     * @throws IllegalStateException if this buffer is not byte aligned
     */
    protected int getBufferIndexDistance(int index) throws IllegalStateException {
        if(bitIndex != 0) {
            throw new IllegalStateException("Byte alingment required"); 
        }
        return index - bufferIndex;
    }

    /**
     * Skips a number of bytes parsing
     * @param noOfBytes the number of bytes to skip
     * @throws IllegalStateException if not enough data exists to skip
     */
    protected void skipBytes(int noOfBytes) throws IllegalStateException {
        if(bitIndex != 0) {
            throw new IllegalStateException("Byte alingment required"); 
        }
        // Checked before moving, so a failed skip leaves the position unchanged.
        if(bufferIndex + noOfBytes > buffer.length) {
            throw new IllegalStateException("Not enough space to skip");
        }
        bufferIndex = bufferIndex + noOfBytes;
    }

    /**
     * Skips bits until the next 4-byte boundary exceeds
     * @throws IllegalStateException
     */
    protected void consumeToNextBoundary() throws IllegalStateException {
        if(bufferIndex >= buffer.length) {
            return;
        }
        // From index 5 this reads 3 bytes to reach 8. From an index already on a multiple of 4,
        // such as 8, rest is 4 and a full word is consumed. Running out of data before the
        // boundary throws IndexOutOfBoundsException.
        int rest = 4 - (bufferIndex % 4);
        for(int i = 0; i < rest; i++) {
            _internalBits(8);
        }
    }

    protected String buildString(byte[] content, String charSetName) throws IllegalStateException {
        try {
            return new String(content, charSetName);
        } catch (UnsupportedEncodingException e) {
            // Wraps the checked exception so callers need no throws clause for an unknown charset
            // name.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the next 4 byte from the buffer as a long value.
     * @return next 32 bits
     */
    protected long getLongWord() {
        // Returned as a long so a 32 bit value with the top bit set stays positive.
        return getBits(32);
    }

    /**
     * Returns the next 2 byte from the buffer as a integer value.
     * @return next 16 bits
     */
    protected int getWord() {
        return (int)getBits(16);
    }

    /**
     * Returns the next byte from the buffer as an unsigned byte
     * @return next 8 bits
     * @throws IllegalStateException if the buffer is not byte aligned (32 bit for example)
     */
    protected int getByte() {
        if(bitIndex != 0) {
            throw new IllegalStateException("Byte alingment required"); 
        }
        // Masked so bytes 0x80..0xFF come back as 128..255, not negative.
        int value = buffer[bufferIndex] & 0xFF;
        bufferIndex++;
        return value;
    }

    protected int lookByteAt(int offset) {
        return (buffer[offset] & 0xFF);
    }

    protected byte[] lookByteRange(int startIndex, int length) {
        // startIndex is absolute in the buffer, not relative to the read position, and the read
        // position does not move.
        if(startIndex + length > buffer.length) {
            throw new IllegalStateException("Not enough data");
        }
        return Arrays.copyOfRange(buffer, startIndex, startIndex + length);
    }

    /**
     * Returns an array of bytes of given count
     * @return n * 8 bits
     * @throws IllegalStateException if there not enough data available
     */
    protected byte[] getBytes(int noOfBytes) {
        if(getBufferRemainingNumberOfBytes() < noOfBytes) {
            throw new IllegalStateException("Not enough data"); 
        }
        byte[] data = Arrays.copyOfRange(buffer, bufferIndex, bufferIndex + noOfBytes);
        bufferIndex = bufferIndex + noOfBytes;
        return data;
    }

    /**
     * Returns the given number of bits in the buffer as a long value. E.g. 20 bits returns a bit sequence of 20 bits but all in a long value...
     * @return a maximum of 32 bits
     */
    protected long getBits(int num_bits) {
        if(num_bits <= 8) {
            // Up to 8 bits may still span two bytes, and _internalBits handles that split itself.
            return _internalBits(num_bits);
        } else if(num_bits > 32) {
            throw new IllegalArgumentException("1..32 bits supported");
        }

        long result = 0;

        int bitsleft = 8 - bitIndex; // if bitIndex > 0
        // Reads the rest of a partly consumed byte first so the following reads start byte
        // aligned. Example: at bitIndex 4, reading 12 bits takes 4 bits here and then one full
        // byte, giving (first4 << 8) | byte.
        if(bitsleft < 8 && bitsleft < num_bits) {
            // The 0xFFL mask keeps the value from sign-extending into the upper bits of the long.
            result |= (_internalBits(bitsleft) & 0xFFL);
            num_bits -= bitsleft;
        }

        int noOfCompleteBytes = num_bits / 8;
        int restBits = num_bits % 8;

        for(int i = 0; i < noOfCompleteBytes; i++) {
            result <<= 8;
            result |= (_internalBits(8) & 0xFFL);
        }

        if(restBits > 0) {
            result <<= restBits;
            result |= (_internalBits(restBits) & 0xFFL);                
        }
        return result;
    }

    /**
     * @param num_bits maximum 8 bits
     * @return bits as int value
     * @throws IndexOutOfBoundsException
     */
    private int _internalBits(int num_bits) throws IndexOutOfBoundsException {
        if(num_bits < 1 || num_bits > 8) {
            throw new IndexOutOfBoundsException("num_bits must be in range of 1..8");
        }
        if(bufferIndex >= buffer.length) {
            throw new IndexOutOfBoundsException("No more data available");
        }

        int value = buffer[bufferIndex] & 0xFF;

        //Clear the bits of the current byte that were already consumed
        value = (value << bitIndex) & 0xFF;
        // Shifting left and then back clears the high bits already read. Example: at bitIndex 3,
        // 0b10110110 becomes 0b00010110.
        value = value >>> bitIndex;

        int bitsleft = 8 - bitIndex;
        if(num_bits <= bitsleft) {
            bitIndex = bitIndex + num_bits;
            // Drops the bits after the requested ones. Example: at bitIndex 3, reading 2 bits sets
            // bitIndex to 5 and shifts right by 3, leaving the 2 requested bits.
            value >>>= 8 - bitIndex;
            // The byte is fully read, so move on to the next one.
            if(bitIndex > 7) {
                bufferIndex++;
                bitIndex = 0;
            }
        } else {
            // The request crosses into the next byte. The rest of this byte forms the high bits,
            // and one recursive call supplies the remaining low bits, which then fit within one
            // byte.
            num_bits -= bitsleft;
            bufferIndex++;
            bitIndex = 0;
            value = (value << num_bits) | _internalBits(num_bits);
        }
        return value;
    }
}
