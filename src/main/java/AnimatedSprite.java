/*
 * Plays frame-timed sprite animations. loadSprites reads a small header and then one sprite sheet
 * per sequence from a single stream, and selects sequence 0. setSequence picks a sequence and play
 * direction. Each advance call adds elapsed time and steps at most one frame, flagging when the
 * sequence wraps. Subclasses read the current sheet and frame index to draw.
 */
import java.io.DataInputStream;

public class AnimatedSprite {

	public final SpriteSheet currentSequence() {
		return this.sequences[this.sequenceIndex];
	}
	
	public final boolean isComplete() {
		return this.finished;
	}
	
	/**
	 * The header is three signed bytes: sequence count, then x and y offsets. Each sheet then
	 * reads its own data from the same stream in order. Any exception is printed and gives false.
	 */
	public final boolean loadSprites(DataInputStream ds) {
		
		this.sequenceIndex = this.frameIndex = 0;
		
		try {
			this.sequenceCount = ds.readByte();
			this.offsetX = ds.readByte();
			this.offsetY = ds.readByte();
			
			this.sequences = new SpriteSheet[this.sequenceCount];
			
			for (int i = 0; i < this.sequenceCount; i++) {
				this.sequences[i] = new SpriteSheet();
				this.sequences[i].load(ds);
			}
			
			this.setSequence(0, 1);
			return true;
		} catch (Exception x) {
			System.out.println(x);
			x.printStackTrace();
		}
		
		return false;
	}
	
	public final void setSequence(int sequenceIndex, int dir) {
		this.sequenceIndex = sequenceIndex;
		// A negative direction plays backwards, starting from the last frame.
		this.frameIndex = dir >= 0 ? 0 : this.sequences[this.sequenceIndex].frameTotal - 1;
		this.direction = dir;
		this.frameTimer = 0;
		this.finished = false;
	}
	
	public boolean advance(int step) {
		
		final SpriteSheet s = this.sequences[this.sequenceIndex];
		this.frameTimer += step;
		
		// Each frame lasts its entry in durations. Leftover time carries over to the next
		// frame.
		if (this.frameTimer >= s.durations[this.frameIndex]) {
			this.frameTimer -= s.durations[this.frameIndex];
			
			// Direction 0 holds the frame but still reports completion after one duration.
			if (this.direction != 0) {
				this.frameIndex += this.direction;
				
				if (this.frameIndex == -1) {
					this.frameIndex = s.frameTotal - 1;
					this.finished = true;
				} else if (this.frameIndex == s.frameTotal) {
					this.frameIndex = 0;
					this.finished = true;
				}
			} else {
				this.finished = true;
			}
			
			return true;
		}
		
		return false;
	}
	
	public final boolean loadFromResource(String resourceName)
	{
		DataInputStream ds = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
		boolean loaded = this.loadSprites(ds);
		
		try {
			ds.close();
			return loaded;
		} catch (Exception x) {
		}
		
		return false;
	}
	
	/*=== Instance Members ===*/
	
	public SpriteSheet[] sequences;
	public int sequenceCount;
	public int offsetX;
	public int offsetY;
	public int frameTimer;
	public int frameIndex;
	public int sequenceIndex;
	public int direction;
	public boolean finished;
}
