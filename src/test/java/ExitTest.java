import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitTest extends MidletHarness {

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() throws Exception {
        start();
        toMainMenu();
        openItem(GameCanvas.ITEM_EXIT);
        assertTrue(game.m_exitRequested);
        waitFor("the MIDlet to be destroyed", () -> !midletRunning());
        assertFalse(midletRunning());
    }
}
