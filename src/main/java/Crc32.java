/**
 * Computes a table-driven reflected CRC-32. The static block builds the polynomial from polyBits
 * and a 256-entry table, update folds each byte through it, and getValue returns the complement.
 * reset must precede each new checksum.
 */
public final class Crc32 {
	
	public int crc = -1;
	
	public final int getValue() {
		return ~this.crc;
	}
	
	public final void update(byte input) {
		// The masked shift acts as an unsigned shift, and & 0xFF drops the byte's sign extension.
		this.crc = Crc32.crcTable[(this.crc ^ input) & 0xFF] ^ this.crc >> 8 & 0xFFFFFF;
	}
	
	public final void update(byte[] input, int offset, int length) {
		for (int i = 0; i < length; i++) {
			this.update(input[i + offset]);
		}
	}
	
	public final void reset() {
		this.crc = -1;
	}
	
	public static final int[] crcTable = new int[256];
	public static final byte[] polyBits = new byte[] {
		0,
		1,
		2,
		4,
		5,
		7,
		8,
		10,
		11,
		12,
		16,
		22,
		23,
		26
	};
	
	// Build the reflected polynomial and the byte lookup table
	static {
		int polynomial = 0;
		
		for (int i = 0; i < Crc32.polyBits.length; i++)	{
			polynomial |= 1 << 31 - Crc32.polyBits[i];
		}
		
		for (int i = 0; i < 256; i++) {
			int rem = i;
			
			for (int j = 0; j < 8; j++) {
				boolean lowBit = (rem & 1) != 0;
				rem = rem >> 1 & 0x7FFFFFFF;
				
				if (lowBit) {
					rem ^= polynomial;
				}
			}
			
			crcTable[i] = rem;
		}
	}
}
