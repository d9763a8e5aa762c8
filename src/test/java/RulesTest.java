/*
 * Checks the rules the game's jobs rest on, one at a time, inside the running MIDlet so that code
 * needing the device, fonts or record store can run. The areas checked are the high-score table's
 * ranking, time formatting, messages and storage; the CRC-32; how sprite animations load and step;
 * level loading and view scrolling; damage; and text wrapping. Most tests build their own objects.
 * The level and damage tests borrow the game's m_level and m_hero, and the level test unloads its
 * level in a finally block.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, run inside the started MIDlet. */
public class RulesTest extends MidletHarness {

    /**
     * Starts the shared MIDlet on first use and returns it to the main menu, since the name-form
     * test moves it to other states.
     */
    @Before
    public void mainMenu() throws Exception {
        start();
        toMainMenu();
    }

    /**
     * Builds a table with names a to h; callers pass eight times to match the eight names.
     */
    static HighScores table(long... scores) {
        HighScores hs = new HighScores();
        hs.scores = scores;
        hs.names = new String[] {"a", "b", "c", "d", "e", "f", "g", "h"};
        return hs;
    }

    @Test
    public void insertScoreRanksLowerTimesHigherTiesBelowAndDropsTheLast() {
        // Times rank lowest first. Inserting 250 into 100 to 800: it follows 200, so it gets rank
        // 2, the rows below shift down one, 800 drops off, and the new row is named Player.
        HighScores hs = table(100, 200, 300, 400, 500, 600, 700, 800);
        assertEquals(2, hs.insertScore(250));
        assertArrayEquals(new long[] {100, 200, 250, 300, 400, 500, 600, 700}, hs.scores);
        assertArrayEquals(new String[] {"a", "b", "Player", "c", "d", "e", "f", "g"}, hs.names);
        // With 300 at index 3, a second 300 goes below it at 4; 50 beats every time and takes 0;
        // 10000 is slower than the last and gives -1, also kept in rank.
        assertEquals("a tie goes below", 4, hs.insertScore(300));
        assertEquals("c", hs.names[3]);
        assertEquals(0, hs.insertScore(50));
        assertEquals(-1, hs.insertScore(10000));
        assertEquals(-1, hs.rank);
        // 799 beats only the last time, 800, so it takes row 7.
        assertEquals(7, table(100, 200, 300, 400, 500, 600, 700, 800).insertScore(799));
    }

    @Test
    public void formatTimeShowsMinutesAndSeconds() {
        // Zero shows as dashes for no time; 125 s is 2 min 5 s, and minutes are not capped at two
        // digits, so 6000 s gives 100:00.
        assertEquals("--:--", HighScores.formatTime(0));
        assertEquals("00:07", HighScores.formatTime(7));
        assertEquals("02:05", HighScores.formatTime(125));
        assertEquals("100:00", HighScores.formatTime(6000));
    }

    @Test
    public void levelCompleteMessageTellsARecordFromASlowerTime() {
        HighScores hs = new HighScores();
        // The first time of a level becomes its best; a faster one ends with RECORD BREAKER and
        // replaces it; an equal or slower one ends with the stored fastest time and leaves it,
        // while levelTimes keeps the latest run.
        String first = hs.levelCompleteMessage(1, 100);
        assertTrue(first, first.endsWith("completed\n*Time: 01:40"));
        assertEquals(100, hs.bestTimes[1]);
        assertTrue(hs.levelCompleteMessage(1, 90).endsWith("\n\nRECORD BREAKER"));
        assertEquals(90, hs.bestTimes[1]);
        assertTrue(hs.levelCompleteMessage(1, 90).endsWith("\n\nFastest time: 01:30"));
        assertTrue(hs.levelCompleteMessage(1, 120).endsWith("\n\nFastest time: 01:30"));
        assertEquals(90, hs.bestTimes[1]);
        assertEquals("the last run is kept", 120, hs.levelTimes[1]);
    }

    @Test
    public void levelSummaryMarksThePlayedLevelsAndTotalsTheTimes() {
        HighScores hs = new HighScores();
        // Levels up to the given index get a * mark, zeros show as dashes, and the total 60 + 120
        // = 180 s is kept in totalTime and shown as 03:00; with index 3 the Total Time line is
        // marked too.
        hs.levelTimes = new long[] {60, 120, 0, 0};
        assertEquals("*LEVEL 1 = 01:00\n*LEVEL 2 = 02:00\nLEVEL 3 = --:--\nLEVEL 4 = --:--\n\nTotal Time: 03:00",
                hs.buildLevelSummary(1));
        assertEquals(180, hs.totalTime);
        hs.levelTimes = new long[] {60, 120, 30, 30};
        assertTrue(hs.buildLevelSummary(3).endsWith("*LEVEL 4 = 00:30\n\n*Total Time: 04:00"));
        hs.clearLevelTimes();
        assertArrayEquals(new long[4], hs.levelTimes);
    }

    @Test
    public void theTableIsKeptInTheRecordStore() {
        // save writes names, scores and best times, and a new HighScores loads them back; level
        // times read as zero here.
        HighScores hs = table(10, 20, 30, 40, 50, 60, 70, 80);
        hs.bestTimes[2] = 33;
        hs.save();
        HighScores again = new HighScores();
        assertArrayEquals(hs.names, again.names);
        assertArrayEquals(hs.scores, again.scores);
        assertEquals(33, again.bestTimes[2]);
        assertEquals(0, again.levelTimes[2]);
    }

    @Test
    public void aWinRankingEighthOpensTheNameForm() throws Exception {
        // The total is set before the ending state, which must rank it into row 7; rank is counted
        // from 0, so the form shows it as #8, and exactly one Player row must be inserted.
        game.m_highScores.totalTime = 2100;
        game.setState(GameCanvas.STATE_ENDGAME_CONGRATULATIONS);
        waitState(GameCanvas.STATE_INPUT_NAME);
        assertEquals(7, game.m_highScores.rank);
        assertTrue(((StringItem) game.m_frm.get(0)).getText().endsWith("This is the #8 time!"));
        assertEquals("one new entry", 1, Arrays.stream(game.m_highScores.names).filter("Player"::equals).count());
        // Confirming the form with the menu command keeps the default name Player, as none was
        // typed, and shows the table.
        game.commandAction(GameCanvas.m_menuCommand, game.m_frm);
        waitState(GameCanvas.STATE_HIGH_SCORES);
        assertEquals("Player", game.m_highScores.names[7]);
        assertEquals(2100, game.m_highScores.scores[7]);
    }

    @Test
    public void crc32MatchesJavaUtilZip() {
        // Compares Crc32 with java.util.zip.CRC32 on 4096 seeded random bytes, then after reset on
        // 3 bytes at offset 10; CRC32 returns an unsigned long, cast to int to compare.
        byte[] data = new byte[4096];
        new Random(7).nextBytes(data);
        Crc32 crc = new Crc32();
        crc.update(data, 0, data.length);
        CRC32 expected = new CRC32();
        expected.update(data);
        assertEquals((int) expected.getValue(), crc.getValue());
        crc.reset();
        crc.update(data, 10, 3);
        expected.reset();
        expected.update(data, 10, 3);
        assertEquals((int) expected.getValue(), crc.getValue());
    }

    static AnimatedSprite sprites(String path) {
        AnimatedSprite sprite = new AnimatedSprite();
        // loadSprites reports success as a boolean, asserted with the resource path as the failure
        // message.
        assertTrue(path, sprite.loadSprites(new DataInputStream(RulesTest.class.getResourceAsStream(path))));
        return sprite;
    }

    @Test
    public void everyShippedAnimationLoadsIntoFramesOfItsDeclaredSize() {
        // Slot 0 holds the hero's file; arraycopy lays every fighter sheet and every boss resource
        // out after it.
        String[] paths = new String[1 + Fighter.SHEET_PATHS.length + Boss.resourcePaths.length];
        paths[0] = "/SanSoo.res";
        System.arraycopy(Fighter.SHEET_PATHS, 0, paths, 1, Fighter.SHEET_PATHS.length);
        System.arraycopy(Boss.resourcePaths, 0, paths, 1 + Fighter.SHEET_PATHS.length, Boss.resourcePaths.length);
        for (String path : paths) {
            AnimatedSprite sprite = sprites(path);
            // Each frame must exist, match the width and height its sheet declares, and last a
            // positive time.
            for (SpriteSheet sheet : sprite.sequences) {
                assertTrue(path, sheet.frameTotal > 0);
                for (int i = 0; i < sheet.frameTotal; i++) {
                    assertNotNull(path, sheet.frames[i]);
                    assertEquals(path, sheet.widths[i], sheet.frames[i].getWidth());
                    assertEquals(path, sheet.heights[i], sheet.frames[i].getHeight());
                    assertTrue(path, sheet.durations[i] > 0);
                }
            }
        }

        // A stream may hand out fewer bytes than a frame asks for, as a jar's inflater does.
        AnimatedSprite whole = sprites("/SanSoo.res"), chunked = new AnimatedSprite();
        // Capping each read at 7 bytes makes the loader build each frame from many short reads;
        // the result must match a normal load in durations and have no null frame.
        assertTrue(chunked.loadSprites(new DataInputStream(new FilterInputStream(RulesTest.class.getResourceAsStream("/SanSoo.res")) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        })));
        for (int s = 0; s < whole.sequenceCount; s++) {
            SpriteSheet sheet = chunked.sequences[s];
            assertArrayEquals(whole.sequences[s].durations, sheet.durations);
            for (int i = 0; i < sheet.frameTotal; i++) {
                assertNotNull("frame " + i + " of sequence " + s, sheet.frames[i]);
            }
        }
    }

    @Test
    public void advanceStepsForwardBackwardAndHolds() {
        // setSequence(1, 1) plays sequence 1 forward. With frame duration d, advancing d - 10
        // stays on frame 0; 20 more goes 10 past d, moves to frame 1 and keeps the 10 ms over in
        // frameTimer.
        AnimatedSprite sprite = sprites("/Soldier.res");
        sprite.setSequence(1, 1);
        int frames = sprite.currentSequence().frameTotal;
        int d = sprite.currentSequence().durations[0];
        assertFalse(sprite.advance(d - 10));
        assertTrue(sprite.advance(20));
        assertEquals(1, sprite.frameIndex);
        assertEquals("leftover time carries over", 10, sprite.frameTimer);
        // After frames - 1 further steps of d, the sequence must have wrapped to frame 0 and
        // report complete.
        for (int i = 1; i < frames; i++) {
            assertFalse(sprite.isComplete());
            sprite.advance(d);
        }
        assertTrue("wraps to the first frame", sprite.isComplete());
        assertEquals(0, sprite.frameIndex);

        // Direction -1 starts on the last frame and steps back; after a full cycle it must be
        // complete and on the last frame again.
        sprite.setSequence(1, -1);
        assertEquals(frames - 1, sprite.frameIndex);
        sprite.advance(d);
        assertEquals(frames - 2, sprite.frameIndex);
        for (int i = 1; i < frames; i++) {
            sprite.advance(d);
        }
        assertTrue(sprite.isComplete());
        assertEquals(frames - 1, sprite.frameIndex);

        // Direction 0 holds frame 0: advance returns true once a whole duration has passed, the
        // sequence counts as complete, and the frame stays 0.
        sprite.setSequence(0, 0);
        assertFalse(sprite.advance(sprite.currentSequence().durations[0] - 1));
        assertTrue(sprite.advance(1));
        assertTrue("a held frame completes after one duration", sprite.isComplete());
        assertEquals(0, sprite.frameIndex);
    }

    @Test
    public void loadLevelPlacesEnemiesAndItemAndTheViewStaysInTheLevel() throws Exception {
        // Uses the game's own stage; the finally block unloads it and sets levelIndex to -1, so
        // the shared game is not left holding the test's level.
        Stage stage = game.m_level;
        try {
            stage.loadLevel(0);
            assertEquals(770, stage.levelWidth);
            // Level 0 is 770 px wide, with three enemies at 226, 482 and 738 and its item at 385
            // in phase 1; level 1 has four enemies and an item in phase 0, and each level sets its
            // own boss as current.
            assertArrayEquals(new int[] {226, 482, 738}, Arrays.copyOf(stage.enemyPositions, stage.enemyCount));
            assertEquals(385, stage.goal.baseX);
            assertEquals(1, stage.goal.phase);
            assertSame(stage.bosses[0], Stage.currentBoss);
            assertTrue(stage.hasEnemiesLeft());
            // A zero position counts as a cleared enemy: with two cleared, one is left; with all
            // three cleared, none is.
            stage.enemyPositions[0] = stage.enemyPositions[1] = 0;
            assertTrue(stage.hasEnemiesLeft());
            stage.enemyPositions[2] = 0;
            assertFalse(stage.hasEnemiesLeft());

            stage.loadLevel(1);
            assertEquals(4, stage.enemyCount);
            assertEquals(0, stage.goal.phase);
            assertSame(stage.bosses[1], Stage.currentBoss);

            Graphics g = Image.createImage(176, 144).getGraphics();
            Fighter hero = game.m_hero;
            // With the hero far right, one draw moves scrollX by only 5; 400 draws reach the clamp
            // levelWidth - canvas width, and 400 more with the hero far left bring it back to 0.
            hero.posX = 10000;
            stage.draw(g, hero, null);
            assertEquals("the view moves at most 5 px a frame", 5, stage.scrollX);
            for (int i = 0; i < 400; i++) {
                stage.draw(g, hero, null);
            }
            assertEquals(stage.levelWidth - game.getWidth(), stage.scrollX);
            hero.posX = -500;
            for (int i = 0; i < 400; i++) {
                stage.draw(g, hero, null);
            }
            assertEquals(0, stage.scrollX);
        } finally {
            stage.unload();
            stage.levelIndex = -1;
        }
    }

    @Test
    public void blocksTakeAQuarterEveryHitCostsOneAndTheDyingIgnoreHits() {
        // The boss starts at 50 health. In state 4 a hit of 10 costs a quarter, 2 (48), and a hit
        // of 3, whose quarter is 0, still costs 1 (47); in state 0 the full 10 lands (37). The hit
        // of 37 sets nextState to 5, and hits in states 5 and 6 change nothing, leaving 0.
        Boss boss = new Boss(0);
        boss.spawn(100, 0, 35, 50);
        boss.setState(4);
        boss.takeDamage(10);
        assertEquals(48, boss.health);
        boss.takeDamage(3);
        assertEquals(47, boss.health);
        boss.setState(0);
        boss.takeDamage(10);
        assertEquals(37, boss.health);
        boss.takeDamage(37);
        assertEquals(5, boss.nextState);
        boss.setState(5);
        boss.takeDamage(10);
        boss.setState(6);
        boss.takeDamage(10);
        assertEquals(0, boss.health);

        // The hero follows the same rules from 150 health: in mode 13, 10 costs 2 and 3 costs 1;
        // in mode 9 the full 10 lands; 200 takes it to -63 and sets nextMode to die_mode, and hits
        // in die_mode and delay_mode change nothing.
        Fighter hero = game.m_hero;
        hero.reset();
        hero.setMode(13);
        hero.takeDamage(10);
        assertEquals(148, hero.health);
        hero.takeDamage(3);
        assertEquals(147, hero.health);
        hero.setMode(9);
        hero.takeDamage(10);
        assertEquals(137, hero.health);
        hero.takeDamage(200);
        assertEquals(hero.die_mode, hero.nextMode);
        hero.setMode(hero.die_mode);
        hero.takeDamage(10);
        hero.setMode(hero.delay_mode);
        hero.takeDamage(10);
        assertEquals(-63, hero.health);
    }

    @Test
    public void wrapTextKeepsMarksAndEmptyLinesAndFitsTheWidth() {
        // A leading * and an empty line are kept, and empty or blank text gives null. Long text
        // splits at spaces into lines no wider than 130 px in the small font, and joining them
        // with spaces gives the text back, so no word is lost or broken.
        assertArrayEquals(new String[] {"*Title", "", "body"}, game.wrapText("*Title\n\nbody", 130));
        assertNull(game.wrapText("", 130));
        assertNull(game.wrapText("   ", 130));
        String text = "Defeat all your opponents individually on each of 4 levels in the least amount of time.";
        String[] lines = game.wrapText(text, 130);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, game.m_smallFont.stringWidth(line) <= 130);
        }
        assertEquals(text, String.join(" ", lines));
    }
}
