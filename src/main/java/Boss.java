/*
 * Drives a boss enemy as a state machine built on AnimatedSprite. setState loads a stateTable row,
 * and advance switches to nextState only when the current sequence finishes. The idle state keeps
 * rewriting nextState from random rolls against GameData bands. takeDamage and the strike step
 * exchange damage with the hero. draw overlays a hit or block flash from the shared sprite sheet
 * while animFrame is low.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Boss extends AnimatedSprite {

	public final void spawn(int posX, int posY, int attackRange, int maxHealth) {
		this.posX = posX;
		this.posY = posY;
		this.attackRange = attackRange;
		this.maxHealth = maxHealth;
		this.health = maxHealth;
		setState(0);
	}
	
	public final void draw(Graphics g, int offX, int offY) {
		
		if (this.state != 6) {
			SpriteSheet s = super.currentSequence();
			// Anchor 20 is TOP|LEFT. The per-frame offset is added and the sheet's offset
			// subtracted, while offY is added where offX is subtracted.
			int renderX = this.posX - offX + s.offsetX[super.frameIndex] - super.offsetX;
			int renderY = offY + this.posY - super.offsetY + s.offsetY[super.frameIndex];
			g.drawImage(s.frames[super.frameIndex], renderX, renderY, 20);
			
			// hitType picks the overlay: 0 runs hitAnimFrames from sprite frame 39, otherwise
			// blockAnimFrames run from frame 42, and flag 3 centres it on the point. animFrame
			// starts at 1000, so nothing shows before the first hit.
			if (this.hitType == 0) {
				if (this.animFrame < this.hitAnimFrames.length) {
					GameCanvas.m_sprites.drawFrame(g, 39 + this.hitAnimFrames[this.animFrame], this.posX - offX + this.hitOffsetX[this.bossType], offY + this.hitOffsetY[this.bossType], 3);
				}
			} else {
				if (this.animFrame < this.blockAnimFrames.length) {
					GameCanvas.m_sprites.drawFrame(g, 42 + this.blockAnimFrames[this.animFrame], this.posX - offX + this.blockOffsetX[this.bossType], offY + this.blockOffsetY[this.bossType], 3);
				}
			}
		}
	}
	
	public static final String[] resourcePaths = new String[] {
		"/Soldier.res",
		"/Earth.res",
		"/Metal.res",
		"/Fire.res",
		"/XaoGon.res"
	};
	
	public final int getMaxHealth() {
		return this.maxHealth;
	}
	
	public final int getHealth() {
		return this.health;
	}
	
	public final void takeDamage(int damage) {
		
		if (this.state != 5 && this.state != 6) {
			// Blocking cuts the damage to a quarter
			if (this.state == 4) {
				damage /= 4;
			}
			
			// Every accepted hit costs at least 1. A blocked 7 becomes 1, and a blocked 3 rounds
			// to 0 and is then raised to 1.
			if (damage == 0) {
				damage++;
			}
			
			this.health -= damage;
			
			if (this.health <= 0) {
				// Death is only queued and takes effect when the current sequence finishes.
				this.nextState = 5;
			}
			
			// The sound plays only when at least four ticks have passed since the previous hit:
			// sound 0 for a blocked hit, 1 otherwise.
			if (this.animFrame >= 4) {
				GameCanvas.playSound(this.state != 4 ? 1 : 0);
			}
			
			this.animFrame = 0;
			this.hitType = this.state == 4 ? 1 : 0;
		}
	}
	
	/**
	 * Reads what save writes after its tag and type, so the caller must already have consumed
	 * those two. posY becomes 0, and a saved health of zero or less goes straight to state 6,
	 * which draw skips.
	 */
	public final void load(DataInputStream ds) throws Exception	{
		this.posX = ds.readInt();
		this.attackRange = ds.readInt();
		this.maxHealth = ds.readInt();
		this.spawn(this.posX, 0, this.attackRange, this.maxHealth);
		this.health = ds.readInt();
		
		if (this.health <= 0) {
			this.setState(6);
		}
	}
	
	public int[] hitAnimFrames = new int[] {
		1, 0, 1, 0
	};
	public int[] blockAnimFrames = new int[] {
		0, 1, 2
	};
	
	public final boolean advance(int frameTime) {
		if (super.advance(frameTime)) {
			final SpriteSheet s = super.currentSequence();
			// The boss moves only on frame steps, by the frame's advance value times speed.
			this.posX += this.speed * s.advances[frameIndex];
			
			if (this.posX < 20) {
				this.posX = 20;
			}
			
			// The right-hand clamp is lifted while the hero is in die or delay mode.
			if (this.posX > GameCanvas.m_instance.m_level.levelWidth - 20 && GameCanvas.m_instance.m_hero.mode != GameCanvas.m_instance.m_hero.die_mode && GameCanvas.m_instance.m_hero.mode != GameCanvas.m_instance.m_hero.delay_mode) {
				this.posX = GameCanvas.m_instance.m_level.levelWidth - 20;
			}
			
			if (super.isComplete()) {
				setState(this.nextState);
			}
		}
		
		if (this.state == 0) {
			// Idle: choose the next action from the distance to the player and a random roll
			final int dX = this.posX - GameCanvas.m_instance.m_hero.posX - this.attackRange;
			// Later assignments win, so the hero-dead choice can be overwritten. For example, type
			// 0 far away: rolls 0 to 12 give state 1, 13 to 16 give state 3, and others keep 0.
			int chance = (int)(GameCanvas.m_random.next() % 100L);
			
			if (GameCanvas.m_instance.m_hero.mode == GameCanvas.m_instance.m_hero.die_mode) {
				this.nextState = 2;
			}
			
			if (dX > 5) {
				if (chance < GameData.idleChances[this.bossType]) {
					this.nextState = 1;
				} else if (chance < GameData.idleChances[this.bossType] + GameData.idleChanceRanges[this.bossType]) {
					this.nextState = 3;
				}
			} else if (dX > -5) {
				if (GameCanvas.m_instance.m_hero.mode == GameCanvas.m_instance.m_hero.combo_mode &&
					chance > GameData.aggroThresholds[this.bossType]) {
					this.nextState = 4;
				}
				
				if (chance < GameData.approachChances[this.bossType]) {
					this.nextState = 3;
				} else if (chance < GameData.approachChances[this.bossType] + GameData.approachChanceRanges[this.bossType]) {
					this.nextState = 2;
				}
			} else {
				if (GameCanvas.m_instance.m_hero.mode == GameCanvas.m_instance.m_hero.combo_mode) {
					if (chance < GameData.attackThresholds[this.bossType]) {
						this.nextState = 4;
					} else if (chance < GameData.attackThresholds[this.bossType] + GameData.attackChanceSpans[this.bossType]) {
						// State 2 is not chosen within 30 of the level's right edge.
						if (this.posX < GameCanvas.m_instance.m_level.levelWidth - 30) {
							this.nextState = 2;
						}
					} else if (chance < GameData.attackThresholds[this.bossType] + GameData.attackChanceSpans[this.bossType] + GameData.attackChanceRanges[this.bossType]) {
						this.nextState = 3;
					}
				} else if (chance < GameData.chaseChances[this.bossType]) {
					this.nextState = 3;
				} else if (chance < GameData.chaseChances[this.bossType] + GameData.chaseChanceSpans[this.bossType]) {
					if (this.posX < GameCanvas.m_instance.m_level.levelWidth - 30) {
						this.nextState = 2;
					}
				}
			}
		} else if (this.state == 3 && super.frameIndex == this.strikeFrame) {
			// Striking frame: the hit chance falls off with distance from the player
			final int distance = this.posX - GameCanvas.m_instance.m_hero.posX;
			int chance;
			
			// With attackRange 35, distance 0 gives 50 and distance 35 gives 100. Beyond that the
			// threshold is 52, so 40 gives 100*12/17 = 70 and 52 or more gives nothing. The roll
			// repeats on every call while the sequence sits on strikeFrame.
			if (distance <= this.attackRange) {
				chance = 50 * distance / this.attackRange + 50;
			} else {
				final int threshold = 3 * this.attackRange / 2;
				chance = 100 * (threshold - distance) / (threshold - this.attackRange);
			}
			
			if (chance > 0) {
				// Takes a random value below chance, scaled by damageScales percent. A roll of 60
				// for type 0 (scale 9) deals 5.
				int blow = ((int)GameCanvas.m_random.next() % chance) * GameData.damageScales[this.bossType] / 100;
				if (blow > 0) {
					GameCanvas.m_instance.m_hero.takeDamage(blow);
				}
			}
		}
		
		this.animFrame++;
		
		if (this.state == 5 && this.animFrame == 6) {
			GameCanvas.playSound(2);
		}
		return true;
	}
	
	public final void save(DataOutputStream ds) throws Exception {
		
		ds.writeUTF("enemy");
		ds.writeInt(this.bossType);
		ds.writeInt(this.posX);
		ds.writeInt(this.attackRange);
		ds.writeInt(this.maxHealth);
		ds.writeInt(this.health);
	}
	
	public final boolean isHitRecovered() {
		return this.hitType == 0 && this.animFrame >= this.hitAnimFrames.length ||
			this.animFrame >= this.blockAnimFrames.length ||
			this.animFrame % 2 == 0;
	}
	
	
	public final void setState(int state) {
		this.state = state;
		this.nextState = this.stateTable[this.state][2];
		this.speed = this.stateTable[this.state][1];
		// Speed doubles as play direction, so state 2 plays backwards and speed-0 states finish
		// after one frame's duration.
		super.setSequence(this.stateTable[this.state][0], this.speed);
	}
	
	public int posX;
	public int posY;
	public int health;
	public int maxHealth;
	public int attackRange;
	public int speed = 1;
	public int state;
	public int nextState;
	// Per state: sequence index, movement direction, state that follows
	public final int[][] stateTable = new int[][] {
		{0, 0, 0},
		{1, 1, 0},
		{1, -1, 0},
		{2, 1, 0},
		{3, 1, 0},
		{4, 1, 6},
		{4, 0, 6}
	};
	public final int[] strikeFrameByType = new int[] {
		1, 2, 1, 3, 2
	};
	public int bossType;
	public int hitType;
	public int animFrame = 1000;
	public int strikeFrame;
	public final int[] blockOffsetX = new int[] {-19, -11, -13, -14, -13};
	public final int[] blockOffsetY = new int[] {-32, -28, -25, -19, -28};
	public final int[] hitOffsetX = new int[] {-3, -2, -2, -2, -3};
	public final int[] hitOffsetY = new int[] {-24, -30, -25, -25, -28};
	
	public Boss(int bossIndex) {
		super();
		// A failed load is only printed; construction continues.
		this.strikeFrame = this.strikeFrameByType[bossIndex];
		
		if (!super.loadFromResource(Boss.resourcePaths[bossIndex])) {
			System.out.println("Boss " + Boss.resourcePaths[bossIndex] + " initialization failed");
		}
		this.bossType = bossIndex;
	}
}
