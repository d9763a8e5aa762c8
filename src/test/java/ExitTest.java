/*
 * Drives the shared running MIDlet from the main menu to its Exit item, then expects the exit flag
 * to be set and the MIDlet to stop running.
 */
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitTest extends MidletHarness {

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() throws Exception {
        start();
        toMainMenu();
        // Opening waits until some soft button carries the exit command, so the main menu's
        // commands are on the device first.
        waitFor("the Exit soft key", () -> DeviceFactory.getDevice().getSoftButtons().stream()
                .anyMatch(b -> ((SoftButton) b).getCommand() == GameCanvas.m_exitCmd));
        openItem(GameCanvas.ITEM_EXIT);
        assertTrue(game.m_exitRequested);
        waitFor("the MIDlet to be destroyed", () -> !midletRunning());
        assertFalse(midletRunning());
    }
}
