/*
 * Runs the player fighter as a table-driven state machine. Each mode picks an animation sheet, a
 * sequence and a speed. Input read from GameCanvas on each update chooses the next mode, which is
 * applied only when the current animation finishes. update also moves the fighter by per-frame
 * advances within level and enemy limits, and rolls combo hits against the enemy. takeDamage
 * starts a short hit flash that draw overlays, and frameCount links update, draw, canAct and
 * takeDamage.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Fighter
{

	/**
	 * Reads fields in save's order but not the leading tag string, so the stream must already be
	 * past it. setMode runs before nextMode is read because setMode overwrites nextMode with the
	 * row default.
	 */
	public final void load(DataInputStream stream)
		throws Exception
	{
		sheetIndex = -1;
		setSheet(stream.readInt());
		setMode(stream.readInt());
		nextMode = stream.readInt();
		health = stream.readInt();
		posX = stream.readInt();
	}

	public final void save(DataOutputStream stream)
		throws Exception
	{
		stream.writeUTF("player");
		stream.writeInt(sheetIndex);
		stream.writeInt(mode);
		stream.writeInt(nextMode);
		stream.writeInt(health);
		stream.writeInt(posX);
	}

	public final void reset()
	{
		speed = 1;
		posX = 20;
		posY = 0;
		health = 150;
		setMode(0);
	}

	public final void update(int elapsedTime)
	{
		if(mode == combo_mode)
		{
			// The combo mode rolls for a hit only on frame 2.
			if(GameCanvas.m_instance.m_enemy != null && selectedSheet.frameIndex == 2)
			{
				// Hit chance rises from 50 at distance 0 to 100 at the weapon's reach, then falls
				// to 0 at 1.5 times reach. With reach 40, offset 20 gives 75, offset 50 gives
				// 100*(60-50)/(60-40) = 50, and offset 60 or more gives no hit.
				int opponentOffset = GameCanvas.m_instance.m_enemy.posX - posX;
				int strikeLimit = GameData.weaponReaches[sheetIndex];
				int chance = 0;
				if(opponentOffset <= strikeLimit)
					chance = (50 * opponentOffset) / strikeLimit + 50;
				else
				{
					int adjustedFar = (3 * strikeLimit) / 2;
					chance = (100 * (adjustedFar - opponentOffset)) / (adjustedFar - strikeLimit);
				}
				// struck allows one damage roll per animation cycle and is cleared when the sheet
				// completes.
				if(chance > 0 && struck == 0)
				{
					struck++;
					// next() returns 0..32767, so the roll is 0..chance-1, then scaled by the
					// weapon's percentage.
					int damage = (((int)GameCanvas.m_random.next() % chance) * GameData.weaponDamageScales[sheetIndex]) / 100;
					if(damage > 0)
						GameCanvas.m_instance.m_enemy.takeDamage(damage);
				}
			}
		}
		// A dead fighter ignores input. With no input, nextMode falls back to the row default in
		// column 3 unless a die, delay or combo transition is pending.
		if(health > 0)
		{
			// Inputs are checked in the order left, right, menu up, attack, block. Columns 4 to 8
			// hold each input's target mode, and -1 ignores that input.
			if(GameCanvas.m_instance._leftDown)
			{
				if(stateTable[mode][4] >= 0)
					nextMode = stateTable[mode][4];
			} else
			if(GameCanvas.m_instance._rightDown)
			{
				// With no active opponent, right from mode 9 leads to mode 1. Otherwise moving
				// right needs at least 20 pixels of room to the enemy.
				if(mode == 9 && !GameCanvas.m_instance.isOpponentActive())
					nextMode = 1;
				else
				if(stateTable[mode][5] >= 0 && (!GameCanvas.m_instance.isOpponentActive() || posX < GameCanvas.m_instance.m_enemy.posX - 20))
					nextMode = stateTable[mode][5];
			} else
			if(GameCanvas.m_instance._menuUpDown)
			{
				if(stateTable[mode][6] >= 0)
					nextMode = stateTable[mode][6];
			} else
			if(GameCanvas.m_instance._attackPressed)
			{
				if(stateTable[mode][7] >= 0)
					nextMode = stateTable[mode][7];
			} else
			if(GameCanvas.m_instance.m_blockPressed)
			{
				if(stateTable[mode][8] >= 0)
					nextMode = stateTable[mode][8];
			} else
			if(nextMode != die_mode && nextMode != delay_mode && nextMode != combo_mode)
				nextMode = stateTable[mode][3];
		}
		// Sequence and frame are captured before advance moves on, so movement uses the advance of
		// the frame just finished.
		SpriteSheet sequence = activeSheet.currentSequence();
		int lastFrame = activeSheet.frameIndex;
		if(activeSheet.advance(elapsedTime))
		{
			// Negative speed moves back and zero holds still. posX stays at least 20, and while an
			// opponent is active it stays within levelWidth-40 and at least 20 left of the enemy.
			posX += speed * sequence.advances[lastFrame];
			if(posX < 20)
				posX = 20;
			if(GameCanvas.m_instance.isOpponentActive())
			{
				if(posX > GameCanvas.m_instance.m_level.levelWidth - 40)
					posX = GameCanvas.m_instance.m_level.levelWidth - 40;
				else
				if(posX > GameCanvas.m_instance.m_enemy.posX - 20)
					posX = GameCanvas.m_instance.m_enemy.posX - 20;
			}
			// Modes change only at animation end, so input waits in nextMode until then.
			if(activeSheet.isComplete())
			{
				setMode(nextMode);
				struck = 0;
			}
		}
		frameCount++;
	}

	public final void draw(Graphics g, int scrollx, int scrolly)
	{
		// The delay mode is never drawn.
		if(mode == delay_mode)
			return;
		SpriteSheet sequence = activeSheet.currentSequence();
		int lastFrame = activeSheet.frameIndex;
		int xaligned = (posX - scrollx + sequence.offsetX[lastFrame]) - activeSheet.offsetX;
		int yaligned = (posY + scrolly) - activeSheet.offsetY + sequence.offsetY[lastFrame];
		// A frame whose image failed to build is drawn as a white box with an asterisk at a fixed
		// corner. Anchor 20 is TOP|LEFT.
		if(sequence.frames[lastFrame] != null)
			g.drawImage(sequence.frames[lastFrame], xaligned, yaligned, 20);
		else
		{
			g.setColor(0xffffff);
			g.fillRect(0, 20, 20, 20);
			g.setColor(0);
			g.drawString("*", 0, 20, 20);
		}
		// takeDamage resets frameCount to 0, so for the next few updates a flash frame from
		// normalFrames (base 39) or blockFrames (base 42) is drawn above the fighter.
		if(hitType == 0)
		{
			if(frameCount < normalFrames.length)
				GameCanvas.m_sprites.drawFrame(g, 39 + normalFrames[frameCount], posX - scrollx + 3, scrolly - 25, 3);
		} else
		if(frameCount < blockFrames.length)
			GameCanvas.m_sprites.drawFrame(g, 42 + blockFrames[frameCount], (posX - scrollx) + 3, scrolly - 32, 3);
	}

	public final boolean canAct()
	{
		// && binds tighter than ||, so this is true on any even count or once frameCount reaches
		// 3. During a flash only frameCount 1 returns false.
		if(hitType == 0 && frameCount >= normalFrames.length || frameCount >= blockFrames.length || frameCount % 2 == 0)
			return true;
		else
			return false;
	}

	public final int getMaxHealth()
	{
		return maxHealth;
	}

	public final int getHealth()
	{
		return health;
	}

	public final void takeDamage(int damage)
	{
		if(mode == die_mode || mode == delay_mode)
			return;
		// Modes 12 to 14 block and take a quarter of the damage, so 7 becomes 1. Any hit does at
		// least 1.
		boolean blocking = mode == 12 || mode == 13 || mode == 14;
		if(blocking)
		{
			damage /= 4;
		}
		if(damage == 0)
			damage++;
		health -= damage;
		// Death only queues die_mode, which takes effect when the current animation completes.
		if(health <= 0)
		{
			nextMode = die_mode;
			System.out.println("nextMode = M_DIE;");
		}
		// Sound plays only if at least 4 updates have passed since the last hit: sound 1 for a
		// clean hit, 0 for a blocked one.
		if(frameCount >= 4)
			GameCanvas.playSound(!blocking ? 1 : 0);
		frameCount = 0;
		hitType = !blocking ? 0 : 1;
	}

	/**
	 * The sheet is chosen before setSequence so the sequence goes to the right sheet. The row
	 * speed also scales movement in update.
	 */
	public final void setMode(int value)
	{
		mode = value;
		nextMode = stateTable[mode][3];
		activeSheet = stateTable[mode][0] != 0 ? selectedSheet : mainSheet;
		speed = stateTable[mode][2];
		activeSheet.setSequence(stateTable[mode][1], speed);
	}

	/**
	 * value must be 0..4, because sheetIndex also indexes GameData's weapon reach and damage
	 * tables.
	 */
	public final void setSheet(int value)
	{
		sheetIndex = value;
		selectedSheet = sheets[sheetIndex];
	}

	public Fighter()
	{
		die_mode = 4;
		combo_mode = 11;
		delay_mode = 15;
		// Each row is one mode. Column 0 picks selectedSheet when nonzero and mainSheet otherwise.
		// Columns 1 to 3 hold the sequence, the speed and the default next mode. Columns 4 to 8
		// hold the modes for left, right, menu up, attack and block.
		stateTable = (new int[][] {
			new int[] {
				0, 0, 0, 6, -1, -1, -1, -1, -1
			}, new int[] {
				0, 1, 1, 2, 3, 2, -1, -1, -1
			}, new int[] {
				0, 2, 1, 3, 3, 2, -1, -1, -1
			}, new int[] {
				0, 3, 1, 0, -1, -1, -1, -1, -1
			}, new int[] {
				0, 5, 1, 15, -1, -1, -1, -1, -1
			}, new int[] {
				0, 4, 1, 6, -1, -1, -1, -1, -1
			}, new int[] {
				1, 0, 1, 9, 10, 8, -1, 11, 12
			}, new int[] {
				1, 0, -1, 0, -1, -1, -1, -1, -1
			}, new int[] {
				1, 2, 1, 9, 10, 8, -1, 11, 12
			}, new int[] {
				1, 1, 0, 9, 10, 8, 7, 11, 12
			}, new int[] {
				1, 2, -1, 9, 10, 8, -1, 11, 12
			}, new int[] {
				1, 3, 1, 9, 10, 8, -1, -1, 12
			}, new int[] {
				1, 4, 1, 13, -1, -1, -1, 14, 13
			}, new int[] {
				1, 5, 0, 14, -1, -1, -1, 14, 13
			}, new int[] {
				1, 4, -1, 9, 10, 8, -1, 11, 12
			}, new int[] {
				0, 5, 0, 15, -1, -1, -1, -1, -1
			}
		});
		mainSheet = null;
		selectedSheet = null;
		activeSheet = null;
		sheets = new AnimatedSprite[NUM_FIGHTER_SHEETS];
		mode = 0;
		hitType = 0;
		// Starting high keeps the flash off and canAct true until the first hit.
		frameCount = 1000;
		posX = posY = 0;
		maxHealth = 150;
		struck = 0;
		normalFrames = (new int[] {
			1, 0, 1, 0
		});
		blockFrames = (new int[] {
			0, 1, 2
		});
		sheetIndex = -1;
		// Reports loading progress once per sheet, six times in all, so GameCanvas.m_instance must
		// already exist.
		mainSheet = new AnimatedSprite();
		mainSheet.loadFromResource(FIGHTER_MAIN_SHEET_PATH);
		GameCanvas.m_instance.advanceLoading();
		for(int i = 0; i < NUM_FIGHTER_SHEETS; i++)
		{
			sheets[i] = new AnimatedSprite();
			sheets[i].loadFromResource(SHEET_PATHS[i]);
			GameCanvas.m_instance.advanceLoading();
		}

		setSheet(0);
	}

	private static final String FIGHTER_MAIN_SHEET_PATH = "/SanSoo.res";
	public static final String SHEET_PATHS[] = {
		"/SanSooKukri.res", "/SanSooClaws.res", "/SanSooKukris.res", "/SanSooSword.res", "/SanSooSwords.res"
	};
	private static final int NUM_FIGHTER_SHEETS = 5;
	public final int die_mode;
	public final int combo_mode;
	public final int delay_mode;
	public final int stateTable[][];
	public AnimatedSprite mainSheet;
	public AnimatedSprite selectedSheet;
	public AnimatedSprite activeSheet;
	public AnimatedSprite sheets[];
	public int mode;
	public int nextMode;
	public int speed;
	public int posX;
	public int posY;
	public int struck;
	public int maxHealth;
	public int health;
	public int hitType;
	public int frameCount;
	public int normalFrames[];
	public int blockFrames[];
	public int sheetIndex;


	
}
