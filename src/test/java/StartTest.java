/*
 * Starts the game through the harness and checks the state right after startup: the main menu is
 * open, all fourteen loading steps ran, sound slot 3 holds a tone, and new game is selected.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends MidletHarness {

    @Test
    public void startupLoadsFourteenStepsPlaysTone3AndOpensTheMainMenu() throws Exception {
        start();
        assertTrue(midletRunning());
        assertEquals(GameCanvas.STATE_MAIN_MENU, game.m_state);
        assertEquals(14, game.m_loadingStep);
        assertEquals(game.m_loadingStepCount, game.m_loadingStep);
        assertNotNull("startup tone", GameCanvas.m_sounds[3]);
        // The cursor holds a bit index, so shifting 1 by it must yield the new-game item flag.
        assertEquals(GameCanvas.ITEM_NEW_GAME, 1 << game.m_menuCursor[GameCanvas.MENU_MAIN]);
    }
}
