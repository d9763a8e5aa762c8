/*
 * Runs one level. loadLevel reads backgrounds, spreads enemy positions and places a Sway goal.
 * draw eases the camera and tiles the backgrounds, and update animates the goal and a blinking
 * exit hint. Bosses are built once in the constructor, and loadLevel only points currentBoss at
 * one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
	
	public final void draw(Graphics g, Fighter hero, Boss enemy) {
		
		// levelIndex is -1 while a level loads, so nothing draws.
		if (this.levelIndex < 0) return;
		
		// The camera target keeps the hero 20 px from the left edge. It is pulled back so an
		// active opponent and the hero are centred, then clamped to the level.
		int desiredOffset = hero.posX - 20;
		
		if (GameCanvas.m_instance.isOpponentActive()) {
			int midpoint = (enemy.posX + hero.posX) / 2;
			int centredOffset = midpoint - GameCanvas.m_instance.getWidth() / 2;
			if (desiredOffset > centredOffset) {
				desiredOffset = centredOffset;
			}
		}
		
		if (desiredOffset < 0) {
			desiredOffset = 0;
		}
		
		if (desiredOffset > this.levelWidth - GameCanvas.m_instance.getWidth()) {
			desiredOffset = this.levelWidth - GameCanvas.m_instance.getWidth();
		}
		
		// Ease the scroll offset toward the desired offset
		int tweakAmount = desiredOffset - this.scrollX;
		
		// Each frame moves difference/5 plus one toward the target, capped at 20 difference. At 50
		// away it moves 5 and at 3 away it moves 1, so it moves at least 1 and at most 5 per
		// frame.
		if (tweakAmount > 10) {
			tweakAmount = 20;
		}
		
		if (tweakAmount < -10) {
			tweakAmount = -20;
		}
		
		if (tweakAmount > 0) {
			this.scrollX += tweakAmount / 5 + 1;
		} else if (tweakAmount < 0) {
			this.scrollX += tweakAmount / 5 - 1;
		}
		
		// Background pieces: first, middle and last segment images
		for(int i = scrollX; i < scrollX + GameCanvas.m_instance.getWidth(); i += 110) {
			int index = i / 110;
			// Snaps to the 110-wide tile start at or before scrollX. Image 0 is the first tile, 2
			// the last, and 1 the rest. Image 1 stands in for a missing image, and a white box is
			// drawn if that is missing too.
			i = index * 110;
			
			if (index == Stage.segmentCounts[this.levelIndex] - 1) {
				index = 2;
			} else if (index > 0) {
				index = 1;
			}
			
			if (this.images[index] == null) {
				index = 1;
			}
			
			if (this.images[index] != null) {
				g.drawImage(this.images[index], -(this.scrollX - i), 44, 20);
			} else {
				g.setColor(0xFFFFFF);
				g.fillRect(-(this.scrollX - i), 44, 120, 160);
			}
		}
		
		if (this.goal != null) {
			this.goal.draw(g);
		}
		
		// Shown while the timer is 5 to 10, hidden for 0 to 4.
		if (this.hintTimer >= 5) {
			GameCanvas.m_sprites.drawFrame(g, 29, this.levelWidth - this.scrollX - 1, 82, Graphics.RIGHT | Graphics.VCENTER);
		}
	}
	
	public static final int[] segmentCounts = new int[] {
		7, 9, 12, 15
	};
	
	public final void loadLevel(int index) throws Exception {
		if (this.levelIndex == index) {
			return;
		}
		
		this.levelIndex = -1;
		this.scrollX = 0;
		this.levelWidth = Stage.segmentCounts[index] * 110;
		unload();
		this.images[0] = null;
		
		for (int i = 0; i < 3; i++) {
			String name = "/bg" + index + i + ".png";
			
			try {
				System.gc();
				// A missing image leaves its slot null, and draw falls back.
				this.images[i] = Image.createImage(name);
			} catch (Exception x) {
				System.out.println("e.getMessage == " + x.getMessage());
			}
			
			GameCanvas.m_instance.advanceLoading();
		}
		
		this.enemyCount = Stage.enemyCounts[index];
		
		for (int i = 0; i < this.enemyCount; i++) {
			// For level 0, a width of 770 over 3 enemies gives 256, so positions 226, 482 and 738.
			this.enemyPositions[i] = 110 * Stage.segmentCounts[index] / this.enemyCount * (i + 1) - 30;
		}
		
		Stage.currentBoss = this.bosses[index];
		
		int goalRow = 3;
		
		if (index == 0) {
			goalRow = 1;
		} else if (index == 1) {
			goalRow = 0;
		}
		
		this.goal = new Sway(this.levelWidth / 2, goalRow);
		this.levelIndex = index;
		this.hintTimer = -1;
	}
	
	public final void unload() {
		for (int i = 0; i < 3; i++) {
			this.images[i] = null;
		}
		
		Stage.currentBoss = null;
		this.goal = null;
		System.gc();
	}
	
	public final void update() {
		if (this.goal != null) {
			this.goal.advance();
		}
		
		if (this.hintTimer > 0) {
			this.hintTimer--;
		} else  if (this.hintTimer == 0) {
			// Once no opponent is active and no enemies remain, the timer starts at 4, counts down
			// to 0, resets to 10 and repeats, so the hint blinks.
			this.hintTimer = 10;
		} else if (GameCanvas.m_instance.m_enemy == null && !this.hasEnemiesLeft()) {
			this.hintTimer = 4;
		}
	}
	
	public final void load(DataInputStream ds) throws Exception {
		// -1 forces loadLevel to reload even the same level; the saved scroll, enemies and goal
		// then replace its defaults. The caller must already have read the tag.
		this.levelIndex = -1;
		
		int readLevel = ds.readInt();
		this.loadLevel(readLevel);
		this.scrollX = ds.readInt();
		System.out.println("offset - " + this.scrollX);
		this.enemyCount = ds.readInt();
		System.out.println("enemiesLength - " + this.enemyCount);
		
		for (int i = 0; i < this.enemyCount; i++) {
			this.enemyPositions[i] = ds.readInt();
			System.out.println("enemies[" + i + "] = " + this.enemyPositions[i]);
		}
		
		int xPosition = ds.readInt();
		if (xPosition < 0) {
			this.goal = null;
			return;
		}
		
		int phase = ds.readInt();
		this.goal = new Sway(xPosition, phase);
	}
	
	public final void save(DataOutputStream ds) throws Exception {
		ds.writeUTF("level");
		ds.writeInt(this.levelIndex);
		ds.writeInt(this.scrollX);
		ds.writeInt(this.enemyCount);
		
		for (int i = 0; i < this.enemyCount; i++) {
			ds.writeInt(this.enemyPositions[i]);
		}
		
		if (this.goal == null) {
			// -1 marks no goal; load reads a phase only for a non-negative x.
			ds.writeInt(-1);
		} else {
			ds.writeInt(this.goal.baseX);
			ds.writeInt(this.goal.phase);
		}
	}
	
	public final boolean hasEnemiesLeft() {
		for(int i = 0; i < this.enemyCount; i++) {
			// Positions of zero or less count as cleared.
			if (this.enemyPositions[i] > 0)	{
				return true;
			}
		}
		
		return false;
	}
	
	public Image[] images = new Image[3];
	public int levelWidth = 0;
	public int scrollX = 0;
	public int levelIndex = -1;
	public int[] enemyPositions = new int[10];
	public int enemyCount = 0;
	public static final int[] enemyCounts = new int[] {
		3, 4, 5, 6
	};
	public Sway goal;
	public int hintTimer;
	
	public final String getLevelName() {
		return GameData.levelNames[this.levelIndex];
	}
	
	public Stage() {
		
		Stage.soldier = new Boss(0);
		GameCanvas.m_instance.advanceLoading();
		
		for(int i = 0; i < GameCanvas.MAX_LEVEL_COUNT; i++)	{
			this.bosses[i] = new Boss(i + 1);
			GameCanvas.m_instance.advanceLoading();
		}
	}
	
	public static Boss soldier = null;
	public static Boss currentBoss = null;
	public Boss[] bosses = new Boss[GameCanvas.MAX_LEVEL_COUNT];
}
