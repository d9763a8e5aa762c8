/**
 * Holds level names, weapon texts and balance tables. The boss tables are indexed by bossType, and
 * Boss reads the chance tables as consecutive bands of a roll from 0 to 99.
 */
public class GameData {
	
	public static final String[] levelNames = new String[] {
		"SOO CAPITOL",
		"ALTAY SHAN",
		"KAZAKHSTAN REFINERY",
		"FORGOTTEN TEMPLE"
	};
	
	public static final String[] weaponDescriptions = new String[] {
		"Nepalese Kukri\nThis is a short, single sided weapon.",
		"Tiger Claws\nThese claws have a brutally fast and wide angled attack rate. Worn in each hand, the Tiger Claws generate the fastest melee attack known to man.",
		"Nepalese Kukris\nThis is a short, single sided weapon. Two have been equipped for a deadly combination.",
		"Soo Blade\nThe Soo Blade has been hailed as the best all-around sword to date, mixing perfect balance and extreme quickness with a long reach.",
		"Soo Blades\nTwo Soo Blades are more powerful than one."
	};
	
	/*=== Game Balance Arrays ===*/
	
	public static final int[] attackRanges = new int[] {
		35, 37, 37, 39, 40
	};
	
	// Damage dealt by boss attacks (percentage scale per boss type)
	public static final int[] damageScales = new int[] {
		9, 15, 22, 26, 32
	};

	public static final int[] healthByType = new int[] {
		50, 80, 115, 130, 160
	};
	
	// AI decision thresholds (per boss type, percentage-based)
	public static final int[] idleChances = new int[] {13, 13, 13, 13, 13};
	/**
	 * This band follows idleChances: with 13 and 4, far rolls from 13 to 16 start state 3.
	 */
	public static final int[] idleChanceRanges = new int[] {4, 4, 4, 4, 4};
	/**
	 * In range while the hero is in combo mode, rolls above this queue state 4, though the
	 * approach bands below can overwrite it.
	 */
	public static final int[] aggroThresholds = new int[] {50, 50, 50, 50, 50};
	public static final int[] approachChances = new int[] {15, 17, 19, 21, 25};
	/**
	 * For type 0 in range, rolls 0 to 14 give state 3 and 15 to 21 give state 2.
	 */
	public static final int[] approachChanceRanges = new int[] {7, 5, 5, 5, 5};
	public static final int[] attackThresholds = new int[] {50, 50, 50, 50, 50};
	public static final int[] attackChanceRanges = new int[] {12, 13, 14, 15, 16};
	/**
	 * In combo mode for type 0, rolls 0 to 49 give state 4, 50 to 64 state 2, and 65 to 76 state
	 * 3.
	 */
	public static final int[] attackChanceSpans = new int[] {15, 15, 15, 15, 15};
	public static final int[] chaseChances = new int[] {12, 14, 16, 18, 20};
	/**
	 * Out of range without combo, type 0 rolls 0 to 11 give state 3 and 12 to 19 give state 2.
	 */
	public static final int[] chaseChanceSpans = new int[] {8, 8, 8, 8, 8};
	// Per weapon (Fighter.sheetIndex, 0 to 4): the hero's reach and damage scale
	public static final int[] weaponReaches = new int[] {26, 29, 26, 33, 36};
	public static final int[] weaponDamageScales = new int[] {15, 18, 23, 21, 23};
	
}
