/*
 * Draws one rectangle of a shared image. Each frames row holds source x, source y, width and
 * height, and drawFrame clips to that size and shifts the whole image so the rectangle lands at
 * the anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite {

	public final void drawFrame(Graphics g, int frameIndex, int x, int y, int flags) {
		
		// Flags follow Graphics anchors: 1 centre, 8 right, 2 vertical centre, 32 bottom.
		if ((flags & 1) != 0) {
			x -= this.frames[frameIndex][2] / 2;
		} else if ((flags & 8) != 0) {
			x -= this.frames[frameIndex][2];
		}
		
		if ((flags & 2) != 0) {
			y -= this.frames[frameIndex][3] / 2;
		} else if ((flags & 32) != 0) {
			y -= this.frames[frameIndex][3];
		}
		
		GameCanvas.pushClip(g);
		g.clipRect(x, y, this.frames[frameIndex][2], this.frames[frameIndex][3]);
		g.drawImage(this.image, x - this.frames[frameIndex][0], y - this.frames[frameIndex][1], 20);
		GameCanvas.popClip(g);
	}
	
	public FrameSprite(String path, int[][] frameList) throws Exception	{
		this.image = Image.createImage(path);
		this.frames = frameList;
	}
	
	public Image image = null;
	public final int[][] frames;
}
