import javax.microedition.lcdui.Graphics;

public final class Sway
{

	public final void advance()
	{
		step++;
		// Fourteen offsets swing out and back, and step wraps after the last one.
		if(step >= swayOffsets.length)
			step = 0;
	}

	public final void draw(Graphics g)
	{
		// DX is indexed by phase, so phase must be 0 to 4.
		int DX[] = {
			0, 1, 0, 2, 2
		};
		int y = baseY - GameCanvas.m_instance.m_level.scrollX;
		GameCanvas.m_sprites.drawFrame(g, 5 + DX[phase], y, 102 + swayOffsets[step], 17);
	}

	public Sway(int baseY, int phase)
	{
		swayOffsets = (new int[] {
			-6, -5, -3, 0, 3, 
			5, 6, 6, 5, 3, 
			0, -3, -5, -6
		});
		this.baseY = baseY;
		this.phase = phase;
		step = 0;
	}

	public int step;
	public int baseY;
	public int phase;
	public int swayOffsets[];
}
