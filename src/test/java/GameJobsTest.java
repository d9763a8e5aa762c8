/*
 * Plays the game's jobs end to end through the one shared MIDlet: each test starts on the main
 * menu, sends keys and soft-key commands, and waits for game states and fields to change. The
 * helpers below build on the harness's press, command, waitFor and waitState. walkUntil and fight
 * hold keys down across a bounded wait and release them in a finally block, so a failed wait
 * cannot leave a key down for the next test. Some tests set fields directly, such as health, enemy
 * positions or the hero's position, to reach a late point of a level quickly.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test a job of shared/JOBS.md, played through the running MIDlet. */
public class GameJobsTest extends MidletHarness {

    /**
     * Colour the health bars must show at the sampled pixels, as 0xRRGGBB because screen() strips
     * the alpha byte.
     */
    static final int GREY = 0x555555;

    /**
     * Runs before each test: start() launches the MIDlet only on its first call, and toMainMenu
     * puts the shared game back on the main menu with the main cursor index set to 1.
     */
    @Before
    public void mainMenu() throws Exception {
        start();
        toMainMenu();
    }

    /** Walks right with 6 held until the check holds. */
    static void walkUntil(String what, Check check) throws Exception {
        // 6 is held, not pressed, so the hero keeps walking over many run-loop passes until the
        // check holds or 20 s run out.
        game.keyPressed(Canvas.KEY_NUM6);
        try {
            waitFor(what, 20000, check);
        } finally {
            game.keyReleased(Canvas.KEY_NUM6);
        }
    }

    /** Passes a timed screen with a key once its 2 s guard is over. */
    static void skipAfterGuard(int next) throws Exception {
        // A key pressed before the screen's timer passes 2000 ms would fall inside the guard, so
        // the press waits for it.
        waitFor("the key guard", () -> game.m_timer > 2000);
        press(Canvas.KEY_NUM5);
        waitState(next);
    }

    /** Walks right until the next enemy has spawned, and returns it. */
    static Boss nextEnemy() throws Exception {
        // A non-null enemy with no health left does not count, so only a live one ends the walk.
        walkUntil("an enemy to come into view", () -> game.m_enemy != null && game.m_enemy.health > 0);
        return game.m_enemy;
    }

    /** Walks up to the enemy with 6 and hits it with 3 until the check holds. */
    static void fight(Boss enemy, String what, Check check) throws Exception {
        try {
            waitFor(what, 20000, () -> {
                // On each 20 ms poll the hero walks with 6 while the enemy is more than 30 px to
                // its right and strikes with 3 otherwise; the other key is released first so only
                // one is down. Example: enemy at 250 and hero at 200 gives 50 > 30, so 6 is held;
                // at a hero X of 225 the gap is 25 and 3 is held.
                boolean far = enemy.posX - game.m_hero.posX > 30;
                game.keyReleased(far ? Canvas.KEY_NUM3 : Canvas.KEY_NUM6);
                game.keyPressed(far ? Canvas.KEY_NUM6 : Canvas.KEY_NUM3);
                return check.ok();
            });
        } finally {
            // Both keys are released whichever was held last, so neither walking nor striking
            // carries on into the next step.
            game.keyReleased(Canvas.KEY_NUM3);
            game.keyReleased(Canvas.KEY_NUM6);
        }
    }

    @Test
    public void menusMoveTheCursorOverTheirItemsOpenThemAndGoBack() throws Exception {
        // Cursor values are indexes; shifting 1 by the index gives the bit the ITEM_ constants
        // use. 8 and DOWN_KEY move down, 2 and UP_KEY move up.
        press(Canvas.KEY_NUM8);
        assertEquals(GameCanvas.ITEM_LOAD, 1 << game.m_menuCursor[GameCanvas.MENU_MAIN]);
        press(DOWN_KEY);
        assertEquals(GameCanvas.ITEM_INFO, 1 << game.m_menuCursor[GameCanvas.MENU_MAIN]);
        // 2 moves up like UP_KEY, so two steps up from Info land on New game.
        press(Canvas.KEY_NUM2);
        press(UP_KEY);
        assertEquals(GameCanvas.ITEM_NEW_GAME, 1 << game.m_menuCursor[GameCanvas.MENU_MAIN]);
        press(UP_KEY);
        assertEquals("up wraps to the last item", GameCanvas.ITEM_EXIT, 1 << game.m_menuCursor[GameCanvas.MENU_MAIN]);
        press(Canvas.KEY_NUM8);
        assertEquals("down wraps to the first item", GameCanvas.ITEM_NEW_GAME, 1 << game.m_menuCursor[GameCanvas.MENU_MAIN]);

        // openItem steps down with 8 until the cursor is on the item bit, then presses FIRE; the
        // Info menu opens on Credits, and two steps down reach the sound toggle.
        openItem(GameCanvas.ITEM_INFO);
        waitState(GameCanvas.STATE_INFO_MENU);
        assertEquals(GameCanvas.ITEM_CREDITS, 1 << game.m_menuCursor[GameCanvas.MENU_INFO]);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        assertEquals(GameCanvas.ITEM_TOGGLE_SOUND, 1 << game.m_menuCursor[GameCanvas.MENU_INFO]);
        // Back from the Info menu returns to the menu it came from: the main menu here, and the
        // game menu when opened during play below.
        command(GameCanvas.m_backCommand);
        waitState(GameCanvas.STATE_MAIN_MENU);

        newGame();
        // Pause during play opens the game menu on Resume; both Resume and Back must lead back to
        // play.
        command(GameCanvas.m_pauseCommand);
        waitState(GameCanvas.STATE_GAME_MENU);
        assertEquals(GameCanvas.ITEM_RESUME, 1 << game.m_menuCursor[GameCanvas.MENU_GAME]);
        openItem(GameCanvas.ITEM_INFO);
        waitState(GameCanvas.STATE_INFO_MENU);
        command(GameCanvas.m_backCommand);
        waitState(GameCanvas.STATE_GAME_MENU);
        openItem(GameCanvas.ITEM_RESUME);
        waitState(GameCanvas.STATE_PLAY);
        command(GameCanvas.m_pauseCommand);
        waitState(GameCanvas.STATE_GAME_MENU);
        command(GameCanvas.m_backCommand);
        waitState(GameCanvas.STATE_PLAY);
    }

    @Test
    public void newGameScrollsTheStoryThenShowsTheControlsAndTheLevelTitle() throws Exception {
        openItem(GameCanvas.ITEM_NEW_GAME);
        waitState(GameCanvas.STATE_NEW_GAME_CREDITS);
        // 8 is held across several passes so the story's offset can grow past 30 before it is
        // released.
        game.keyPressed(Canvas.KEY_NUM8);
        waitFor("the story to scroll", () -> game.m_creditsY > 30);
        game.keyReleased(Canvas.KEY_NUM8);
        // The offset reached is kept so that going back by more than 10 px shows that 2 scrolls
        // the other way.
        int scrolled = game.m_creditsY;
        game.keyPressed(Canvas.KEY_NUM2);
        waitFor("the story to scroll back", () -> game.m_creditsY < scrolled - 10);
        game.keyReleased(Canvas.KEY_NUM2);

        // Skip jumps from the story straight to the controls screen.
        command(GameCanvas.m_skipCommand);
        waitState(GameCanvas.STATE_NEW_GAME_START);
        assertTrue(message(), message().contains("<left> - move left"));
        // A 5 pressed at once falls within the controls screen's 500 ms guard and must not leave
        // it.
        press(Canvas.KEY_NUM5);
        assertEquals("a key in the first 0.5 s does not skip", GameCanvas.STATE_NEW_GAME_START, game.m_state);
        waitFor("the key guard", () -> game.m_timer > 500);
        press(Canvas.KEY_NUM5);
        waitState(GameCanvas.STATE_LEVEL_LOAD);
        assertEquals("Level 1:\nSOO CAPITOL", message());
        press(Canvas.KEY_NUM5);
        waitState(GameCanvas.STATE_PLAY);
        assertEquals(0, game.m_level.levelIndex);
        assertEquals(150, game.m_hero.getHealth());
        assertEquals(1, game.m_equipedWeaponCount);
    }

    @Test
    public void playingALevelWalksFightsPicksTheItemAndFinishes() throws Exception {
        newGame();
        // The start X is kept to show that the walk to the first enemy moved the hero right.
        int startX = game.m_hero.posX;
        Boss soldier = nextEnemy();
        assertTrue("6 walks right", game.m_hero.posX > startX);
        assertSame(Stage.soldier, soldier);
        assertEquals(GameData.healthByType[0], soldier.getMaxHealth());
        // Pixels are row-major at 176 a row, so 3 * 176 + 3 is x 3, y 3 and 3 * 176 + 172 is x 172
        // on that same row, one point on each of the two bars.
        int[] hud = screen();
        assertEquals("hero's health bar", GREY, hud[3 * 176 + 3]);
        assertEquals("enemy's health bar", GREY, hud[3 * 176 + 172]);

        // Holding 8 must put the hero into mode 12 or 13, the two modes this test accepts as
        // blocking.
        game.keyPressed(Canvas.KEY_NUM8);
        try {
            waitFor("8 to block", () -> game.m_hero.mode == 12 || game.m_hero.mode == 13);
        } finally {
            game.keyReleased(Canvas.KEY_NUM8);
        }

        // Tones are counted from printed Sound: lines, so a landed hit must raise the count above
        // the value taken before the fight.
        int tonesBefore = tones.get();
        fight(soldier, "a hit to cost the soldier health", () -> soldier.getHealth() < soldier.getMaxHealth());
        waitFor("a hit to play a tone", () -> tones.get() > tonesBefore);
        // Health is cut to 1 so the next hit kills the soldier and the fight stays short; once it
        // is gone it must be left in state 6.
        soldier.health = 1;
        fight(soldier, "the soldier to die", () -> game.m_enemy == null);
        assertEquals(6, soldier.state);

        // Zeroing the positions of all enemies leaves none to meet on the walks below.
        for (int i = 0; i < game.m_level.enemyCount; i++) {
            game.m_level.enemyPositions[i] = 0;
        }
        Sway item = game.m_level.goal;
        // Placed 40 px left of the item's base, the hero reaches it with a short walk; the pickup
        // must add weapon 1 as a second equipped weapon and set bit 2 in the owned mask.
        game.m_hero.posX = item.baseX - 40;
        walkUntil("the item to be picked up", () -> game.m_level.goal == null);
        assertEquals(2, game.m_equipedWeaponCount);
        assertEquals(1, game.m_equipedWeapons[1]);
        assertEquals(1 | 2, game.m_weaponsOwned);

        // Placed 10 px before the level's width, the hero needs only a few steps to finish the
        // level.
        game.m_hero.posX = game.m_level.levelWidth - 10;
        walkUntil("the level's end", () -> game.m_state == GameCanvas.STATE_LEVEL_FINISHED);
        assertTrue(message(), message().startsWith("*LEVEL 1 completed\n*Time: "));
        skipAfterGuard(GameCanvas.STATE_LEVEL_SUMMARY);
        assertTrue(message(), message().contains("Total Time: "));
        // After the summary the next title loads level index 1, whose first enemy must have 10
        // more max health than the table's soldier value.
        skipAfterGuard(GameCanvas.STATE_LEVEL_LOAD);
        assertEquals(1, game.m_level.levelIndex);
        press(Canvas.KEY_NUM5);
        waitState(GameCanvas.STATE_PLAY);
        assertEquals("soldiers gain 10 health a level", GameData.healthByType[0] + 10, nextEnemy().getMaxHealth());
    }

    @Test
    public void beatingTheLastBossWinsAndTheNameGoesIntoTheTable() throws Exception {
        // startLevel(3) jumps straight to the title of level index 3 without playing the levels
        // before it.
        game.startLevel(3);
        waitState(GameCanvas.STATE_LEVEL_LOAD);
        press(Canvas.KEY_NUM5);
        waitState(GameCanvas.STATE_PLAY);
        // Every enemy but the last is cleared and the last is moved 100 px ahead of the hero, so
        // the first one met is the level's boss.
        int last = game.m_level.enemyCount - 1;
        for (int i = 0; i < last; i++) {
            game.m_level.enemyPositions[i] = 0;
        }
        game.m_level.enemyPositions[last] = game.m_hero.posX + 100;
        Boss boss = nextEnemy();
        assertSame(Stage.currentBoss, boss);
        assertEquals(4, boss.bossType);
        boss.health = 1;
        fight(boss, "the boss to die", () -> game.m_enemy == null);
        // The level's item is removed so that only the end of the level is left to reach.
        game.m_level.goal = null;
        game.m_hero.posX = game.m_level.levelWidth - 10;
        walkUntil("the level's end", () -> game.m_state == GameCanvas.STATE_LEVEL_FINISHED);
        skipAfterGuard(GameCanvas.STATE_LEVEL_SUMMARY);
        assertTrue(message(), message().contains("*Total Time: "));
        // Here the summary leads to the ending credits instead of a next title, and Skip moves on
        // to name entry.
        skipAfterGuard(GameCanvas.STATE_GAME_OVER_CREDITS);
        command(GameCanvas.m_skipCommand);
        waitState(GameCanvas.STATE_INPUT_NAME);

        // Name entry puts the form on screen in place of the canvas; the rank must be a real row
        // of the table before a name is typed in.
        assertSame(game.m_frm, GameCanvas.m_display.getCurrent());
        int rank = game.m_highScores.rank;
        assertTrue(rank >= 0);
        game.m_tName.setString("Winner");
        // The command is sent with the form as its source, as the form's soft key would; the
        // canvas must come back showing the table.
        game.commandAction(GameCanvas.m_menuCommand, game.m_frm);
        waitState(GameCanvas.STATE_HIGH_SCORES);
        assertSame(game, GameCanvas.m_display.getCurrent());
        assertEquals("Winner", game.m_highScores.names[rank]);
        assertEquals(game.m_highScores.totalTime, game.m_highScores.scores[rank]);
        // A new HighScores reads the stored table, so the name must have reached storage and not
        // only memory.
        assertEquals("the table is saved", "Winner", new HighScores().names[rank]);
        command(GameCanvas.m_menuCommand);
        waitState(GameCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void whenTheHeroDiesTheGameIsOverAndLeadsToTheMainMenu() throws Exception {
        newGame();
        // With health 1, a hit of 5 takes the hero below zero, which must end the level as lost.
        game.m_hero.health = 1;
        game.m_hero.takeDamage(5);
        waitState(GameCanvas.STATE_LEVEL_LOST);
        assertEquals("Game Over.\nTry Again.", message());
        press(Canvas.KEY_NUM5);
        waitState(GameCanvas.STATE_MAIN_MENU);
    }

    /**
     * The 150 ms sleep lets a run-loop pass that began before the pause finish; after that, the
     * game timer must not move for 500 ms.
     */
    static void assertTimeStandsStill() throws Exception {
        Thread.sleep(150);
        long before = game.m_gameTimer;
        Thread.sleep(500);
        assertEquals(before, game.m_gameTimer);
    }

    /**
     * Time counted over 400 ms of sleep must be positive and below pausedMillis; callers pass 600,
     * which the pause of about 650 ms would exceed if it were counted.
     */
    static void assertTimeRunsWithoutThePause(long pausedMillis) throws Exception {
        long before = game.m_gameTimer;
        Thread.sleep(400);
        long counted = game.m_gameTimer - before;
        assertTrue("counted " + counted, counted > 0 && counted < pausedMillis);
    }

    @Test
    public void pauseStopsPlayAndItsTimeUntilResumed() throws Exception {
        newGame();
        command(GameCanvas.m_pauseCommand);
        waitState(GameCanvas.STATE_GAME_MENU);
        assertTimeStandsStill();
        command(GameCanvas.m_backCommand);
        waitState(GameCanvas.STATE_PLAY);
        assertTimeRunsWithoutThePause(600);

        // hideNotify must switch play to the game menu at once, with no wait.
        game.hideNotify();
        assertEquals(GameCanvas.STATE_GAME_MENU, game.m_state);
        game.showNotify();
        // After showNotify, FIRE on the game menu must bring play back.
        press(FIRE_KEY);
        waitState(GameCanvas.STATE_PLAY);

        // pauseApp must freeze the game timer and startApp must leave the game in play with its
        // timer running again.
        game.m_midlet.pauseApp();
        assertTimeStandsStill();
        game.m_midlet.startApp();
        assertEquals(GameCanvas.STATE_PLAY, game.m_state);
        assertTimeRunsWithoutThePause(600);
    }

    @Test
    public void saveAndLoadRestoreTheGameWithItsEnemy() throws Exception {
        // Load must show a message instead of starting a game when no game is stored.
        openItem(GameCanvas.ITEM_LOAD);
        waitFor("the message", () -> game.m_state == GameCanvas.STATE_MESSAGE);
        assertEquals("No game has been saved.", message());
        command(GameCanvas.m_menuCommand);
        waitState(GameCanvas.STATE_MAIN_MENU);

        newGame();
        // Weapon and time fields get marked values before the save and other values after it, so
        // the load can be seen to restore each one.
        game.m_equipedWeapons[1] = 3;
        game.m_equipedWeaponCount = 2;
        game.m_highScores.levelTimes[0] = 77;
        nextEnemy();
        // Positions are taken once the hero stands in mode 9; the enemy may still drift, so its
        // position is only checked to within 12 px after loading.
        waitFor("the hero to stand", () -> game.m_hero.mode == 9);
        command(GameCanvas.m_pauseCommand);
        waitState(GameCanvas.STATE_GAME_MENU);
        Boss enemy = game.m_enemy;
        int heroX = game.m_hero.posX, enemyX = enemy.posX, enemyHealth = enemy.health;
        int[] positions = game.m_level.enemyPositions.clone();
        long time = game.m_gameTimer;
        openItem(GameCanvas.ITEM_SAVE);
        waitFor("the message", () -> game.m_state == GameCanvas.STATE_MESSAGE);
        assertEquals("Game Saved.", message());
        // The message must give way to the game menu within 5 s without any key.
        waitState(GameCanvas.STATE_GAME_MENU, 5000);

        openItem(GameCanvas.ITEM_MAIN_MENU);
        waitState(GameCanvas.STATE_MAIN_MENU);
        // Leaving for the main menu must clear the current boss; the fields below are then
        // overwritten so the load must rewrite each of them.
        assertNull(Stage.currentBoss);
        game.m_equipedWeaponCount = 1;
        game.m_highScores.levelTimes[0] = 0;
        game.m_hero.posX = 300;
        enemy.posX = 600;
        enemy.health = 3;

        openItem(GameCanvas.ITEM_LOAD);
        waitState(GameCanvas.STATE_PLAY);
        // The loaded game must reuse the same enemy object and put its health back, and the game
        // timer must be within 1 s of the saved value.
        assertSame(enemy, game.m_enemy);
        assertEquals(enemyHealth, enemy.health);
        assertTrue(Math.abs(enemy.posX - enemyX) <= 12);
        assertEquals(heroX, game.m_hero.posX);
        assertArrayEquals(positions, game.m_level.enemyPositions);
        assertEquals(0, game.m_level.levelIndex);
        assertNotNull(game.m_level.goal);
        assertEquals(2, game.m_equipedWeaponCount);
        assertEquals(3, game.m_equipedWeapons[1]);
        assertEquals(77, game.m_highScores.levelTimes[0]);
        assertTrue(game.m_gameTimer >= time && game.m_gameTimer < time + 1000);
    }

    @Test
    public void changeWeaponShowsThePickedUpWeaponsAndEquipsTheSelectedOne() throws Exception {
        newGame();
        // Weapon 3 in the second slot gives the weapon screen two entries; 6 moves right and stops
        // on the last one.
        game.m_equipedWeapons[1] = 3;
        game.m_equipedWeaponCount = 2;
        press(Canvas.KEY_STAR);
        waitState(GameCanvas.STATE_CHANGE_WEAPON);
        assertEquals("Nepalese Kukri", game.m_weaponInfoLines[0]);
        press(Canvas.KEY_NUM6);
        assertEquals(1, game.m_selectedWeapon);
        assertEquals("Soo Blade", game.m_weaponInfoLines[0]);
        press(Canvas.KEY_NUM6);
        assertEquals("no weapon past the last", 1, game.m_selectedWeapon);
        press(Canvas.KEY_NUM8);
        // One 8 scrolls the description by one line spacing, capped at the largest scroll offset.
        assertEquals(Math.min(game.m_lineSpacing, game.m_scrollOffsetMax), game.m_scrollOffset);
        command(GameCanvas.m_backCommand);
        waitState(GameCanvas.STATE_PLAY);
        // Back leaves without equipping, so the sheet index stays 0; the start-menu command
        // instead equips the selected weapon, giving sheet index 3.
        assertEquals("Back leaves the weapon", 0, game.m_hero.sheetIndex);

        press(Canvas.KEY_STAR);
        waitState(GameCanvas.STATE_CHANGE_WEAPON);
        press(Canvas.KEY_NUM6);
        command(GameCanvas.m_startMenuCommand);
        waitState(GameCanvas.STATE_PLAY);
        assertEquals(3, game.m_hero.sheetIndex);

        command(GameCanvas.m_pauseCommand);
        waitState(GameCanvas.STATE_GAME_MENU);
        // Opened from the game menu, the screen starts on the weapon held; 4 moves back to the
        // first one and FIRE equips it and returns to the game menu.
        openItem(GameCanvas.ITEM_CHANGE_WEAPON);
        waitState(GameCanvas.STATE_CHANGE_WEAPON);
        assertEquals("opens on the weapon held", 1, game.m_selectedWeapon);
        press(Canvas.KEY_NUM4);
        press(FIRE_KEY);
        waitState(GameCanvas.STATE_GAME_MENU);
        assertEquals(0, game.m_hero.sheetIndex);
    }

    @Test
    public void helpCreditsAndAboutScrollAndReturn() throws Exception {
        openItem(GameCanvas.ITEM_HELP);
        waitState(GameCanvas.STATE_HELP);
        // The help text scrolls with no key held: the offset passes 5 while the test only waits.
        waitFor("the help to scroll", () -> game.m_creditsY > 5);
        assertTrue(game.m_creditLines[0].startsWith("Use the joystick"));
        command(GameCanvas.m_menuCommand);
        waitState(GameCanvas.STATE_MAIN_MENU);

        newGame();
        // Help opened by its command during play must return to play, not to the main menu.
        command(GameCanvas.m_helpCommand);
        waitState(GameCanvas.STATE_HELP);
        command(GameCanvas.m_menuCommand);
        waitState(GameCanvas.STATE_PLAY);

        // toMainMenu forces the main menu straight from play.
        toMainMenu();
        openItem(GameCanvas.ITEM_INFO);
        waitState(GameCanvas.STATE_INFO_MENU);
        openItem(GameCanvas.ITEM_CREDITS);
        waitState(GameCanvas.STATE_CREDITS);
        assertEquals("*NORTHWIND TEAM", game.m_creditLines[0]);
        command(GameCanvas.m_menuCommand);
        waitState(GameCanvas.STATE_INFO_MENU);
        openItem(GameCanvas.ITEM_ABOUT);
        waitState(GameCanvas.STATE_ABOUT);
        assertEquals("New Legends(TM)", game.m_creditLines[0]);
        // Holding 8 on the About screen must lead back to the Info menu within 15 s.
        game.keyPressed(Canvas.KEY_NUM8);
        try {
            waitState(GameCanvas.STATE_INFO_MENU, 15000);
        } finally {
            game.keyReleased(Canvas.KEY_NUM8);
        }
    }

    @Test
    public void highScoresShowTheStoredTable() throws Exception {
        openItem(GameCanvas.ITEM_HIGH_SCORES);
        waitState(GameCanvas.STATE_HIGH_SCORES);
        // A new HighScores reads the stored table, which the screen's copy must match row for row.
        HighScores stored = new HighScores();
        assertArrayEquals(stored.names, game.m_highScores.names);
        assertArrayEquals(stored.scores, game.m_highScores.scores);
        assertEquals(8, game.m_highScores.names.length);
        // Painting is done only to show that the table screen draws without throwing.
        screen();
        command(GameCanvas.m_backCommand);
        waitState(GameCanvas.STATE_MAIN_MENU);
        // Leaving the table must reset the rank to -1, so no row is left as the latest entry.
        assertEquals(-1, game.m_highScores.rank);
    }

    @Test
    public void soundTogglesWithPoundAndTheInfoMenuAndIsKept() throws Exception {
        assertTrue(game.m_soundEnabled);
        // # flips the sound flag and stamps m_soundToggledAt, which must lie within the last
        // second.
        press(Canvas.KEY_POUND);
        assertFalse(game.m_soundEnabled);
        long shown = System.currentTimeMillis() - game.m_soundToggledAt;
        assertTrue(shown >= 0 && shown < 1000);
        int before = tones.get();
        // With sound off, playSound must print no Sound: line, so the tone count stays the same.
        GameCanvas.playSound(1);
        assertEquals("sound off plays nothing", before, tones.get());
        // Reloading the setting must read back off, which shows the toggle was stored.
        game.loadSoundSetting();
        assertFalse("kept for the next run", game.m_soundEnabled);

        openItem(GameCanvas.ITEM_INFO);
        waitState(GameCanvas.STATE_INFO_MENU);
        // The Info menu's sound item flips the flag back on, after which one tone is counted and
        // the stored value reads on.
        openItem(GameCanvas.ITEM_TOGGLE_SOUND);
        assertTrue(game.m_soundEnabled);
        GameCanvas.playSound(1);
        assertEquals(before + 1, tones.get());
        game.loadSoundSetting();
        assertTrue(game.m_soundEnabled);
    }
}
