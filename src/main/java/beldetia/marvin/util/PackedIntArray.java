/*
 * Stores one int per index compactly: each distinct value gets a small code, and the codes are
 * packed bitWidth bits per index into one BitSet. Value 0 always has code 0, so unwritten or
 * cleared indices read as 0. Codes are given out in order of first use and never freed; when a new
 * code no longer fits, every stored entry is widened by one bit.
 */
package beldetia.marvin.util;

import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

public class PackedIntArray {
	
	private int bitWidth;
	private Map<Integer,Integer> valueToCode, codeToValue;
	private BitSet bits;
	private int length;
	
	public PackedIntArray() {
		Integer z = new Integer(0);
		valueToCode = new TreeMap<Integer,Integer>();
		valueToCode.put(z,z);
		codeToValue = new TreeMap<Integer,Integer>();
		codeToValue.put(z,z);
		bitWidth = 0;
		bits = null;
	}
	
	/**
	 * Indices at or beyond length were never given a nonzero value, so 0 is returned without
	 * reading bits.
	 */
	public int get(int index) {
		if (index >= length)
			return 0;
		int code = 0, pos = index * bitWidth;
		for (int i = 0; i < bitWidth; i++)
			if (bits.get(pos + i))
				code |= (1 << i);
		return codeToValue.get(new Integer(code)).intValue();
	}
	
	public boolean set(int index, int value) {
		Integer val = new Integer(value);
		Integer code_ = valueToCode.get(val);
		int code = (code_ != null ? code_.intValue() : -1);
		// Storing 0 only clears bits already present and never extends length.
		if (code == 0) {
			boolean changed = false;
			if (index < length) {
				int pos = index * bitWidth;
				for (int i = 0; i < bitWidth; i++)
					if (bits.get(pos + i)) {
						bits.set(pos + i, false);
						changed = true;
					}
			}
			return changed;
		}
		if (code < 0) {
			// Codes count up from 1, since the map already holds 0; for example, the second
			// distinct nonzero value gets code 2, which needs 2 bits and so triggers widening.
			code = valueToCode.size();
			valueToCode.put(val, new Integer(code));
			codeToValue.put(new Integer(code), val);
			if (bitWidth == 0) {
				bitWidth = 1;
				length = index + 1;
				bits = new BitSet(length);
			}
			else if (code >= (1 << bitWidth)) {
				// widen every stored entry by one bit, moving from the end backwards
				for (int i = length-1; i >= 0; i--) {
					// Working from the last entry backwards keeps every write at or above its read
					// position, so no entry is overwritten before it is read.
					int rpos = i * bitWidth;
					int wpos = i * (bitWidth+1);
					bits.set(wpos + bitWidth, false);
					for (int j = bitWidth-1; j >= 0; j--) {
						boolean val_ = bits.get(rpos + j);
						bits.set(wpos + j, val_);
					}
				}
				bitWidth++;
			}
		}
		if (index >= length)
			length = index + 1;
		int pos = index * bitWidth;
		boolean changed = false;
		for (int i = 0; i < bitWidth; i++) {
			boolean val_ = bits.get(pos + i);
			boolean bit = ((code & (1 << i)) != 0);
			if (val_ != bit) {
				bits.set(pos + i, bit);
				changed = true;
			}
		}
		return changed;
	}
}
