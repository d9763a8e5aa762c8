/*
 * Runs a side-scrolling fighting game on a MIDP canvas as one state machine: m_state decides what
 * paint draws, how keyPressed and commandAction react, and what the background thread does each
 * frame in run. m_state is assigned only in setState, which clears per-state text, rebuilds the
 * soft-key commands and shifts the two previous states into m_stateOnReturnFromMenu and
 * m_lastState; message, help and weapon screens use these to return. The thread started by the
 * constructor first loads resources, then loops: it scrolls text, counts timers and, in play,
 * updates the level, hero and the single current enemy. Saved games and the sound flag are kept in
 * record stores.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * m_state holds one of these values. paint, keyPressed, commandAction and run each switch on
     * it, and any value a switch does not list falls to that switch's default; STATE_CHANGE_STATE
     * is only set as a pass-through right before STATE_HELP.
     */
    public static final int STATE_INIT_START = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EXIT_CONFIRM = 2;
    static final int STATE_ABOUT = 3;
    static final int STATE_MAIN_MENU = 4;
    static final int STATE_GAME_MENU = 5;
    static final int STATE_INFO_MENU = 6;
    static final int STATE_CREDITS = 7;
    static final int STATE_HIGH_SCORES = 8;
    static final int STATE_CHANGE_NAME = 9;
    static final int STATE_GAME_COMPLETE = 10;
    static final int STATE_INPUT_NAME = 11;
    static final int STATE_HELP = 12;
    static final int STATE_NEW_GAME_START = 13;
    static final int STATE_NEW_GAME_CREDITS = 14;
    static final int STATE_GAME_OVER_CREDITS = 15;
    static final int STATE_LEVEL_LOAD = 16;
    static final int STATE_PLAY = 17;
    static final int STATE_LEVEL_FINISHED = 18;
    static final int STATE_LEVEL_SUMMARY = 19;
    static final int STATE_ENDGAME_CONGRATULATIONS = 20;
    static final int STATE_LEVEL_LOST = 21;
    static final int STATE_CHANGE_WEAPON = 22;
    static final int STATE_MESSAGE = 23;
    static final int STATE_WORK = 24;    //not return
    static final int STATE_CHANGE_STATE = 25;

    // menu indexes into m_menuCursor / m_selectionMask
    static final int MENU_MAIN = 0;
    static final int MENU_GAME = 1;
    static final int MENU_INFO = 2;
    /**
     * Number of cursor positions per menu: the cursor wraps between 0 and 12, and bit 12 is the
     * last ITEM_ bit, so every item is 1 << its position.
     */
    static final int MENU_ITEM_COUNT = 13;

    // menu item bits
    static final int ITEM_RESUME = 1;
    /**
     * Each item's bit is 1 << its cursor position, so ITEM_RESUME is position 0 and this one
     * position 1. activateMenu switches on 1 << m_menuCursor and paint draws caption frame
     * SPRITE_MENU_TEXT plus the position, so the bit order must match the order of the caption
     * frames.
     */
    static final int ITEM_NEW_GAME = 2;
    static final int ITEM_SAVE = 4;
    static final int ITEM_LOAD = 8;
    static final int ITEM_CHANGE_WEAPON = 16;
    static final int ITEM_INFO = 32;
    static final int ITEM_CREDITS = 64;
    static final int ITEM_ABOUT = 128;
    static final int ITEM_HIGH_SCORES = 256;
    static final int ITEM_HELP = 512;
    static final int ITEM_MAIN_MENU = 1024;
    static final int ITEM_EXIT = 2048;
    static final int ITEM_TOGGLE_SOUND = 4096;

    // soft key bits
    static final int SOFTKEY_SELECT = 4;
    /**
     * setState collects these bits in a mask and adds one Command per set bit. The value 2, which
     * has no constant, adds m_exitCmd; STATE_LOADING's mask 3 and the main menu's 2 |
     * SOFTKEY_SELECT use it, and bit 1 adds nothing.
     */
    static final int SOFTKEY_OK = 8;
    static final int SOFTKEY_BACK = 16;
    static final int SOFTKEY_SKIP = 32;
    static final int SOFTKEY_PAUSE = 64;
    static final int SOFTKEY_HELP = 128;

    /**
     * Message boxes, text scrolling and the loading bar place things with these constants, while
     * other drawing uses getWidth and getHeight, so the layout assumes a 176 by 144 canvas.
     */
    static final int CANVAS_WIDTH = 176;
    static final int CANVAS_HEIGHT = 144;
    /**
     * Wrap width for message-box text; drawMessageBox adds half a line spacing of padding on each
     * side, e.g. 130 + 2 * 6 = 142 pixels with a 12 pixel spacing.
     */
    static final int MAX_MESSAGE_WIDTH = 130;
    static final int TEXT_WIDTH = 174;
    /**
     * Height of the logo strip at the top: paint clips scrolling text below it, and scrollCredits
     * subtracts it when deciding that the text has scrolled out.
     */
    static final int MIDLET_LOGO_HEIGHT = 17;
    /**
     * drawFrame leaves a square this size empty at each corner of its fill, where the 6 by 6
     * corner frames 34 to 37 are drawn.
     */
    static final int FRAME_CORNER = 6;
    /**
     * Level indexes run 0 to 3: the save record holds four level times, advanceLevel ends the game
     * after index 3, and paint's level colours have four entries.
     */
    static final int MAX_LEVEL_COUNT = 4;
    /**
     * A wrapped line starting with this character is drawn in m_largeFont with the character
     * removed; measureLine counts it in the line length so the marker stays at the start of its
     * line.
     */
    static final char WRAP_HILITE_CHAR = '*';

    /**
     * Sprite indexes are rows of m_frameImageInfo; SPRITE_WEAPON_BASE plus 0 to 4 gives the HUD
     * weapon icons and SPRITE_MENU_TEXT plus a menu position gives that item's caption.
     */
    static final int SPRITE_WEAPON_BASE = 8;
    static final int SPRITE_MENU_TEXT = 13;
    static final int SPRITE_MENU_SELECT_AREA = 27;
    static final int SPRITE_MENU_AREA = 28;
    static final int SPRITE_LEFT_ARROW = 30;
    static final int SPRITE_RIGHT_ARROW = 31;
    static final int SPRITE_UP_ARROW = 32;
    static final int SPRITE_DOWN_ARROW = 33;
    static final int SPRITE_MENU_FRAME_CORNER_ULEFT = 34;
    static final int SPRITE_MENU_FRAME_CORNER_URIGHT = 35;
    static final int SPRITE_MENU_FRAME_CORNER_BLEFT = 36;
    static final int SPRITE_MENU_FRAME_CORNER_BRIGHT = 37;
    static final int SPRITE_STATUS_LIFE_BAR = 38;
    static final int SPRITE_STATUS_BACKGROUND = 45;
    static final int SPRITE_LOGO = 46;
    static final int SPRITE_MENU_PICTURE = 47;

    /**
     * Frame delay of the menu, text and timer loops; tickTimer adds exactly this much to m_timer
     * per call, so timed states count frames rather than measuring elapsed time.
     */
    private static final int m_milisPerFrame = 50;

    public boolean m_soundEnabled = true;
    /**
     * Time of the last toggleSound; drawMessageBox shows the Sound ON or OFF banner during the
     * first second after it.
     */
    public long m_soundToggledAt;

    /**
     * Saved clip rectangles as x, y, width, height for pushClip and popClip, at most three deep;
     * m_clipIndex -1 means empty. The stack is static and shared, so pushes must be popped in
     * reverse order.
     */
    public static int[][] m_clipStack = new int[3][4];
    public static int m_clipIndex = -1;

    /**
     * Set in the constructor; used to switch between this canvas and the name-entry form.
     */
    public static Display m_display;

    public boolean m_exitRequested;
    public New_Legends m_midlet;

    public int m_lastState;                     // state when STATE_MESSAGE has been activated
    public int m_stateOnReturnFromMenu;          // state stack (up to 2 levels)
    /**
     * Assigned only in setState, after the new state's text, timers and commands have been
     * prepared.
     */
    public int m_state;

    /**
     * Seeded from the clock at the start of run.
     */
    public static final LcgRandom m_random = new LcgRandom();

    // fonts, images
    public Font m_smallFont;
    /**
     * The constructor sets this to the same font as m_smallFont, so highlighted lines differ only
     * by losing their marker unless it is reassigned.
     */
    public Font m_largeFont;
    /**
     * Shown only while loading; loadResources drops the reference once the main menu is up.
     */
    public Image m_loadingPicture;
    public Image m_backgroundImage;
    /**
     * Created in loadResources; every drawFrame call, including those in drawFrame and drawHud,
     * needs it.
     */
    public static FrameSprite m_sprites;

    /**
     * m_timer counts milliseconds in tickTimer steps since setState started a timed state, and
     * m_timerFinish is that state's length; keyPressed also reads m_timer to let a key skip a
     * screen after 2000 ms, or 500 ms on the controls screen.
     */
    public int m_timer = 0;
    public int m_timerFinish = 0;

    /**
     * Index into m_menuCursor and m_selectionMask, set by setState for the three menu states;
     * m_previousMenu records which menu opened the info menu so Back returns there.
     */
    public int m_currentMenu;
    public int m_previousMenu;
    public int[] m_menuCursor = new int[3];        // menu's current cursor position
    /**
     * Bit masks of ITEM_ values, one per menu. Main 2858 = new game, load, info, high scores,
     * help, exit. Game 1085 = resume, save, load, change weapon, info, main menu. Info 4288 =
     * credits, about, sound toggle. Each mask needs at least one bit, or cursor movement never
     * stops.
     */
    public int[] m_selectionMask = new int[]{2858, 1085, 4288};

    /**
     * Play time of the current level in milliseconds: run adds the time between loop passes while
     * in STATE_PLAY, and m_lastPaint holds the time of the previous pass.
     */
    public long m_gameTimer;
    public long m_lastPaint;

    /**
     * Store holding the single saved game; saveGame recreates it and loadGame reads record 1.
     */
    public String m_recordStoreName = "NewLegends";

    /**
     * Wrapped lines that drawMessageBox frames over whatever screen is drawn; setState replaces or
     * clears them on every call.
     */
    public String[] m_messageLines;

    /**
     * Index into m_equipedWeapons shown on the weapon screen, not a weapon id; selectWeapon keeps
     * it between 0 and m_equipedWeaponCount - 1.
     */
    public int m_selectedWeapon;
    /**
     * Vertical scroll of the weapon description in pixels, 0 to m_scrollOffsetMax, changed one
     * line spacing per key press.
     */
    public int m_scrollOffset;
    public int m_scrollOffsetMax;

    /**
     * Bit set of collected weapon ids; bit 0 is the starting weapon. Written and read with the
     * saved game.
     */
    public int m_weaponsOwned = 1;
    /**
     * Weapon ids in the order they were gained; only the first m_equipedWeaponCount entries count,
     * and the zero-filled array makes slot 0 weapon 0 at start.
     */
    public int[] m_equipedWeapons = new int[5];
    public int m_equipedWeaponCount = 1;
    /**
     * Per weapon id, the pixel offset from the top of the scrolled area to the description text,
     * leaving room for the weapon picture; selectWeapon also adds it into m_scrollOffsetMax.
     */
    public final int[] m_weaponInfoPos = new int[]{32, 56, 60, 16, 32};
    public String[] m_weaponInfoLines;

    /**
     * Scroll position of the long-text screens in pixels: text starts at the bottom edge and moves
     * up as m_creditsY grows.
     */
    public int m_creditsY;
    public String[] m_creditLines;

    // sprite frames: x, y, width, height inside the sprite image
    public final int[][] m_frameImageInfo = {
        {59, 0, 108, 32},
        {82, 32, 71, 56},
        {167, 0, 97, 60},
        {153, 60, 116, 15},
        {153, 75, 117, 15},
        {180, 93, 20, 8},
        {200, 93, 13, 15},
        {213, 93, 28, 15},
        {83, 88, 31, 11},
        {114, 88, 33, 19},
        {82, 99, 32, 11},
        {147, 91, 33, 8},
        {147, 100, 33, 8},
        {0, 0, 49, 7},
        {0, 7, 54, 7},
        {0, 14, 59, 7},
        {0, 21, 58, 7},
        {0, 28, 49, 7},
        {0, 35, 42, 7},
        {0, 42, 40, 7},
        {0, 49, 33, 7},
        {0, 63, 44, 7},
        {0, 56, 23, 7},
        {0, 70, 55, 7},
        {0, 70, 23, 7},
        {0, 110, 49, 7},
        {50, 110, 54, 7},
        {0, 77, 82, 15},
        {0, 92, 77, 13},
        {35, 52, 36, 9},
        {59, 32, 8, 7},
        {65, 32, 8, 7},
        {73, 33, 7, 8},
        {73, 39, 7, 8},
        {59, 39, 6, 6},
        {65, 39, 6, 6},
        {59, 45, 6, 6},
        {65, 45, 6, 6},
        {295, 39, 40, 6},
        {265, 1, 15, 15},
        {265, 17, 15, 15},
        {265, 33, 15, 15},
        {281, 1, 13, 16},
        {281, 18, 13, 16},
        {281, 35, 13, 16},
        {241, 93, 32, 15},
        {295, 0, 106, 39},
        {282, 58, 108, 52}};

    /**
     * setState removes all seven and adds back the ones its mask asks for, and commandAction tells
     * them apart by reference, so each must stay a distinct object. The types only decide which
     * soft key a command lands on.
     */
    public static Command m_exitCmd = new Command( "Exit", Command.BACK, 30 ),
            m_startMenuCommand = new Command( "Select", Command.OK, 30 ),
            m_menuCommand = new Command( "OK", Command.OK, 30 ),
            m_backCommand = new Command( "Back", Command.BACK, 30 ),
            m_skipCommand = new Command( "Skip", Command.OK, 30 ),
            m_pauseCommand = new Command( "Pause", Command.OK, 30 ),
            m_helpCommand = new Command( "Help", Command.BACK, 30 );

    /**
     * Created in loadResources; paint, run and setState use them without null checks, so states
     * that touch them can only be entered after loading.
     */
    public Fighter m_hero;
    public Stage m_level;
    public boolean m_paused;
    public boolean m_forceRepaint;
    /**
     * The one enemy on screen, or null. It refers to the shared Stage.soldier or Stage.currentBoss
     * object, so spawning or loading an enemy reuses that object's fields.
     */
    public Boss m_enemy;
    /**
     * The ...Down flags follow whether a key is held and are cleared in keyReleased;
     * _attackPressed and m_blockPressed latch a press and are cleared by run only after the
     * matching Down flag is off, so a quick tap still reaches one game update.
     */
    public boolean _leftDown;
    public boolean _rightDown;
    public boolean _menuUpDown;
    public boolean _menuDownDown;
    public boolean _attackDown;
    public boolean _protectDown;
    public boolean _attackPressed;
    public boolean m_blockPressed;
    /**
     * False while the canvas is hidden; run then skips all state work and only sleeps.
     */
    public boolean m_physicalOnScreen = true;

    /**
     * Progress bar steps: loadResources sets the count to 14 and advanceLoading counts up.
     */
    public int m_loadingStepCount;
    public int m_loadingStep;

    public static GameCanvas m_instance;

    /**
     * Cycles 0 to 9 in run while a menu is shown; the cursor's highlight is drawn for values below
     * 5, which makes it blink, and a cursor move resets it so the highlight shows at once.
     */
    public int m_menuAnimationCounter;

    /**
     * True while setState is switching; paint keeps the menu highlight steady during that time.
     */
    public boolean m_busy;

    public HighScores m_highScores;
    /**
     * m_frm is non-null only while the name form is current, which lets commandAction tell the
     * form's OK from the canvas OK.
     */
    public TextField m_tName;
    public Form m_frm;
    /**
     * Font height, reduced by 4 when above 14; every text line and every scroll step uses it.
     */
    public int m_lineSpacing;
    /**
     * Sound objects cached by index on the first playSound of each index.
     */
    public static final Sound[] m_sounds = new Sound[5];

    /**
     * Packed RGB values passed to Graphics.setColor for text, frame fill and frame shadow.
     */
    public static int textColor = 6824737;
    public static int frameFillColor = 16682293;
    public static int frameShadowColor = 9513766;

    /**
     * Advances a timed state by one frame: sleeps, adds the frame length and repaints, returning
     * true once m_timer passes m_timerFinish. With a finish of 5000 the 100th call leaves 5000,
     * still false, and the 101st gives 5050 and true; a finish of 5 is passed on the first call.
     */
    public final boolean tickTimer() throws Exception {
        Thread.sleep( m_milisPerFrame );
        m_timer += m_milisPerFrame;
        repaint();

        if ( m_timer <= m_timerFinish ) {
            return false;
        }
        return true;
    }

    /**
     * Draws m_messageLines in a frame, centred when isForeground (paint passes true for game
     * screens) and with its top at y 72 otherwise. With spacing 12 the padding is 6, the box is
     * 142 wide at x 17, and two lines make it 36 tall, centred at y 54. Empty lines keep their
     * slot but draw nothing.
     */
    public final void drawMessageBox(Graphics g, boolean isForeground) {
        final int BORDER_PADDING = m_lineSpacing / 2;
        if ( m_messageLines != null ) {
            final int MESSAGE_HEIGHT = m_messageLines.length * m_lineSpacing + BORDER_PADDING * 2;
            final int BOX_WIDTH = MAX_MESSAGE_WIDTH + BORDER_PADDING * 2;

            int x = ( CANVAS_WIDTH - BOX_WIDTH ) / 2;
            int y = ( isForeground ? ( CANVAS_HEIGHT - MESSAGE_HEIGHT ) / 2 : 72 );

            drawFrame( g, x, y, BOX_WIDTH, MESSAGE_HEIGHT );

            y = y + BORDER_PADDING;
            for ( int i = 0; i < m_messageLines.length; i++, y = y + m_lineSpacing ) {
                if ( m_messageLines[i].length() == 0 ) {
                    continue;
                }

                int ofs = 0;
                if ( m_messageLines[i].charAt( ofs ) == WRAP_HILITE_CHAR ) {
                    ofs++;
                }

                g.setFont( ofs == 0 ? m_smallFont : m_largeFont );
                // draw text
                g.setColor( textColor );
                g.drawString( m_messageLines[i].substring( ofs ), CANVAS_WIDTH / 2, y, Graphics.HCENTER | Graphics.TOP );
            }
        }

        // The sound banner is drawn even without a message, for less than a second after
        // toggleSound; a clock reading earlier than m_soundToggledAt gives a negative difference
        // and no banner.
        long timeSinceToggle = System.currentTimeMillis() - m_soundToggledAt;
        if ( timeSinceToggle > 0 && timeSinceToggle < 1000 ) {
            String str = m_soundEnabled ? "Sound ON" : "Sound OFF";
            final int WIDTH = m_smallFont.stringWidth( str );
            final int HEIGHT = m_smallFont.getHeight();
            final int X = ( CANVAS_WIDTH - WIDTH ) / 2 - BORDER_PADDING;
            final int Y = ( CANVAS_HEIGHT - HEIGHT ) / 2 - BORDER_PADDING;
            drawFrame( g, X, Y, WIDTH + BORDER_PADDING * 2, HEIGHT + BORDER_PADDING * 2 );
            g.setFont( m_smallFont );
            g.drawString( str, CANVAS_WIDTH / 2, ( CANVAS_HEIGHT - HEIGHT ) / 2, Graphics.TOP | Graphics.HCENTER );
        }
    } // end drawMessageBox(Graphics, boolean)

    /**
     * One frame of a long-text screen: the text rises 1 pixel per frame, holding up makes the net
     * step 3 pixels back toward the start (never below 0), and holding down makes it rise 3
     * pixels. Once the text has left the area below the logo, the current state decides where to
     * go.
     */
    public final void scrollCredits() throws Exception {
        if ( _menuUpDown ) {
            m_creditsY -= 4;
            if ( m_creditsY < 0 ) {
                m_creditsY = 0;
            }
        } else if ( _menuDownDown ) {
            m_creditsY += 2;
        }

        m_creditsY++;
        repaintNow();
        Thread.sleep( m_milisPerFrame );

        // Finished when m_creditsY exceeds the text height plus the visible area below the logo;
        // with 20 lines at spacing 12 on a 144 pixel canvas that is 240 + 144 - 17 = 367.
        if ( m_creditLines != null && m_creditsY > ( m_creditLines.length * m_lineSpacing + getHeight() - MIDLET_LOGO_HEIGHT ) ) {
            switch ( m_state ) {
                case STATE_HELP: {
                    // Help returns to the main menu only when it was opened from there; otherwise
                    // play resumes.
                    setState( m_stateOnReturnFromMenu == STATE_MAIN_MENU ? STATE_MAIN_MENU : STATE_PLAY );
                    return;
                }
                case STATE_NEW_GAME_CREDITS: {
                    startLevel( 0 );
                    return;
                }
                case STATE_GAME_OVER_CREDITS: {
                    setState( STATE_ENDGAME_CONGRATULATIONS );
                    return;
                }
                default: {
                    setState( STATE_INFO_MENU );
                    return;
                }
            } // switch
        }
    }

    /**
     * Switches state with no message box.
     */
    public final void setState(int nState) {
        setState( nState, null );
    }

    /**
     * Clears the per-state texts, shifts the history (m_lastState takes the old return state,
     * m_stateOnReturnFromMenu the current state), then prepares timers, text and soft keys for
     * nState before assigning m_state and repainting. Synchronized on this like commandAction, so
     * a command cannot run in the middle of a switch. Example: from STATE_PLAY,
     * setState(STATE_CHANGE_WEAPON) leaves STATE_PLAY as the return state.
     */
    public final synchronized void setState(int nState, String message) {
        m_busy = true;
        m_messageLines = ( message != null ? wrapText( message, MAX_MESSAGE_WIDTH ) : null );
        m_creditLines = null;
        m_weaponInfoLines = null;
        m_lastState = m_stateOnReturnFromMenu;
        m_stateOnReturnFromMenu = m_state;

        // All seven commands are removed first, so a state shows only those its mask adds below.
        int nMask = 0;
        removeCommand( m_exitCmd );
        removeCommand( m_startMenuCommand );
        removeCommand( m_menuCommand );
        removeCommand( m_backCommand );
        removeCommand( m_skipCommand );
        removeCommand( m_pauseCommand );
        removeCommand( m_helpCommand );

        switch ( nState ) {
            case STATE_LOADING: {
                nMask = 3;
                break;
            }
            case STATE_ABOUT: {
                m_creditsY = 0;

                m_creditLines = wrapText(
                        "New Legends(TM)\n"
                        + "Version 05.01.51\n"
                        + "\u00a92003 Bluefield Games Ltd. Exclusively licensed to and published by Northwind Ltd. Northwind, Northwind Mobile and the respective logos are trademarks and/or registered trademarks of Northwind Ltd. All Rights Reserved.\n"
                        + "\n"
                        + "7-19575-73068-6",
                        TEXT_WIDTH );

                nMask = SOFTKEY_OK;
                break;
            }
            case STATE_MAIN_MENU: {
                // Going to the main menu unloads the level data.
                m_level.unload();
                m_currentMenu = MENU_MAIN;
                // The value 2 adds the Exit command.
                nMask = 2 | SOFTKEY_SELECT;
                break;
            }
            case STATE_GAME_MENU: {
                m_currentMenu = MENU_GAME;
                nMask = SOFTKEY_SELECT | SOFTKEY_BACK;
                break;
            }
            case STATE_INFO_MENU: {
                m_currentMenu = MENU_INFO;
                nMask = SOFTKEY_SELECT | SOFTKEY_BACK;
                break;
            }
            case STATE_CREDITS: {
                m_creditsY = 0;

                m_creditLines = wrapText(
                        "*NORTHWIND TEAM\n\n"
                        + "*Executive Producer:\nPeter Holm\n\n"
                        + "*Producer:\nMartin Q. Vale\n\n"
                        + "*Associate Producer:\nSimon Ashby\n\n"
                        + "*Assistant Producer:\nLaura Kemp\n\n"
                        + "*Test Lead:\nOscar T. Dunn\n\n"
                        + "*Testers:\nHenry Cole\nVictor Moss\nCarl Benning\nFelix Rowe\nIrina Vostova\nNathan Gray\nEthan Pike\n\n\n"
                        + "*DEVELOPMENT TEAM\n\n"
                        + "*Programmers:\nIvan Korel\nPavel Demin\n\n"
                        + "*Designer:\nGreg Lowry\n\n"
                        + "*Artists:\nMarina Belova\nDenis Orlov\nBoris Lenko\n\n"
                        + "*Composer:\nYuri Tamov\n\n"
                        + "*Technical Writer:\nNina Prosova\n\n"
                        + "*Testers:\nSofia Ermina\nVera Mirova\n\n"
                        + "*Producers:\nPaul Hastings\nLeon Grabov\n\n"
                        + "*Executive Producer:\nFrank Delmar",
                        TEXT_WIDTH );

                nMask = SOFTKEY_OK;
                break;
            }
            case STATE_HIGH_SCORES: {
                nMask = SOFTKEY_OK | SOFTKEY_BACK;
                break;
            }

            // No commands; the run loop, or a key after 2 seconds, moves on to name entry. This
            // text replaces any message passed in.
            case STATE_CHANGE_NAME: {
                m_timer = 0;
                m_timerFinish = 5000;
                m_messageLines = wrapText(
                        "Congratulations!!!\n"
                        + "You have the High Score!!!",
                        MAX_MESSAGE_WIDTH );
                break;
            }

            case STATE_GAME_COMPLETE: {
                m_timer = 0;
                m_timerFinish = 8000;
                m_messageLines = wrapText( "Congratulations!\n"
                        + "YOU WIN!\n"
                        + "Time - "
                        + HighScores.formatTime( m_highScores.totalTime ),
                        MAX_MESSAGE_WIDTH );
                break;
            }

            case STATE_HELP: {
                m_creditsY = 0;

                m_creditLines = wrapText(
                        "Use the joystick or <4>, <6> to move left or right.\n"
                        + "Press <2> or <3> or the joystick UP to hit.\n"
                        + "Press <1> or <5> or <8> or the joystick DOWN to block.\n"
                        + "Press <*> to change weapons.\n"
                        + "Press <#> to toggle the sounds on/off.\n"
                        + "Defeat all your opponents individually on each of 4 levels in the least amount of time. You are the skillful weapons master, Sun Soo. He starts the game with only a standard sword, but has the opportunity to gain additional weapons as he defeats his enemies. At the end of each level, Sun Soo fights a Boss villain. Each wields one of the Forbidden Blades of Heaven. At the end of the last level you must conquer Xoa Gon, the demon from the Otherworld, to become the winner.\n"
                        + "Contact Northwind Mobile Support at: support@northwind.example",
                        TEXT_WIDTH );

                nMask = SOFTKEY_OK;
                break;
            }

            // Shows the controls message passed by startLevel for 10 seconds, or until a key after
            // 500 ms, then the level intro.
            case STATE_NEW_GAME_START: {
                m_gameTimer = 0;
                m_timer = 0;
                m_timerFinish = 10 * 1000;
                break;
            }
            case STATE_NEW_GAME_CREDITS: {
                m_creditsY = 0;

                m_creditLines = wrapText(
                        "The future finds China divided into the feudal lands of the ancient past. A land where races and clans stand divided as humans, demons, and gods roam the countryside. A strong and dark new Dynasty grows. Its evil ruler's wrath consumes the land and the people throughout China. The one feudal land and people standing against the evil ruler, Xao Gon, is the Soo Nation. Their leader, Sun Soo, will face such adversity that, at times, he will wish for death. But with the help of those who despise Xao Gon, Sun Soo will return China to freedom.",
                        TEXT_WIDTH );
                // A new game keeps only the first weapon: bit 0 in m_weaponsOwned and a single
                // equipped slot.
                m_weaponsOwned = 1;
                m_equipedWeaponCount = 1;
                m_selectedWeapon = 0;
                // Slot 0 keeps the weapon id it already held, and the hero's sheet switches to it.
                m_hero.setSheet( m_equipedWeapons[m_selectedWeapon] );
                nMask = SOFTKEY_SKIP;
                break;
            }
            case STATE_GAME_OVER_CREDITS: {
                m_creditsY = 0;

                m_creditLines = wrapText( "With Xao Gon defeated, and the Forbidden Blades of Heaven returned to their honorable places, the Soo Kingdom is at peace again. Sun Soo continues his vigilant task of keeping order in the land of China.",
                        TEXT_WIDTH );
                nMask = SOFTKEY_SKIP;
                break;
            }
            // Level intro: the level's number and name for 5 seconds or until any key, with the
            // play timer starting from zero.
            case STATE_LEVEL_LOAD: {
                m_gameTimer = 0;
                m_timer = 0;
                m_timerFinish = 5000;
                m_messageLines = wrapText( "Level " + ( m_level.levelIndex + 1 ) + ":\n" + m_level.getLevelName(), MAX_MESSAGE_WIDTH );
                break;
            }
            // Clears every input flag so a key held during a menu or message does not act in the
            // game.
            case STATE_PLAY: {
                nMask = SOFTKEY_PAUSE | SOFTKEY_HELP;
                m_blockPressed = false;
                _attackPressed = false;
                _protectDown = false;
                _attackDown = false;
                _menuDownDown = false;
                _menuUpDown = false;
                _rightDown = false;
                _leftDown = false;
                break;
            }
            case STATE_LEVEL_FINISHED: {
                m_timer = 0;
                m_timerFinish = 5000;
                break;
            }
            case STATE_LEVEL_SUMMARY: {
                m_timer = 0;
                m_timerFinish = 5000;
                m_messageLines = wrapText( m_highScores.buildLevelSummary( m_level.levelIndex ), MAX_MESSAGE_WIDTH );
                break;
            }
            // A finish of 5 ms makes run move on after a single tick.
            case STATE_ENDGAME_CONGRATULATIONS: {
                m_timer = 0;
                m_timerFinish = 5;
                break;
            }
            case STATE_LEVEL_LOST: {
                m_timer = 0;
                m_timerFinish = 5000;
                break;
            }
            // Select is offered only with more than one weapon; FIRE still confirms through
            // keyPressed.
            case STATE_CHANGE_WEAPON: {
                if ( m_equipedWeaponCount > 1 ) {
                    nMask = SOFTKEY_SELECT;
                }
                nMask = nMask | SOFTKEY_BACK;

                // Opens on the weapon the hero holds now. selectWeapon also builds
                // m_weaponInfoLines, which paint needs in this state.
                for ( int i = 0; i < m_equipedWeaponCount; i++ ) {
                    if ( m_hero.sheetIndex == m_equipedWeapons[i] ) {
                        selectWeapon( i );
                        break;
                    }
                }
                break;
            }
            case STATE_MESSAGE: {
                m_timer = 0;
                m_timerFinish = 2000;
                nMask = SOFTKEY_OK;
                break;
            }
            // Shown while saving and loading; the default text is used only when the caller passed
            // no message.
            case STATE_WORK: {
                if ( m_messageLines == null ) {
                    m_messageLines = wrapText( "Wait please...", TEXT_WIDTH );
                }
                break;
            }
            default:
                break;
        }

        m_state = nState;

        if ( ( nMask & 2 ) != 0 ) {
            addCommand( m_exitCmd );
        }
        if ( ( nMask & SOFTKEY_SELECT ) != 0 ) {
            addCommand( m_startMenuCommand );
        }
        if ( ( nMask & SOFTKEY_OK ) != 0 ) {
            addCommand( m_menuCommand );
        }
        if ( ( nMask & SOFTKEY_SKIP ) != 0 ) {
            addCommand( m_skipCommand );
        }
        if ( ( nMask & SOFTKEY_PAUSE ) != 0 ) {
            addCommand( m_pauseCommand );
        }
        if ( ( nMask & SOFTKEY_HELP ) != 0 ) {
            addCommand( m_helpCommand );
        }
        if ( ( nMask & SOFTKEY_BACK ) != 0 ) {
            addCommand( m_backCommand );
        }

        // m_busy drops before the immediate repaint; m_forceRepaint then asks the run loop for one
        // more repaint on its next pass.
        m_busy = false;

        repaintNow();

        m_forceRepaint = true;
    }

    /**
     * Draws a box with rounded corners: the fill is two overlapping rectangles that leave a
     * FRAME_CORNER square empty at each corner, a shadow runs along the bottom and right edges,
     * the border sits one pixel inside the shadow, and a corner sprite fills each corner. For x 17
     * and width 142 the top border runs from x 23 to 152.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        // frame body made of two crossing rectangles
        g.setColor( frameFillColor );

        g.fillRect( x + FRAME_CORNER, y, width - 2 * FRAME_CORNER, height );
        g.fillRect( x, y + FRAME_CORNER, width, height - 2 * FRAME_CORNER );

        // shadow
        g.setColor( frameShadowColor );
        g.drawLine( x + FRAME_CORNER, y + height - 1, x + width - FRAME_CORNER, y + height - 1 );
        g.drawLine( x + width - 1, y + FRAME_CORNER, x + width - 1, y + height - FRAME_CORNER );

        // border
        g.setColor( textColor );
        g.drawLine( x + FRAME_CORNER, y, x + width - FRAME_CORNER - 1, y );
        g.drawLine( x + FRAME_CORNER, y + height - 2, x + width - FRAME_CORNER - 1, y + height - 2 );
        g.drawLine( x, y + FRAME_CORNER, x, y + height - FRAME_CORNER - 1 );
        g.drawLine( x + width - 2, y + FRAME_CORNER, x + width - 2, y + height - FRAME_CORNER - 1 );

        m_sprites.drawFrame( g, SPRITE_MENU_FRAME_CORNER_ULEFT, x, y, Graphics.TOP | Graphics.LEFT );
        m_sprites.drawFrame( g, SPRITE_MENU_FRAME_CORNER_URIGHT, x + width - FRAME_CORNER, y, Graphics.TOP | Graphics.LEFT );
        m_sprites.drawFrame( g, SPRITE_MENU_FRAME_CORNER_BLEFT, x, y + height - FRAME_CORNER, Graphics.TOP | Graphics.LEFT );
        m_sprites.drawFrame( g, SPRITE_MENU_FRAME_CORNER_BRIGHT, x + width - FRAME_CORNER, y + height - FRAME_CORNER, Graphics.TOP | Graphics.LEFT );
    } // frame (Graphics, int, int, int, int)

    /**
     * Routes a key by state after translateKey maps the joystick to number keys. The pound key
     * toggles sound before any state check, so it works everywhere. Long-text screens only set
     * scroll flags, menus move or activate the cursor, timed screens can be skipped after a
     * minimum time, and play sets movement and combat flags that run consumes.
     */
    public final void keyPressed(int rawKeyCode) {
        int unifiedKeyCode = translateKey( rawKeyCode );

        if ( rawKeyCode == KEY_POUND ) {
            toggleSound();
            return;
        }
        switch ( m_state ) {

            case STATE_EXIT_CONFIRM: {
                return;
            }

            // screens of long text...
            case STATE_ABOUT:
            case STATE_CREDITS:
            case STATE_HELP:
            case STATE_NEW_GAME_CREDITS:
            case STATE_GAME_OVER_CREDITS: {
                switch ( unifiedKeyCode ) {
                    case KEY_NUM2: // UP
                    {
                        _menuUpDown = true;
                        return;
                    }
                    case KEY_NUM8: // DOWN
                    {
                        _menuDownDown = true;
                        return;
                    }
                }
                return;
            }

            case STATE_MAIN_MENU:
            case STATE_GAME_MENU:
            case STATE_INFO_MENU: {
                switch ( unifiedKeyCode ) {
                    case FIRE: // select menu item
                    {
                        activateMenu();
                        return;
                    }
                    // Steps up, wrapping from 0 to 12, until the position is a bit of the menu's
                    // mask. On the main menu mask 2858, from position 1 it tries 0, then 12, and
                    // stops at 11 (exit); a mask with no bits would never stop.
                    case KEY_NUM2: {
                        // moving up
                        do {
                            if ( m_menuCursor[m_currentMenu] == 0 ) {
                                m_menuCursor[m_currentMenu] = MENU_ITEM_COUNT;
                            }
                            m_menuCursor[m_currentMenu]--;
                        } while ( ( ( 1 << m_menuCursor[m_currentMenu] ) & m_selectionMask[m_currentMenu] ) == 0 );

                        // reset the animation counter and redraw
                        m_menuAnimationCounter = 0;
                        repaint();
                        return;
                    }
                    // Steps down, wrapping from 12 to 0; on the main menu from 11 it tries 12 and
                    // 0 and stops at 1.
                    case KEY_NUM8: {
                        // moving down
                        do {
                            m_menuCursor[m_currentMenu]++;
                            if ( m_menuCursor[m_currentMenu] == MENU_ITEM_COUNT ) {
                                m_menuCursor[m_currentMenu] = 0;
                            }
                        } while ( ( ( 1 << m_menuCursor[m_currentMenu] ) & m_selectionMask[m_currentMenu] ) == 0 );

                        // reset the animation counter and redraw
                        m_menuAnimationCounter = 0;
                        repaint();
                        return;
                    }
                }
                return;
            }

            case STATE_CHANGE_NAME: {
                // Here and in the other timed screens below, keys are ignored for the first 2
                // seconds; after that any key moves on.
                if ( m_timer > 2000 ) {
                    showNameEntry();
                    return;
                }
                break;
            }

            case STATE_GAME_COMPLETE: {
                if ( m_timer > 2000 ) {
                    setState( STATE_MAIN_MENU );
                    return;
                }
                break;
            }

            case STATE_NEW_GAME_START: {
                if ( m_timer > 500 ) {
                    setState( STATE_LEVEL_LOAD );
                    return;
                }
                break;
            }

            case STATE_LEVEL_LOAD: {
                setState( STATE_PLAY );
                return;
            }

            case STATE_PLAY: {
                switch ( unifiedKeyCode ) {
                    // Joystick DOWN arrives as KEY_NUM8 after translation, so it blocks through
                    // this case too.
                    case FIRE:
                    case KEY_NUM1:
                    case KEY_NUM5:
                    case KEY_NUM8: {
                        m_blockPressed = true;
                        _protectDown = true;
                        break;
                    }
                    case KEY_STAR: {
                        // No weapon change once the hero is in his dying mode.
                        if ( m_hero.mode != m_hero.die_mode ) {
                            setState( STATE_CHANGE_WEAPON );
                        }
                        break;
                    }

                    case KEY_NUM3: {
                        _attackPressed = true;
                        _attackDown = true;
                        break;
                    }

                    case KEY_NUM4: // left
                    {
                        _leftDown = true;
                        break;
                    }

                    case KEY_NUM6: // right
                    {
                        _rightDown = true;
                        break;
                    }
                }

                // joystick up hits, joystick down blocks
                final int GAME_ACTION = getGameAction( rawKeyCode );

                // Uses the raw game action, so the joystick still hits after translateKey has
                // turned UP into KEY_NUM2, which the switch above ignores.
                switch ( GAME_ACTION ) {
                    case UP: {
                        _attackPressed = true;
                        _attackDown = true;
                        break;
                    }
                    case DOWN: {
                        m_blockPressed = true;
                        _protectDown = true;
                        break;
                    }
                }

                break;
            } //STATE_PLAY

            case STATE_LEVEL_FINISHED: {
                if ( m_timer > 2000 ) {
                    setState( STATE_LEVEL_SUMMARY );
                    return;
                }
                break;
            }

            case STATE_LEVEL_SUMMARY: {
                if ( m_timer > 2000 ) {
                    advanceLevel();
                    return;
                }
                break;
            }

            case STATE_LEVEL_LOST: {
                setState( STATE_MAIN_MENU );
                return;
            }

            case STATE_CHANGE_WEAPON: {
                switch ( unifiedKeyCode ) {
                    case FIRE: {
                        // FIRE confirms like the Select command, even when Select is not shown.
                        commandAction( m_startMenuCommand, this );
                        return;
                    }

                    case KEY_NUM2: {
                        // Scrolling moves one text line per press, clamped to
                        // 0..m_scrollOffsetMax.
                        m_scrollOffset -= m_lineSpacing;
                        if ( m_scrollOffset < 0 ) {
                            m_scrollOffset = 0;
                        }
                        repaint();
                        return;
                    }

                    case KEY_NUM4: {
                        selectWeapon( m_selectedWeapon - 1 );
                        return;
                    }

                    case KEY_NUM6: {
                        selectWeapon( m_selectedWeapon + 1 );
                        return;
                    }

                    case KEY_NUM8: {
                        m_scrollOffset += m_lineSpacing;
                        if ( m_scrollOffset > m_scrollOffsetMax ) {
                            m_scrollOffset = m_scrollOffsetMax;
                        }
                        repaint();
                        return;
                    }
                }
                return;
            }

            default:
                break;

        } // switch ( m_state )
    }

    /**
     * Maps the joystick to the number keys (FIRE stays FIRE); keys 1 and 3 are
     * never translated.
     */
    public final int translateKey(int rawKeyCode) {
        // FIRE is returned as the game action constant rather than a key code, so switches on the
        // result can tell the fire button from number keys.
        if ( rawKeyCode != KEY_NUM1 && rawKeyCode != KEY_NUM3 ) {
            final int GAME_ACTION = getGameAction( rawKeyCode );

            switch ( GAME_ACTION ) {
                case UP: {
                    return KEY_NUM2;
                }
                case LEFT: {
                    return KEY_NUM4;
                }
                case RIGHT: {
                    return KEY_NUM6;
                }
                case DOWN: {
                    return KEY_NUM8;
                }
                case FIRE: {
                    return FIRE;
                }
                default: {
                    return rawKeyCode;
                }
            } // switch
        }
        return rawKeyCode;
    }

    /**
     * One loading step; paints at once so the bar grows while the thread is busy loading.
     */
    public final void advanceLoading() {
        m_loadingStep++;
        repaintNow();
    }

    /**
     * Clears the pause flag and makes this canvas its own command listener again before
     * repainting.
     */
    public final void resume() {
        m_paused = false;
        setCommandListener( this );
        // Repaint the screen immediately.
        repaintNow();
    }

    /**
     * Writes the whole game as one record, deleting the store first so the new store's first
     * record gets id 1, the id loadGame reads. Success shows "Game Saved." and returns to the menu
     * the save came from; failure closes the store and shows an error. Example: from the game
     * menu, STATE_WORK makes STATE_GAME_MENU the return state, and the message then moves it into
     * m_lastState.
     */
    public final void saveGame() {
        setState( STATE_WORK, "Saving..." );
        try {
            // Deleting fails when no store exists yet; that is ignored.
            RecordStore.deleteRecordStore( m_recordStoreName );
        } catch ( Exception ignored ) {
        }

        RecordStore storage = null;
        try {
            storage = RecordStore.openRecordStore( m_recordStoreName, true );

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bos );
            // Record layout: "game" tag, m_weaponsOwned, weapon count, that many weapon ids, four
            // level times, game time, then the level, hero and optional enemy blocks, then "end".
            // loadGame dispatches on the tags "game", "level", "player" and "enemy" and stops at
            // "end", so each block must begin with its tag.
            dos.writeUTF( "game" );

            dos.writeInt( m_weaponsOwned );
            dos.writeInt( m_equipedWeaponCount );
            for ( int i = 0; i < m_equipedWeaponCount; i++ ) {
                dos.writeInt( m_equipedWeapons[i] );
            }
            // The four level times are written as longs in level order, the order loadGame reads
            // them.
            int i = 0;
            do {
                dos.writeLong( m_highScores.levelTimes[i] );
            } while ( ++i < MAX_LEVEL_COUNT );
            dos.writeLong( m_gameTimer );
            m_level.save( dos );
            m_hero.save( dos );

            if ( m_enemy != null ) {
                m_enemy.save( dos );
            }

            // End tag that stops loadGame's read loop.
            dos.writeUTF( "end" );

            byte[] record = bos.toByteArray();

            storage.addRecord( record, 0, record.length );

            dos.close();
            storage.closeRecordStore();
            setState( STATE_MESSAGE, "Game Saved." );
        } catch ( Exception e ) {
            closeStore( storage );
            setState( STATE_MESSAGE, "Error while game saved..." );
        }
    }

    /**
     * Leaves the canvas for a form that shows the total time and rank and asks for a name of up to
     * six characters. The form's OK goes to commandAction, which stores the name; STATE_INPUT_NAME
     * has no run or key handling, so the game waits on the form.
     */
    public final void showNameEntry() {
        // Indexed by m_highScores.rank, 0..7: one entry per rank of the table.
        String[] rankNames = new String[]{"FASTEST", "#2", "#3", "#4", "#5", "#6", "#7", "#8"};
        m_frm = new Form( "New Legends(TM)" );
        m_frm.append( "Congratulations!\n"
                + "YOU WIN!\n"
                + "Time - "
                + HighScores.formatTime( m_highScores.totalTime ) + "\n"
                + "This is the " + rankNames[m_highScores.rank] + " time!" );

        m_tName = new TextField( "Enter your name:", "Player", 6, TextField.ANY );
        m_frm.append( m_tName );
        m_frm.setCommandListener( this );
        m_frm.addCommand( m_menuCommand );
        m_display.setCurrent( m_frm );
        setState( STATE_INPUT_NAME );
    }

    public final void clearBackground(Graphics dc) {
    }

    // Loads the level and shows its intro.
    public final void startLevel(int levelIndex) {
        // STATE_WORK shows the loading text and gives keys and commands nothing to do while
        // loadLevel runs.
        setState( STATE_WORK, "Loading..." );

        // To prepare to load a new level, cleanup.
        m_level.levelIndex = -1;
        try {
            m_level.loadLevel( levelIndex );
        } catch ( Exception e ) {
        }

        // The hero gets mode 1 and is reset, and any enemy is dropped, before the intro starts.
        m_hero.mode = 1;
        m_hero.reset();
        m_enemy = null;

        // Level 0 goes through the controls screen first; later levels go straight to the level
        // name banner.
        if ( levelIndex == 0 ) {
            setState( STATE_NEW_GAME_START, "<left> - move left\n"
                    + "<right> - move right\n"
                    + "<3> or <up> - hit\n"
                    + "<1> or <5> or <down> - block\n"
                    + "<*> - change weapon" );
            m_forceRepaint = true;
        } else {
            setState( STATE_LEVEL_LOAD );
        }

        // Zeroed last, after the intro state has been set.
        m_gameTimer = 0;
    }

    /**
     * Called after a level summary: moves to the next level, or after index 3 to the closing
     * story.
     */
    public final void advanceLevel() {
        if ( m_level.levelIndex < MAX_LEVEL_COUNT - 1 ) {
            startLevel( m_level.levelIndex + 1 );
            return;
        }
        setState( STATE_GAME_OVER_CREDITS );
    }

    /**
     * Wraps in two passes over the same loop: the first only counts lines, then an array of that
     * size is filled on the second. Text with no printable lines returns null. One newline ends a
     * line; a second newline in a row gives an empty line, because the first is skipped at the
     * start of the next line and measureLine returns length 0 for the second. For example "a\n\nb"
     * gives "a", "" and "b".
     */
    public final String[] wrapText(String s, int widthLimit) {
        // Line-wraps the text so it fits the given width, and returns the wrapped text as an array of strings.

        String[] lines = null;
        int pass = 0;

        do {
            int lineCount = 0;
            final int strLen = s.length();

            for ( int pos = 0; pos < strLen; ) {
                if ( s.charAt( pos ) == '\n' ) {
                    // the first character is a wrapping NL -> skip it
                    if ( ++pos >= strLen ) {
                        break;
                    }
                }

                // skip spaces
                while ( pos < strLen && s.charAt( pos ) == ' ' ) {
                    ++pos;
                }
                if ( pos >= strLen ) {
                    break;
                }

                // measure next line
                final int lineLen = measureLine( s, pos, widthLimit );

                // cut it out in second pass
                if ( lines != null ) {
                    lines[lineCount] = new String( s.substring( pos, pos + lineLen ) );
                }

                pos += lineLen;
                lineCount++;
            }

            if ( pass == 0 && lineCount > 0 ) {
                lines = new String[lineCount];
            }

        } while ( ++pass < 2 );

        return lines;
    }

    /**
     * When the canvas is hidden during live play, opens the game menu with the cursor on Resume.
     * All key flags are cleared so no key counts as held when the canvas returns, and
     * m_physicalOnScreen stops the run loop's work until showNotify.
     */
    public final void hideNotify() {
        if ( ( m_state == STATE_PLAY ) && ( m_hero.mode != m_hero.die_mode ) ) {
            m_menuCursor[MENU_GAME] = 0;
            setState( STATE_GAME_MENU );
        }
        m_blockPressed = false;
        _attackPressed = false;
        _protectDown = false;
        _attackDown = false;
        _menuDownDown = false;
        _menuUpDown = false;
        _rightDown = false;
        _leftDown = false;
        m_physicalOnScreen = false;
    }

    // NOTE: syntax of formatting markup tags: Must begin line with "*"; everything until end-of-line
    // char will be highlighted (used to display menu captions, etc.)
    // Example: "This is *highlighted line\nThis is not"

    public final int measureLine(String s, int startingAt, int widthLimit) {
        int j = 0;
        int ofs = 0;

        Font f = m_smallFont;

        // check for highlight tag
        if ( s.charAt( startingAt ) == WRAP_HILITE_CHAR ) {
            startingAt++;

            // use big font for this line
            f = m_largeFont;

            ofs++;
        }

        int i;
        for ( i = 0; startingAt + i < s.length(); i++ ) {
            // check if it exceeds width limit ...
            if ( f.substringWidth( s, startingAt, i ) > widthLimit ) {
                if ( j > 0 ) {
                    return j + ofs;
                }
                return i + ofs - 1;
            }

            final char c = s.charAt( startingAt + i );

            // remember the last white space
            if ( c == ' ' || c == '\n' ) {
                // j is the offset of the space or newline, so that character stays out of this
                // line and is skipped at the start of the next.
                j = i;
                // check for line break
                if ( c == '\n' ) {
                    return j + ofs;
                }
            }
        }

        return i + ofs;
    } // measureLine( String, int, int )

    /**
     * Plays sound index once when sound is on. The first call for an index reads resource "/" +
     * index + ".ott" in 100 byte chunks into a tone-format Sound and caches it in m_sounds, which
     * has five slots; any exception, such as from a missing resource, is swallowed and nothing
     * plays.
     */
    public static final void playSound(int index) {
        if ( !m_instance.m_soundEnabled ) {
            return;
        }
        try {
            if ( m_sounds[index] == null ) {
                final InputStream inStr = m_instance.getClass().getResourceAsStream( "/" + index + ".ott" );
                final ByteArrayOutputStream bao = new ByteArrayOutputStream();
                final byte[] buf = new byte[100];
                int count;

                do {
                    count = inStr.read( buf );
                    if ( count <= 0 ) {
                        break;
                    }

                    bao.write( buf, 0, count );
                } while ( count == buf.length );

                m_sounds[index] = new Sound( bao.toByteArray(), Sound.FORMAT_TONE );
                bao.close();
                inStr.close();
            }
            m_sounds[index].play( 1 );
        } catch ( Exception ignored ) {
        }
    }

    /**
     * Runs the item under the current menu's cursor by matching 1 << position against the ITEM_
     * bits; a position that is no item falls to default and does nothing.
     */
    public final void activateMenu() {
        switch ( 1 << m_menuCursor[m_currentMenu] ) {
            case ITEM_RESUME: {
                setState( STATE_PLAY );
                return;
            }

            case ITEM_NEW_GAME: {
                // A new game clears the recorded level times before the story screen.
                m_highScores.clearLevelTimes();
                setState( STATE_NEW_GAME_CREDITS );
                return;
            }

            case ITEM_SAVE: {
                saveGame();
                return;
            }

            case ITEM_LOAD: {
                loadGame();
                return;
            }

            case ITEM_CHANGE_WEAPON: {
                // Opens on the first slot; setState then moves the selection to the weapon the
                // hero holds.
                m_selectedWeapon = 0;
                setState( STATE_CHANGE_WEAPON );
                return;
            }

            case ITEM_INFO: {
                m_previousMenu = m_currentMenu;
                // Position 6 is ITEM_CREDITS, the first item of the info menu.
                m_menuCursor[MENU_INFO] = 6;
                setState( STATE_INFO_MENU );
                return;
            }

            case ITEM_CREDITS: {
                setState( STATE_CREDITS );
                return;
            }

            case ITEM_ABOUT: {
                setState( STATE_ABOUT );
                return;
            }

            case ITEM_HIGH_SCORES: {
                setState( STATE_HIGH_SCORES );
                return;
            }

            case ITEM_HELP: {
                setState( STATE_HELP );
                return;
            }

            case ITEM_MAIN_MENU: {
                setState( STATE_MAIN_MENU );
                return;
            }

            case ITEM_EXIT: {
                commandAction( m_exitCmd, this );
                return;
            }

            case ITEM_TOGGLE_SOUND: {
                toggleSound();
                return;
            }
            default:
                return;
        }
    }

    /**
     * Sets up display, fonts and the main menu cursor (position 1, new game), publishes this
     * instance for playSound, and starts the thread whose run loads resources and drives the game.
     * The canvas shows a blank white screen in STATE_INIT_START until loading begins.
     */
    public GameCanvas(New_Legends midlet) {
        // called only once!
        super();

        Image[][] images = new Image[3][3];

        m_hero = null;

        m_paused = false;
        m_forceRepaint = false;
        m_menuAnimationCounter = 0;
        m_busy = false;

        m_highScores = new HighScores();
        m_tName = null;
        m_frm = null;

        m_instance = this;

        m_midlet = midlet;
        m_display = Display.getDisplay( m_midlet );
        m_display.setCurrent( this );
        m_exitRequested = false;

        // initialize main menu
        m_currentMenu = MENU_MAIN;
        m_menuCursor[MENU_MAIN] = 1;

        m_smallFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        m_largeFont = m_smallFont;
        m_lineSpacing = m_smallFont.getHeight();
        // Tall fonts get tighter spacing: a 16 pixel font steps 12 pixels per line.
        if ( m_lineSpacing > 14 ) {
            m_lineSpacing -= 4;
        }

        setState( STATE_INIT_START );

        // The thread runs loadResources before its loop, so m_level, m_hero and m_sprites stay
        // null until loading has got that far.
        new Thread( this ).start();

        m_blockPressed = false;
        _attackPressed = false;
        _protectDown = false;
        _attackDown = false;
        _menuDownDown = false;
        _menuUpDown = false;
        _rightDown = false;
        _leftDown = false;
    }

    /**
     * Draws the screen for m_state, except that during STATE_MESSAGE it draws the state underneath
     * (the return state), then always draws the message box on top. Game screens set inGame so the
     * box is centred; elsewhere it sits at y 72.
     */
    public final void paint(Graphics g) {
        m_forceRepaint = false;

        final int stateToDraw = ( m_state == STATE_MESSAGE ? m_stateOnReturnFromMenu : m_state );
        boolean inGame = false;
        switch ( stateToDraw ) {
            case STATE_INIT_START: {
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, getWidth(), getHeight() );
            }
            break;

            case STATE_LOADING: {
                if ( m_loadingPicture != null ) {
                    g.drawImage( m_loadingPicture, 0, 0, Graphics.TOP | Graphics.LEFT );
                }

                // progress bar
                int width = CANVAS_WIDTH * m_loadingStep / m_loadingStepCount;
                // Bar width grows with completed steps: after the three advanceLoading calls it is
                // 176 * 3 / 14 = 37 pixels, drawn as 3 pixel segments every 4 pixels, nine
                // segments at x 0 to 32.
                for ( int i = 0; i <= width - 3; i += 4 ) {
                    g.setColor( 0x8f2d17 );
                    g.fillRect( i, 136, 3, 8 );
                    g.setColor( 0xd03b1d );
                    g.fillRect( i, 137, 3, 6 );
                    g.setColor( 0xf57306 );
                    g.fillRect( i, 138, 3, 4 );
                }
            }
            break;

            case STATE_EXIT_CONFIRM:
                break;

            case STATE_ABOUT:
            case STATE_CREDITS:
            case STATE_HELP:
            case STATE_NEW_GAME_CREDITS:
            case STATE_GAME_OVER_CREDITS: {
                clearBackground( g );

                // Draw background
                g.drawImage( m_backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
                // Text begins at the bottom edge and moves up as m_creditsY grows; the clip below
                // keeps it out of the 17 pixel logo strip, lines below the screen end the loop,
                // and lines more than one spacing above the top are skipped.
                int y = CANVAS_HEIGHT - m_creditsY;
                // Draw text
                g.clipRect( 0, MIDLET_LOGO_HEIGHT, getWidth(), 133 );
                g.setFont( m_smallFont );
                g.setColor( 0x000000 );
                int lineIndex = 0;
                while ( lineIndex < m_creditLines.length && y <= CANVAS_HEIGHT ) {
                    if ( m_creditLines[lineIndex].length() > 0 ) {
                        int ofs = 0;
                        if ( m_creditLines[lineIndex].charAt( ofs ) == WRAP_HILITE_CHAR ) {
                            ofs++;
                        }
                        g.setFont( ofs == 0 ? m_smallFont : m_largeFont );
                        if ( y > -m_lineSpacing ) {
                            g.drawString( m_creditLines[lineIndex].substring( ofs ), getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP );
                        }
                    }
                    y += m_lineSpacing;
                    lineIndex++;
                }

                // Clip reset so the logo can be drawn over the top strip.
                g.setClip( 0, 0, getWidth(), getHeight() );
                m_sprites.drawFrame( g, SPRITE_LOGO, getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER );

            }
            break;

            case STATE_MAIN_MENU:
            case STATE_GAME_MENU:
            case STATE_INFO_MENU: {
                clearBackground( g );

                // Draw background
                g.drawImage( m_backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );

                // Draw logo
                m_sprites.drawFrame( g, SPRITE_LOGO, getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER );

                if ( stateToDraw == STATE_MAIN_MENU ) {
                    m_sprites.drawFrame( g, SPRITE_MENU_PICTURE, getWidth(), CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT );
                }

                // Items stack from y 55, 16 pixels apart, in bit order, and only bits of the mask
                // take a slot; the main menu's column is at x 55, the others are centred.
                int y = 55;
                final int x = ( stateToDraw == STATE_MAIN_MENU ? 55 : getWidth() / 2 );

                for ( int i = 0; i < MENU_ITEM_COUNT; i++ ) {
                    if ( ( ( 1 << i ) & m_selectionMask[m_currentMenu] ) != 0 ) {
                        // The highlight is drawn only when the menu itself is the live state, not
                        // under a message, and blinks with m_menuAnimationCounter unless a state
                        // switch is in progress.
                        if ( m_menuCursor[m_currentMenu] == i && m_state >= STATE_MAIN_MENU && m_state <= STATE_INFO_MENU
                                && ( m_menuAnimationCounter < 5 || m_busy ) ) {
                            // Draw selection area
                            m_sprites.drawFrame( g, SPRITE_MENU_SELECT_AREA, x, y, Graphics.VCENTER | Graphics.HCENTER );
                        } else {
                            m_sprites.drawFrame( g, SPRITE_MENU_AREA, x, y, Graphics.VCENTER | Graphics.HCENTER );
                        }

                        // Draw text; the sound toggle item has an ON and an OFF picture
                        if ( i < 12 ) {
                            // Items 0 to 11 use caption frames 13 to 24; the sound item at
                            // position 12 uses frame 25 when on and 26 when off.
                            m_sprites.drawFrame( g, SPRITE_MENU_TEXT + i, x, y, Graphics.VCENTER | Graphics.HCENTER );
                        } else {
                            m_sprites.drawFrame( g, SPRITE_MENU_TEXT + i + ( m_soundEnabled ? 0 : 1 ), x, y, Graphics.VCENTER | Graphics.HCENTER );
                        }
                        y += 16;
                    }
                }
            }
            break;

            case STATE_HIGH_SCORES: {
                clearBackground( g );
                m_highScores.drawTable( g, 2 );
            }
            break;

            case STATE_NEW_GAME_START:
            case STATE_LEVEL_LOAD:
            case STATE_PLAY:
            case STATE_LEVEL_FINISHED:
            case STATE_LEVEL_SUMMARY:
            case STATE_LEVEL_LOST: {
                inGame = true;
                clearBackground( g );

                // One fill colour per level index for the top 44 pixels, so levelIndex must be 0
                // to 3 here.
                int[] bg_colors = {
                    0x9edcf5,
                    0x22baec,
                    0xf79421,
                    0x1a0f08,
                };
                // Draw background
                g.setColor( bg_colors[m_level.levelIndex] );
                g.fillRect( 0, 0, getWidth(), 44 );
                m_level.draw( g, m_hero, m_enemy );
                if ( m_enemy != null ) {
                    m_enemy.draw( g, m_level.scrollX, 132 );
                }
                m_hero.draw( g, m_level.scrollX, 132 );
                drawHud( g );
            }
            break;

            case STATE_CHANGE_WEAPON: {
                clearBackground( g );

                // Background
                g.drawImage( m_backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );

                // Arrows
                if ( m_scrollOffset > 0 ) {
                    m_sprites.drawFrame( g, SPRITE_UP_ARROW, getWidth() / 2 + 1, getHeight(), Graphics.BOTTOM | Graphics.LEFT );
                }
                if ( m_scrollOffset < m_scrollOffsetMax ) {
                    m_sprites.drawFrame( g, SPRITE_DOWN_ARROW, getWidth() / 2 - 1, getHeight(), Graphics.BOTTOM | Graphics.RIGHT );
                }

                // Arrows
                if ( m_selectedWeapon > 0 ) {
                    m_sprites.drawFrame( g, SPRITE_LEFT_ARROW, 0, 3, Graphics.TOP | Graphics.LEFT );
                }
                if ( m_selectedWeapon < m_equipedWeaponCount - 1 ) {
                    m_sprites.drawFrame( g, SPRITE_RIGHT_ARROW, getWidth(), 3, Graphics.TOP | Graphics.RIGHT );
                }

                g.clipRect( 0, 0, getWidth(), CANVAS_HEIGHT );
                g.setColor( 0 );
                g.setFont( m_largeFont );
                g.drawString( m_weaponInfoLines[0], getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP );
                int y = m_lineSpacing;
                g.setColor( 0x555555 );
                g.drawLine( 0, y, getWidth(), y );
                g.setColor( 0x000000 );
                y += 3;

                g.clipRect( 0, y, getWidth(), getHeight() - y );
                // The area below the title line is clipped, and its content shifted up by the
                // scroll offset.
                y -= m_scrollOffset;

                // two triplets per weapon: sprite, x, y; a blank entry is marked by -1
                final int[] WEAPON_ANIMS = {
                    0, 25, 0, -1, -1, -1,
                    1, 31, 0, -1, -1, -1,
                    2, 41, 0, -1, -1, -1,
                    3, 6, 0, -1, -1, -1,
                    3, 0, 0, 4, 11, 13};

                // Six entries per weapon id; each frame with index 0 or above is drawn centred at
                // its y offset, and -1 entries are skipped. Weapon 4 draws frames 3 and 4, the
                // second 13 pixels lower.
                int k = m_equipedWeapons[m_selectedWeapon] * 6;

                for ( int i = k; i < k + 6; i += 3 ) {
                    if ( WEAPON_ANIMS[i] >= 0 ) {
                        m_sprites.drawFrame( g, WEAPON_ANIMS[i], getWidth() / 2, y + WEAPON_ANIMS[i + 2], Graphics.TOP | Graphics.HCENTER );
                    }
                }

                // params
                y = y + m_weaponInfoPos[m_equipedWeapons[m_selectedWeapon]];

                g.setFont( m_smallFont );
                for ( int i = 1; i < m_weaponInfoLines.length; i++ ) {
                    g.drawString( m_weaponInfoLines[i], getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP );
                    y = y + m_lineSpacing;
                }

            }
            break;

            default: {
                clearBackground( g );
                g.drawImage( m_backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
                m_sprites.drawFrame( g, SPRITE_LOGO, getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER );
            }
            break;

        }

        if ( m_state == STATE_MESSAGE || m_state == STATE_WORK ) {
            clearBackground( g );
        }

        drawMessageBox( g, inGame );
    }   // end paint


    /**
     * Stops the run loop's state work until resume; the loop keeps sleeping meanwhile.
     */
    public final void pause() {
        m_paused = true;
    }

    /**
     * Saves the current clip on the shared stack; each call needs a matching popClip.
     */
    public static final void pushClip(Graphics dc) {
        m_clipIndex++;

        m_clipStack[m_clipIndex][0] = dc.getClipX();
        m_clipStack[m_clipIndex][1] = dc.getClipY();
        m_clipStack[m_clipIndex][2] = dc.getClipWidth();
        m_clipStack[m_clipIndex][3] = dc.getClipHeight();
    }

    /**
     * Replaces the current game with saved record 1: drops the enemy, unloads the level, then
     * reads tagged blocks until the end tag, so the reader follows whatever block order the record
     * has. A missing store shows "No game has been saved." and returns to the menu; any other
     * error shows "Game load error." and returns to the main menu.
     */
    public final void loadGame() {
        setState( STATE_WORK, "Loading..." );
        RecordStore storage = null;
        try {
            storage = RecordStore.openRecordStore( m_recordStoreName, false );

            byte[] record = storage.getRecord( 1 );
            ByteArrayInputStream bis = new ByteArrayInputStream( record );
            DataInputStream dis = new DataInputStream( bis );
            int i;

            m_enemy = null;
            m_level.unload();

            // the game time is applied only when everything has been read
            long gameTime = 0;
            String signature = null;
            do {
                signature = dis.readUTF();

                if ( signature.equals( "game" ) ) {
                    m_weaponsOwned = dis.readInt();
                    m_equipedWeaponCount = dis.readInt();
                    for ( i = 0; i < m_equipedWeaponCount; i++ ) {
                        m_equipedWeapons[i] = dis.readInt();
                    }

                    int level = 0;
                    do {
                        m_highScores.levelTimes[level] = dis.readLong();
                    } while ( ++level < MAX_LEVEL_COUNT );

                    gameTime = dis.readLong();

                } else if ( signature.equals( "level" ) ) {
                    m_level.load( dis );
                } else if ( signature.equals( "player" ) ) {
                    m_hero.load( dis );
                } else if ( signature.equals( "enemy" ) ) {
                    final int type = dis.readInt();
                    // Type 0 restores into the shared soldier, any other value into the current
                    // boss; the enemy's own load reads the rest of the block.
                    m_enemy = ( type == 0 ? Stage.soldier : Stage.currentBoss );
                    m_enemy.load( dis );
                }
            } while ( !signature.equals( "end" ) );

            dis.close();
            bis.close();
            storage.closeRecordStore();

            // Applied only after the end tag, so a failed read leaves the timer as it was.
            m_gameTimer = gameTime;

            // A successful load always continues in play, from either menu.
            setState( STATE_PLAY );
        } catch ( RecordStoreNotFoundException nf ) {
            setState( STATE_MESSAGE, "No game has been saved." );
        } catch ( Exception e ) {
            closeStore( storage );
            setState( STATE_MESSAGE, "Game load error." );
            // Set after setState so the timed-out message returns to the main menu, not to the
            // menu the load came from.
            m_stateOnReturnFromMenu = STATE_MAIN_MENU;
        }
    }

    /**
     * Clears the held flags for the released key in every state. KEY_NUM2 and KEY_NUM8 clear both
     * a combat flag and a text-scroll flag because the same keys, and joystick up and down, serve
     * both.
     */
    public final void keyReleased(int rawKeyCode) {
        int unifiedKeyCode = translateKey( rawKeyCode );

        switch ( unifiedKeyCode ) {
            case FIRE:
            case KEY_NUM1:
            case KEY_NUM5: {
                _protectDown = false;
                return;
            }
            case KEY_NUM2: {
                _attackDown = false;
                _menuUpDown = false;
                return;
            }
            case KEY_NUM3: {
                _attackDown = false;
                return;
            }
            case KEY_NUM4: // left
            {
                _leftDown = false;
                return;
            }
            case KEY_NUM6: // right
            {
                _rightDown = false;
                return;
            }
            case KEY_NUM8: {
                _protectDown = false;
                _menuDownDown = false;
                return;
            }
            default:
                return;
        }
    }

    /**
     * True while an enemy exists and its state is neither 5 nor 6; run drops the enemy when its
     * state reaches 6.
     */
    public final boolean isOpponentActive() {
        if ( m_enemy != null && m_enemy.state != 5 && m_enemy.state != 6 ) {
            return true;
        }
        return false;
    }

    /**
     * Lets run resume state work.
     */
    public final void showNotify() {
        m_physicalOnScreen = true;
    }

    /**
     * Makes run leave its loop after the current pass.
     */
    public final void requestExit(boolean unconditional) {
        m_exitRequested = true;
    }

    /**
     * Restores the clip saved by the latest pushClip and drops it from the stack.
     */
    public static final void popClip(Graphics g) {
        g.setClip( m_clipStack[m_clipIndex][0], m_clipStack[m_clipIndex][1], m_clipStack[m_clipIndex][2], m_clipStack[m_clipIndex][3] );

        m_clipIndex--;
    }

    /**
     * Runs on the game thread before the main loop, and its order matters: m_loadingStepCount is
     * set before STATE_LOADING so the progress bar never divides by zero, and m_level and m_hero
     * exist before STATE_MAIN_MENU, whose setState unloads the level. The loading mask's Exit
     * command is removed before the short pause, and STATE_MAIN_MENU adds it back.
     */
    public final void loadResources() throws Exception {
        System.out.println( "LoadResources +++" );

        m_loadingPicture = Image.createImage( "/loading.png" );

        m_loadingStepCount = 14;
        m_loadingStep = 0;
        setState( STATE_LOADING );

        // Load sound status flag.
        loadSoundSetting();

        // Plays only if the stored setting allows it, which is why loadSoundSetting runs first.
        playSound( 3 );

        // load all animation frames
        m_sprites = new FrameSprite( "/images.png", m_frameImageInfo );

        advanceLoading();

        m_backgroundImage = Image.createImage( "/background.png" );

        advanceLoading();

        // Create level and other data objects.
        m_level = new Stage();
        m_hero = new Fighter();

        advanceLoading();

        removeCommand( m_exitCmd );

        // Switch to the main menu.
        Thread.sleep( 200 );
        setState( STATE_MAIN_MENU );

        m_loadingPicture = null;
        System.out.println( "LoadResources ---" );
    }  // end loadResources()

    /**
     * Handles soft-key commands and is also called directly by keyPressed and activateMenu. Exit
     * and the name form's OK are checked before the state switch; otherwise a command's meaning
     * depends on m_state. Any exception is swallowed, leaving the state as it was.
     */
    public final synchronized void commandAction(Command c, Displayable s) {
        try {
            if ( c == m_exitCmd ) {
                m_midlet.destroyApp( true );
                m_midlet.notifyDestroyed();
                return;
            }

            if ( c == m_menuCommand && m_frm != null ) {
                m_display.setCurrent( this );
                // The canvas is shown again first, then the name goes into the current high score
                // entry; m_frm is cleared so later OK presses are handled by state.
                m_highScores.renameCurrent( m_tName.getString() );
                m_frm = null;
                setState( STATE_HIGH_SCORES );
                // blinkTimer restarts after switching to the table.
                m_highScores.blinkTimer = 0;
                return;
            }

            switch ( m_state ) {
                case STATE_ABOUT:
                case STATE_CREDITS: {
                    if ( c == m_menuCommand ) {
                        setState( STATE_INFO_MENU );
                        return;
                    }
                    break;
                }

                case STATE_MAIN_MENU:
                case STATE_GAME_MENU:
                case STATE_INFO_MENU: {
                    if ( c == m_startMenuCommand ) {
                        activateMenu();
                        return;
                    }

                    if ( c == m_backCommand ) {
                        switch ( m_state ) {
                            case STATE_GAME_MENU: {
                                setState( STATE_PLAY );
                                return;
                            }
                            case STATE_INFO_MENU: {
                                // Back returns to the menu that opened the info menu, as recorded
                                // by ITEM_INFO.
                                if ( m_previousMenu == MENU_MAIN ) {
                                    setState( STATE_MAIN_MENU );
                                    return;
                                }
                                setState( STATE_GAME_MENU );
                                return;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }

                case STATE_HIGH_SCORES: {
                    // Any command leaves the table and clears the stored rank.
                    m_highScores.rank = -1;
                    setState( STATE_MAIN_MENU );
                    return;
                }

                case STATE_HELP: {
                    setState( m_stateOnReturnFromMenu == STATE_MAIN_MENU ? STATE_MAIN_MENU : STATE_PLAY );
                    return;
                }

                case STATE_NEW_GAME_CREDITS: {
                    if ( c == m_skipCommand ) {
                        startLevel( 0 );
                        return;
                    }
                    break;
                }

                case STATE_GAME_OVER_CREDITS: {
                    setState( STATE_ENDGAME_CONGRATULATIONS );
                    return;
                }

                case STATE_PLAY: {
                    if ( c == m_helpCommand ) {
                        // passes through a dummy state so that the help screen returns to the game
                        setState( STATE_CHANGE_STATE );
                        setState( STATE_HELP );
                        return;
                    }

                    if ( c == m_pauseCommand && m_hero.mode != m_hero.die_mode ) {
                        m_menuCursor[MENU_GAME] = 0;
                        setState( STATE_GAME_MENU );
                        return;
                    }
                    break;
                }

                case STATE_CHANGE_WEAPON: {
                    if ( c == m_startMenuCommand ) {
                        // The weapon is set while in STATE_WORK. That switch moves the state that
                        // opened the weapon screen into m_lastState, so the second setState
                        // returns there. Example: PLAY to CHANGE_WEAPON makes PLAY the return
                        // state, and setState(STATE_WORK) shifts it into m_lastState.
                        setState( STATE_WORK );
                        m_hero.setSheet( m_equipedWeapons[m_selectedWeapon] );
                        setState( m_lastState );
                        return;
                    }

                    if ( c == m_backCommand ) {
                        // Back returns to the state that opened the screen without changing
                        // weapon.
                        setState( m_stateOnReturnFromMenu );
                        return;
                    }
                    break;
                }

                case STATE_MESSAGE: {
                    // A message shown after STATE_WORK returns past it to the state before the
                    // work began.
                    setState( m_stateOnReturnFromMenu != STATE_WORK ? m_stateOnReturnFromMenu : m_lastState );
                    return;
                }

                default:
                    break;
            }  // switch m_state
        } // try
        catch ( Exception e ) {
        }
    }  // commandAction(...)

    /**
     * Requests a repaint and waits until it has been served, so callers on the game thread
     * continue only after the frame is drawn.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Game thread: loads resources, then loops until exit is requested, doing one frame of the
     * current state per pass unless paused or hidden and recording the pass time for the play
     * timer. If loading fails the loop never starts. Exceptions inside a pass are dropped and the
     * next pass runs.
     */
    public final void run() {
        System.out.println( "run +++" );

        m_random.setSeed( System.currentTimeMillis() );
        boolean loadFailed = false;

        try {
            loadResources();
        } catch ( Exception e ) {
            System.out.println( "run LoadResources EXCEPTION" );
            System.out.println( e.toString() );
            loadFailed = true;
        }

        while ( !loadFailed && !m_exitRequested ) {
            try {
                final long nowTime = System.currentTimeMillis();

                // Set by setState to get one more repaint after a switch.
                if ( m_forceRepaint ) {
                    repaintNow();
                }

                if ( !m_paused && m_physicalOnScreen ) {

                    switch ( m_state ) {
                        case STATE_ABOUT:
                        case STATE_CREDITS:
                        case STATE_HELP:
                        case STATE_NEW_GAME_CREDITS:
                        case STATE_GAME_OVER_CREDITS: {
                            scrollCredits();
                            break;
                        }

                        case STATE_MAIN_MENU:
                        case STATE_GAME_MENU:
                        case STATE_INFO_MENU: {
                            // increment the timer and repaint the screen
                            if ( ++m_menuAnimationCounter == 10 ) {
                                m_menuAnimationCounter = 0;
                            }
                            repaintNow();
                            Thread.sleep( m_milisPerFrame );
                            break;
                        }

                        case STATE_HIGH_SCORES: {
                            repaintNow();
                            Thread.sleep( m_milisPerFrame );
                            break;
                        }

                        case STATE_CHANGE_NAME: {
                            if ( tickTimer() ) {
                                showNameEntry();
                            }
                            break;
                        }
                        case STATE_GAME_COMPLETE: {
                            if ( tickTimer() ) {
                                setState( STATE_MAIN_MENU );
                            }
                            break;
                        }
                        case STATE_NEW_GAME_START: {
                            if ( tickTimer() ) {
                                setState( STATE_LEVEL_LOAD );
                            }
                            break;
                        }
                        case STATE_LEVEL_LOAD: {
                            if ( tickTimer() ) {
                                setState( STATE_PLAY );
                            }
                            break;
                        }

                        case STATE_PLAY: {
                            // Adds the time since the previous pass; m_lastPaint is updated on
                            // every pass in every state, so time spent in menus or paused is not
                            // counted.
                            m_gameTimer += nowTime - m_lastPaint;

                            repaintNow();

                            // Game frames are 100 ms apart, and the hero and enemy update with the
                            // same step.
                            Thread.sleep( 100 );

                            // Level updates.
                            m_level.update();

                            m_hero.update( 100 );

                            // released keys drop the pressed flags
                            if ( !_attackDown ) {
                                _attackPressed = false;
                            }
                            if ( !_protectDown ) {
                                m_blockPressed = false;
                            }

                            // Check if the item is picked up.
                            if ( m_level.goal != null
                                    && m_level.goal.baseX <= m_hero.posX + 20 ) {
                                // Reached once the item's base x is at most 20 pixels ahead of the
                                // hero; the item is removed from the level before its reward is
                                // applied.
                                int code = m_level.goal.phase;

                                m_level.goal = null;

                                // Item type 0 gives weapon 2, and type 3 on the last level gives
                                // weapon 4. The weapon's bit is set in m_weaponsOwned, and the
                                // weapon is added only while one of the five slots is free.
                                if ( code == 0 ) {
                                    code = 2;
                                } else if ( code == 3 && m_level.levelIndex == MAX_LEVEL_COUNT - 1 ) {
                                    code = 4;
                                }

                                m_weaponsOwned |= ( 1 << code );
                                if ( m_equipedWeaponCount < m_equipedWeapons.length ) {
                                    m_equipedWeapons[m_equipedWeaponCount++] = code;
                                }
                            }

                            // With no enemy on screen the level may end or the next enemy may
                            // appear; only one enemy is active at a time.
                            if ( m_enemy == null ) {
                                // the level is completed when the hero walks past its end
                                if ( m_hero.posX > m_level.levelWidth + 15 ) {
                                    // Example: with a level width of 1000 the level ends once the
                                    // hero's x passes 1015, and the time in whole seconds goes
                                    // into the completion message.
                                    final long seconds = m_gameTimer / 1000;
                                    setState( STATE_LEVEL_FINISHED, m_highScores.levelCompleteMessage( m_level.levelIndex, seconds ) );
                                }

                                // spawn the next enemy that comes into view
                                for ( int i = 0; i < m_level.enemyCount; i++ ) {
                                    // Takes the first unspawned enemy (position above 0) within 30
                                    // pixels past the right edge of the view and zeroes its
                                    // position so it never spawns again. The last entry is the
                                    // level's boss, type levelIndex + 1; the others are soldiers
                                    // of type 0 with 10 more health per level, e.g.
                                    // healthByType[0] + 20 on level index 2.
                                    if ( m_level.enemyPositions[i] > 0 ) {
                                        if ( m_level.enemyPositions[i] <= m_level.scrollX + getWidth() + 30 ) {
                                            int type = 0;
                                            if ( i == m_level.enemyCount - 1 ) {
                                                type = m_level.levelIndex + 1;
                                            }

                                            int health = GameData.healthByType[type];

                                            if ( i == m_level.enemyCount - 1 ) {
                                                m_enemy = Stage.currentBoss;
                                            } else {
                                                m_enemy = Stage.soldier;
                                                health += m_level.levelIndex * 10;
                                            }

                                            m_enemy.spawn( m_level.enemyPositions[i], 0, GameData.attackRanges[type], health );
                                            m_level.enemyPositions[i] = 0;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                m_enemy.advance( 100 );

                                // State 6 removes the enemy, which lets the next one spawn on a
                                // later pass.
                                if ( m_enemy.state == 6 ) {
                                    m_enemy = null;
                                }
                            }

                            if ( m_hero.mode == m_hero.delay_mode ) // hero is dead
                            {
                                setState( STATE_LEVEL_LOST, "Game Over.\nTry Again." );
                            }
                            break;
                        }  // STATE_PLAY

                        case STATE_LEVEL_FINISHED: {
                            if ( tickTimer() ) {
                                setState( STATE_LEVEL_SUMMARY );
                            }
                            break;
                        }

                        case STATE_LEVEL_SUMMARY: {
                            if ( tickTimer() ) {
                                advanceLevel();
                            }
                            break;
                        }

                        case STATE_ENDGAME_CONGRATULATIONS: {
                            if ( tickTimer() ) {
                                // insertScore returns a negative value when the total time does
                                // not enter the table; then only the winning message shows,
                                // otherwise the player enters a name.
                                if ( m_highScores.insertScore( m_highScores.totalTime ) < 0 ) {
                                    setState( STATE_GAME_COMPLETE );
                                    break;
                                }
                                showNameEntry();
                            }
                            break;
                        }

                        case STATE_LEVEL_LOST: {
                            if ( tickTimer() ) {
                                setState( STATE_MAIN_MENU );
                            }
                            break;
                        }

                        case STATE_MESSAGE: {
                            if ( tickTimer() ) {
                                // Returns the same way the OK command does in commandAction.
                                setState( m_stateOnReturnFromMenu != STATE_WORK ? m_stateOnReturnFromMenu : m_lastState );
                            }
                            break;
                        }

                        default: {
                            // States without frame work just wait.
                            Thread.sleep( 100 );
                            break;
                        }
                    }
                } // not paused
                else {
                    Thread.sleep( 100 );
                }

                m_lastPaint = nowTime;
            } catch ( Exception e ) {
            }
        } // main while

        System.out.println( "run ---" );
    }

    /**
     * Flips sound and stores it as a one-byte record in store "snd"; the store is deleted and
     * recreated so the flag is always record 1, which loadSoundSetting reads. A storage failure
     * still leaves the in-memory flag flipped. The time stamp drives the one-second on-screen
     * banner.
     */
    public final void toggleSound() {
        m_soundEnabled = !m_soundEnabled;
        try {
            RecordStore.deleteRecordStore( "snd" );
        } catch ( final RecordStoreException e ) {
        }
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore( "snd", true );
            final byte[] data = new byte[1];
            data[0] = (byte) ( m_soundEnabled ? 1 : 0 );
            rms.addRecord( data, 0, data.length );
            rms.closeRecordStore();
        } // try
        catch ( final Exception e ) {
            closeStore( rms );
        }

        m_soundToggledAt = System.currentTimeMillis();
        repaint();
    }

    // displays game time, player and opponents status bars
    public final void drawHud(Graphics g) {
        // Draws the status strip: centred background and time, the hero's bar at the left, the
        // enemy's bar right-aligned, and the icons of the hero's weapon sheet.
        g.setFont( m_smallFont );
        m_sprites.drawFrame( g, SPRITE_STATUS_BACKGROUND, getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER );

        final long gameTime = m_gameTimer / 1000;
        // Zero seconds prints 00:00 directly instead of calling formatTime.
        String s = ( gameTime == 0 ? "00:00" : HighScores.formatTime( gameTime ) );
        g.setColor( 0x000000 );
        g.drawString( s, getWidth() / 2, 3, Graphics.TOP | Graphics.HCENTER );

        // Draw player status bar.
        drawHealthBar( g, 1, 1, m_hero.getHealth(), m_hero.getMaxHealth(), m_hero.canAct() );

        // Draw opponent status bar, right aligned.
        if ( m_enemy != null ) {
            // A negative x right-aligns: on a 176 pixel canvas the bar sprite is at x 135 and its
            // fill grows leftward from the bar's right end.
            drawHealthBar( g, -( getWidth() - 41 ), 1, m_enemy.getHealth(), m_enemy.getMaxHealth(), m_enemy.isHitRecovered() );
        }

        /*
         * Weapon icons, made up of triplets {index, x_offs, y_offs};
         * a blank entry is marked by {-1, -1, -1}.
         */
        final int[] WEAPON_ICONS = {
            0, 0, 0, -1, -1, -1,
            1, 0, 0, -1, -1, -1,
            0, 10, 0, 2, 0, 6,
            3, 0, 0, -1, -1, -1,
            3, 0, 0, 4, 2, 6,
        };

        // Six WEAPON_ICONS entries per sheet, so m_hero.sheetIndex must be 0..4. Each icon is sprite
        // SPRITE_WEAPON_BASE + index, drawn at (x + 2, y + 10).
        int k = m_hero.sheetIndex * 6;

        for ( int i = k; i < k + 6; i += 3 ) {
            if ( WEAPON_ICONS[i] >= 0 ) {
                m_sprites.drawFrame( g, SPRITE_WEAPON_BASE + WEAPON_ICONS[i], WEAPON_ICONS[i + 1] + 2, WEAPON_ICONS[i + 2] + 10, Graphics.TOP | Graphics.LEFT );
            }
        }
    } // hud(Graphics)

    // a negative x draws the bar right aligned at -x
    public final void drawHealthBar(Graphics g, int x, int y, int hp, int totalHp, boolean isActive) {
        // Draws the bar sprite (frame 38, 40 by 6) at |x| and a 2 pixel high fill up to 36 pixels
        // wide, 2 pixels in from its corner. Health 50 of 100 gives 18 pixels; right-aligned at
        // 135 the fill starts at 135 + 18 + 2 = 155 and ends at the same right edge as a full bar.
        m_sprites.drawFrame( g, SPRITE_STATUS_LIFE_BAR, Math.abs( x ), y, Graphics.TOP | Graphics.LEFT );

        // Integer scaling, so totalHp must be non-zero. Health 1 of 100 scales to 0 and is bumped
        // to 1 so a fighter with health left never shows an empty bar.
        int sWidth = hp * 36 / totalHp;

        // must paint at least 1px if it's not 0px
        if ( sWidth == 0 && hp != 0 ) {
            ++sWidth;
        }

        if ( x < 0 ) {
            x = -x + ( 36 - sWidth );
        }
        g.setColor( 0x555555 );
        g.fillRect( x + 2, y + 2, sWidth, 2 );
    } // drawHealthBar(Graphics, int, int, int, int, boolean)

    /**
     * Reads the flag from record 1 of store "snd", creating the store if needed. With no record
     * yet getRecord throws and sound stays on, the default.
     */
    public final void loadSoundSetting() {
        m_soundEnabled = true;

        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore( "snd", true );
            byte[] data = rms.getRecord( 1 );
            if ( data != null ) {
                m_soundEnabled = ( data[0] != 0 );
            }
            rms.closeRecordStore();
        } catch ( Exception e ) {
            closeStore( rms );
        }
    }

    // Closes a store that an error left open; an open store cannot be deleted, so the next save
    // would add its record after the old one instead of replacing it.
    public static final void closeStore(RecordStore rms) {
        try {
            if ( rms != null ) {
                rms.closeRecordStore();
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Shows equipped slot i on the weapon screen; an out-of-range index is ignored, so left at the
     * first weapon or right at the last does nothing. The scroll limit is the description height
     * plus its start offset minus the screen height, floored at 0: 12 lines at spacing 12 for
     * weapon 0 give 144 + 32 - 144 = 32 pixels, while 8 lines give 0 and no scrolling.
     */
    public final void selectWeapon(int i) {
        if ( i < 0 || i >= m_equipedWeaponCount ) {
            return;
        }
        m_selectedWeapon = i;

        m_weaponInfoLines = wrapText( GameData.weaponDescriptions[m_equipedWeapons[m_selectedWeapon]], TEXT_WIDTH );
        // the description is scrollable below the weapon picture
        m_scrollOffsetMax = m_weaponInfoLines.length * m_lineSpacing + m_weaponInfoPos[m_equipedWeapons[m_selectedWeapon]] - getHeight();
        if ( m_scrollOffsetMax < 0 ) {
            m_scrollOffsetMax = 0;
        }
        m_scrollOffset = 0;
        repaint();
    }
}  // GameCanvas
