/*
 * Draws a bobbing decoration at baseX minus the level scroll. Each advance call steps through a
 * 14-entry vertical offset cycle, and phase picks the sprite frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Sway
{

	public final void advance()
	{
		// Wraps after entry 13, so one full bob takes 14 calls.
		step++;
		if(step >= swayOffsets.length)
			step = 0;
	}

	public final void draw(Graphics g)
	{
		// phaseFrames is indexed by phase, so phase must be 0 to 4.
		int phaseFrames[] = {
			0, 1, 0, 2, 2
		};
		int x = baseX - GameCanvas.m_instance.m_level.scrollX;
		GameCanvas.m_sprites.drawFrame(g, 5 + phaseFrames[phase], x, 102 + swayOffsets[step], 17);
	}

	public Sway(int baseX, int phase)
	{
		swayOffsets = (new int[] {
			-6, -5, -3, 0, 3, 
			5, 6, 6, 5, 3, 
			0, -3, -5, -6
		});
		this.baseX = baseX;
		this.phase = phase;
		step = 0;
	}

	public int step;
	public int baseX;
	public int phase;
	public int swayOffsets[];
}
