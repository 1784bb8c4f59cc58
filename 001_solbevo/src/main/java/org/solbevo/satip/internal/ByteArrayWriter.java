/*
 * Builds a fixed-size byte array by packing values most significant bit first at a cursor made of
 * a byte index and a bit offset, which writeBits, increaseBufferIndex and setBufferIndex move.
 * Named markers snapshot the cursor as BufferIndex objects, so a caller can jump back later or
 * measure byte distances between aligned positions. Writes only OR bits into the array, which
 * starts all zero, so writing again over an area after moving back merges with its bits instead of
 * replacing them.
 */
package org.solbevo.satip.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides bit wise writing to a given byte array
 */
public class ByteArrayWriter {
    
    private final byte[] buffer;
    /**
     * Bits already used in the current byte, 0..7, counted from the most significant bit.
     */
    private int bitIndex = 0;
    private int bufferIndex = 0;
    /**
     * Marker name to snapshot; markPosition replaces the entry on a repeated name.
     */
    private final Map<String, BufferIndex> mapMarkers = new HashMap<String, ByteArrayWriter.BufferIndex>();
    
    /**
     * Immutable snapshot of the cursor; as an inner class it looks up marker names in its owning
     * writer.
     */
    public final class BufferIndex {
    	
    	private final int bufferIndex; 
    	private final int bitIndex; 
    	
    	private BufferIndex(int bufferIndex, int bitIndex) {
    		this.bufferIndex = bufferIndex;
    		this.bitIndex = bitIndex;
    	}
    	
    	/**
    	 * Both this position and the named marker must be byte aligned; the result is the absolute
    	 * difference, so bytes 10 and 4 give 6 in either order.
    	 */
    	public int getByteDistance(String markerName) throws IllegalStateException {
    		if(this.bitIndex > 0) {
    			throw new IllegalStateException("This buffer index is not byte aligned");
    		}
    		BufferIndex other = getMarkerPosition(markerName);
    		if(other == null) {
    			throw new IllegalStateException("No marker position of given name existing");
    		} else if(other.bitIndex > 0) {
    			throw new IllegalStateException("Other buffer index is not byte aligned");
    		}
    		return Math.abs(this.bufferIndex - other.bufferIndex);
    	}
    	
    	public int getByteOffset() {
    		if(this.bitIndex > 0) {
    			throw new IllegalStateException("This buffer index is not byte aligned");
    		}
    		return this.bufferIndex;
    	}
    }
    
    /**
     * Creates a new ByteArrayWriter instance with given size
     * @param size the size of the byte array
     * @throws IllegalArgumentException if given size is smaller than 1
     */
    public ByteArrayWriter(int size) throws IllegalArgumentException {
    	if(size < 1) {
    		throw new IllegalArgumentException("given byte array to small");
    	}
        this.buffer = new byte[size];
    }
    
    public BufferIndex markPosition(String markerName) {
    	// Returns the position just recorded, which replaces any earlier one under this name.
    	BufferIndex position = getBufferIndex();
    	mapMarkers.put(markerName, position);
    	return position;
    }
    
    public BufferIndex getMarkerPosition(String markerName) {
    	return mapMarkers.get(markerName);
    }
    
    public BufferIndex getBufferIndex() {
    	return new BufferIndex(this.bufferIndex, this.bitIndex);
    }
    
    /**
     * Restores a snapshot as given; no range check happens here.
     */
    public void setBufferIndex(BufferIndex newIndex) {
    	this.bufferIndex = newIndex.bufferIndex;
    	this.bitIndex = newIndex.bitIndex;
    }
    
    /**
     * Moves by whole bytes, then by the rest bits, carrying into the next byte when they do not
     * fit: from byte 3 bit 5, 12 bits is one byte plus 4 bits, only 3 bits remain, so the cursor
     * ends at byte 5 bit 1.
     */
    public void increaseBufferIndex(int numberOfBits) {
    	int noOfCompleteBytes = numberOfBits / 8;
        int restBits = numberOfBits % 8;
        
        this.bufferIndex += noOfCompleteBytes;
        
        int remainingBits = 8 - bitIndex;
        if(remainingBits >= restBits) {
        	this.bitIndex += restBits;
        	if(this.bitIndex > 7) {
            	this.bufferIndex++;
            	this.bitIndex = 0;
            }
        } else {
        	this.bitIndex = restBits - remainingBits;
        	this.bufferIndex++;
        }
        
        // Checked after moving, so the cursor stays moved when this throws, and landing exactly on
        // the array end throws too.
        if(this.bufferIndex >= buffer.length) {
        	throw new IllegalStateException("Now out of range");
        }
    }

    /**
     * Splits the value into byte chunks, highest first, with the partial chunk taking the leading
     * rest bits: 0x2AB in 12 bits writes 0x2 as 4 bits, then 0xAB as 8 bits.
     */
    public void writeBits(int value, int numberOfBits) {
    	if(numberOfBits > 32 || numberOfBits < 1) {
    		throw new IllegalArgumentException("1..32 bits supported");
    	}
    	// The limit counts the bit offset in the current byte, so from bit 3 at most 29 bits fit
    	// in one call.
    	if(numberOfBits + this.bitIndex > 32) {
    		throw new IllegalArgumentException("Current bit index + " + numberOfBits + " bits > 32");	
    	}
    	long max = (long)Math.pow(2, numberOfBits); 
    	if(value >= max) {
    		throw new IllegalArgumentException("Maximum value for " + numberOfBits + " bits is " + max);
    	}
    	
    	int noOfCompleteBytes = numberOfBits / 8;
        int restBits = numberOfBits % 8;
        
        int noOfTouchedBytes = noOfCompleteBytes;
        if(restBits > 0) {
        	noOfTouchedBytes++;
        }
       
        for(int i = noOfTouchedBytes; i > 0; i--) {
        	byte byteValue = (byte)((value >>> ((i - 1) * 8)) & 0xFF);
        	if(i == noOfTouchedBytes && restBits > 0) {
        		_internalBits(byteValue, restBits);
        	} else {
        		_internalBits(byteValue, 8);
        	}
        }
    }
    
    /**
     * When the chunk does not fit, its upper part fills the current byte's low bits and the rest
     * recurses into the next byte: 0xAB at bit 6 puts 0x2 into the last two bits and 0x2B into the
     * top six bits of the following byte.
     */
    private void _internalBits(byte value, int num_bits) {
        if(num_bits < 1 || num_bits > 8) {
            throw new IndexOutOfBoundsException("num_bits must be in range of 1..8");
        }
        
        int max = (int)Math.pow(2, num_bits); 
    	if(value > max) {
    		throw new IllegalArgumentException("Maximum value for " + num_bits + " bits is " + max);
    	}
    	
    	int bitsleft = 8 - bitIndex;
        if(num_bits <= bitsleft) {
        	byte currentValue = (byte)( value << (bitsleft - num_bits) );
        	//Filler - just an "OR" method
            this.buffer[bufferIndex] |= currentValue;
            bitIndex = bitIndex + num_bits;
            if(bitIndex > 7) {
                bufferIndex++;
                bitIndex = 0;
            }
        } else {
        	int restBits = num_bits - bitsleft;
        	// treat the byte as unsigned so no sign bits overwrite bits already written
        	byte currentValue = (byte)( (value & 0xFF) >> (restBits) );
        	// Keeps only the low restBits bits of the chunk for the next byte.
        	byte restValue = (byte)((((value << (8 - restBits)) & 0xFF) >>> (8 - restBits)));
        	this.buffer[bufferIndex] |= currentValue;
        	
            num_bits -= bitsleft;
            bufferIndex++;
            bitIndex = 0;
            _internalBits(restValue, num_bits);
        }
    }
    
    /**
     * Assigns rather than ORs, from the current byte to the end, and leaves the cursor unchanged.
     */
    public void fillWithStuffingBytes(byte byteValue) {
    	if(this.bitIndex > 0) {
			throw new IllegalStateException("This buffer index is not byte aligned");
		}
    	for(int i = this.bufferIndex; i < this.buffer.length; i++) {
    		buffer[i] = byteValue;
    	}
    }
    
    /**
     * Returns the internal array itself, so later writes show up in it.
     */
    public byte[] getData() {
        return buffer;
    }
}
