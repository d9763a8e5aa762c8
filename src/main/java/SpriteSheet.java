/*
 * Loads one animation sequence. Each frame has placement bytes, a duration and compressed image
 * data, which is wrapped into an in-memory PNG between a fixed header template and trailer and
 * decoded by Image.createImage. Other code reads the per-frame arrays for drawing offsets and
 * movement.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

	/**
	 * Writes value high byte first, so 70 becomes 0, 0, 0, 70.
	 */
	private final void writeBigEndianInt(int value, byte buffer[], int target)
	{
		buffer[target] = (byte)(value >> 24);
		buffer[target + 1] = (byte)(value >> 16);
		buffer[target + 2] = (byte)(value >> 8);
		buffer[target + 3] = (byte)value;
	}

	private final Image createFrameImage(int iFrame, byte idatData[])
	{
		int length = idatData.length;
		// Width and height are patched into the template copy, so both header CRCs are recomputed.
		// One covers 17 bytes from offset 12 and is stored at 29. The other covers 52 bytes from
		// 37 and is stored at 89 (8+25+60-4).
		System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
		writeBigEndianInt(widths[iFrame], pngBuffer, 8 + 8);
		writeBigEndianInt(heights[iFrame], pngBuffer, 8 + 12);
		Crc32 crc32 = new Crc32();
		crc32.update(pngBuffer, 8 + 4, 17);
		writeBigEndianInt(crc32.getValue(), pngBuffer, 8 + 21);
		crc32.reset();
		crc32.update(pngBuffer, 8 + 29, 52);
		writeBigEndianInt(crc32.getValue(), pngBuffer, 8 + 25 + headerLength - 4);
		// The chunk length excludes the last four bytes of idatData, which then land in the
		// chunk's CRC slot.
		writeBigEndianInt(length - 4, pngBuffer, pngHeader.length);
		System.arraycopy(idatTag, 0, pngBuffer, pngHeader.length + 4, 4);
		// Everything must fit the 2000-byte buffer, so idatData can be at most 1874 bytes
		// (2000-106-8-12).
		System.arraycopy(idatData, 0, pngBuffer, pngHeader.length + 4 + 4, length);
		System.arraycopy(pngTrailer, 0, pngBuffer, pngHeader.length + 4 + 4 + length, pngTrailer.length);
		try
		{
			System.gc();
			return Image.createImage(pngBuffer, 0, pngBuffer.length);
		}
		catch(Exception e)
		{
			
			
		}
		return null;
	}

	public final boolean load(DataInputStream stream)
	{
		try
		{
			// A count byte above 127 reads as negative, so array creation throws and load returns
			// false.
			frameTotal = stream.readByte();
			frames = new Image[frameTotal];
			originX = new byte[frameTotal];
			originY = new byte[frameTotal];
			widths = new byte[frameTotal];
			heights = new byte[frameTotal];
			offsetX = new byte[frameTotal];
			offsetY = new byte[frameTotal];
			advances = new byte[frameTotal];
			frameFlags = new byte[frameTotal];
			durations = new short[frameTotal];
			for(int i = 0; i < frameTotal; i++)
			{
				originX[i] = stream.readByte();
				originY[i] = stream.readByte();
				widths[i] = stream.readByte();
				heights[i] = stream.readByte();
				offsetX[i] = stream.readByte();
				offsetY[i] = stream.readByte();
				advances[i] = stream.readByte();
				frameFlags[i] = stream.readByte();
				// Stored durations are halved, so 100 becomes 50.
				durations[i] = (short)(stream.readShort() / 2);
				short rawLength = stream.readShort();
				byte idatData[] = new byte[rawLength];
				stream.readFully(idatData);
				// A frame whose image fails stays null and loading continues.
				frames[i] = createFrameImage(i, idatData);
				if(frames[i] == null)
					System.out.println("Could not construct the image");
				
			}

		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	public SpriteSheet()
	{
		headerLength = 60;
	}

	public static final byte pngHeader[] = {
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
		0, 13, 73, 72, 68, 82, 0, 0, 0, 70, 
		0, 0, 0, 70, 8, 3, 0, 0, 0, 12, 
		64, 10, 23, 0, 0, 0, 48, 80, 76, 84, 
		69, -1, 0, -1, -84, 115, 57, 106, -51, -10, 
		-1, -84, 90, -34, 125, 24, -92, 65, 8, 0, 
		90, 123, -84, -92, 0, 115, 98, 82, 123, -92, 
		-34, 90, 82, 0, -1, -117, 0, -18, 123, 0, 
		-1, 0, 0, 0, 0, 0, -1, -1, -1, -74, 
		73, 104, 59, 0, 0, 0, 1, 116, 82, 78, 
		83, 0, 64, -26, -40, 102
	};
	public static final byte pngTrailer[] = {
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
		96, -126
	};
	public static final byte idatTag[] = {
		73, 68, 65, 84
	};
	public int frameTotal;
	public Image frames[];
	public byte originX[];
	public byte originY[];
	public byte widths[];
	public byte heights[];
	public byte offsetX[];
	public byte offsetY[];
	public byte advances[];
	public byte frameFlags[];
	public short durations[];
	public final int headerLength;
	/**
	 * Shared by every sheet and overwritten by each createFrameImage call. All 2000 bytes are
	 * passed to createImage.
	 */
	public static byte pngBuffer[] = new byte[2000];


	

	

	

	
}
