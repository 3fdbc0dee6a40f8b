/*
 * Runs the game's screen flow as a state machine: each update call advances one tick of
 * screenState, whether that is play, loading, the menus, a timed overlay message, the intro, name
 * entry or one of the pause and exit prompts. setState stores the state being left in
 * previousState and raises stateEntered, so each state does its one-time drawing or setup on its
 * first tick, and the pause, overlay and confirmation states return through previousState. Keys
 * use a held/pressed pair of GameScreen flags: an action fires when a key is held and not yet
 * marked pressed, then marks it, so one press acts once. Menu screens redraw only when what was
 * last drawn is stale, and high scores and player progress are kept as single records in RMS
 * record stores.
 */
package unnamed;

import BriteRa.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One live screen controller, reached by other code through the static instance field. Most of its
 * state is static and shared with the play code, while menu selection, name entry and score tables
 * live in instance fields.
 */
public final class GameScreen2 {
    /**
     * Set by the constructor, so it refers to the most recently constructed controller.
     */
    public static GameScreen2 instance;
    /**
     * Ends the current level. The PLAYING state checks it each tick and, when it is set, tears the
     * level down and opens the results screen. The exit confirmation sets it, and LOADING clears
     * it once a level with enemies has loaded.
     */
    public volatile static boolean levelOver;
    /**
     * While PLAYING is paused in mode 1, a non-null message makes the pause screen draw the dialog
     * again behind the PAUSED text.
     */
    public volatile static String overlayMessage;
    public volatile static int messageFace;
    /**
     * The mode screen cycles this through 1 to 4 and wraps in both directions. Mode 1 plays the
     * numbered levels with a stored score, and mode 2 loads level 99 and ranks by the share of
     * bonuses collected.
     */
    public static volatile int gameMode = 1;        // 1=Slampionship, 2=Battle Harvest
    /**
     * Wraps from 9 to 0 and from 0 to 9 on the level screen. It picks the level passed to
     * loadLevel in mode 1 and the 17-pixel row of the digits image that shows the level number.
     */
    public static volatile int levelIndex;          // selected level, 0..9
    /**
     * Highest level the player may start: a level starts only when levelIndex is at or below it.
     * It also sets how many levelScores entries savePlayerData writes, and loadPlayerData reads
     * the same number back.
     */
    public static volatile int unlockedLevel = 0;

    /**
     * Number of battle opponents, cycled 1 to 3 on the battle setup screen. It picks the 17-pixel
     * row of the opponents image, how many opponent scores are drawn in play, and how many
     * killStats rows count toward the battle score.
     */
    public static volatile int enemyCount = 1;
    /**
     * Help tip shown, 1 to 10 with wraparound. Its digit is row tipIndex - 1 of the digits image,
     * so tip 1 uses row 0.
     */
    public static volatile int tipIndex = 1;
    /**
     * Upgrade shown on the second help tab, 1 to 14 with wraparound. Its title is row 17 *
     * upgradeIndex of the upgrades image.
     */
    public static volatile int upgradeIndex = 1;
    /**
     * While true, saveHighScores writes the default tables only into empty stores and does not
     * overwrite stored scores. The constructor clears it after its first save, and since it is
     * static a later construction skips that step.
     */
    public static volatile boolean firstLaunch = true;
    /**
     * Strip of 25-by-30 upgrade icons side by side. Upgrade n on the help screen uses x = 25 * (n
     * - 2), so upgrade 4 starts at x 50. It is loaded on menu entry and set to null before a level
     * starts.
     */
    public Image upgradeIcons = null;
    public Image medalImage = null;
    /**
     * Row 0 is the player and rows 1 to 3 are the opponents. On the mode 1 results column 0 is
     * shown as enemies destroyed and column 1 as bonuses collected. Mode 2 reads only column 1 of
     * rows 0 to enemyCount.
     */
    public static volatile int[][] killStats = {{0,0},{0,0},{0,0},{0,0}};
    /**
     * Script line numbers each followed by a space, e.g. "15 7 ". They are queued in the effect
     * manager when an overlay message closes, then the queue is cleared.
     */
    public volatile static String pendingLines;
    /**
     * Time since the overlay message opened. It is reset on entry and grows by frameDelta each
     * tick, and the message closes once it reaches 5000.
     */
    public volatile static long elapsedMs;      // milliseconds

    /**
     * When true, every menu entry restarts the menu music, and starting a level, ending a level or
     * exiting closes the player. The sound screens set it.
     */
    public static volatile boolean musicOn;         // Music On  = true
    public static volatile boolean playerWon;       // Player Won  = true
    public static volatile boolean heroUnlocked;    // show the hero screen = true
    /**
     * Looping MIDI player for the menu music, or null when none is open. The code closes it and
     * sets it to null before creating another, and a failed create is swallowed, which can leave
     * it null.
     */
    public Player musicPlayer;
    
    /**
     * Current state: 1 paused, 2 exit, 3 playing, 4 loading, 5 menu, 6 overlay message, 7 intro, 8
     * name entry, 9 exit-to-menu confirmation. Starts at 0 until the constructor selects the
     * intro.
     */
    private int screenState;
    /**
     * State to go back to after pause, overlay or confirmation. setState changes it only when the
     * state really changes, so calling setState with the current state keeps the older value.
     */
    private int previousState;
    /**
     * activeMenu is the drawState that was last drawn. lastSelectedItem is the selectedItem that
     * was last drawn. lastSelectedItem starts at 2 while selectedItem starts at 1, so the first menu
     * tick always draws.
     */
    private int activeMenu;
    /**
     * Handlers write the screen to show next. The menu state draws it on its next redraw, which
     * the difference from activeMenu triggers, so a change made during input is drawn on the
     * following tick.
     */
    private int drawState;                          //  0=main_menu, 1=mode_select, 2=sound_select, 3=level_select, 4=level_results, 5=new_game_confirmation, 6=battle_setup,
                                                    //  7=sound_confirm, 8=high_scores, 9=credits, 10=help, 11=hero
    private int lastSelectedItem = 2;
    /**
     * Highlighted main menu item, 0 to 7. Item 0 (continue) can be reached only while
     * savedPlayerName is non-empty; otherwise up and down wrap within 1 to 7.
     */
    private int selectedItem = 1;
    /**
     * The results screen files the level score under this index, because the results redraw reads
     * it before it is updated at the end of that redraw.
     */
    private int lastLevelIndex;                     //  levelIndex at the last redraw
    /**
     * Intro step shown, advanced by one when a step times out or fire is pressed. Step 2 loads
     * stored data and leaves for the menu.
     */
    private int introStep;                          // step number 0,1,2
    /**
     * Minutes and seconds of the in-game clock, recomputed each PLAYING tick and used to build the
     * zero-padded timer text.
     */
    private int minutes;
    private int seconds;
    /**
     * Best score per level in mode 1. Only entries 0 to unlockedLevel are saved and loaded, and a
     * new game clears all 20.
     */
    private int[] levelScores = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Sum of the best level scores. When a level's best improves it is updated by the difference:
     * old best 500, new 800 adds 300.
     */
    private int totalScore;
    /**
     * Player's share of all bonuses, in thousandths, computed on the mode 2 results screen and
     * then ranked in the battle table.
     */
    private int battleScore;
    /**
     * 0 shows the mode 1 table on the high score screen and 1 the battle table; left and right
     * wrap between them and leaving resets it to 0.
     */
    private int statsTab;
    /**
     * 0 shows the numbered tips and 1 the upgrade descriptions. Right soft moves from tips to
     * upgrades, and left soft goes back or leaves help.
     */
    private int helpTab;

    /**
     * Raised by setState and, in the intro, directly. Each state clears it after its one-time
     * setup, so that setup runs on the first tick only.
     */
    private boolean stateEntered;
    /**
     * Passed to drawBottomPanel in PLAYING and then cleared. PLAYING raises it again at the end of
     * its tick, and the loading, pause, overlay and confirmation states raise it after drawing
     * over the play screen.
     */
    private boolean repaintPending;
    /**
     * Forces a menu redraw for changes the other checks do not see, such as mode, sound, enemy
     * count, table tab and help page changes. It is cleared after each redraw.
     */
    private boolean needsRedraw;
    /**
     * Sound choice shown on the sound screen: row 0 of the on/off image when true and row 17 when
     * false. It is copied to musicOn only on confirmation.
     */
    private boolean soundEnabled;

    /**
     * Text forms of the clock numbers. Their length decides whether a leading zero is added, so 7
     * becomes "07" and 12 stays "12".
     */
    private String secondsText;
    private String minutesText;
    /**
     * Name of the saved mode 1 game. Empty means no save, which hides the continue item and makes
     * loadPlayerData leave playerName unchanged.
     */
    private String savedPlayerName = "";             // name of the saved Slampionship player
    private String battleName = "";                  // battle name
    /**
     * Name shown when name entry opens. Confirming an empty input stores "Player" here.
     */
    private String playerName = "Player";            // current name
    /**
     * Name being typed, at most 8 characters. It starts as a copy of playerName when the name
     * screen opens.
     */
    private String nameInput;                        // name during input (string)
    /**
     * Mode 1 hall of fame, highest first, five entries with the matching storyHighScores. The
     * defaults are written on first launch into an empty store and replaced by loadHighScores when
     * a record exists.
     */
    private String[] storyHighScoreNames = {"Rammer","Crusher","Bolter","Spiker","Tumbler"};
    private int[] storyHighScores = {2000,1750,1500,1250,1000};
    /**
     * Battle hall of fame, kept and stored like the mode 1 table but ranked by battleScore.
     */
    private String[] battleHighScoreNames = {"Rammer","Crusher","Bolter","Spiker","Tumbler"};
    private int[] battleHighScores = {500, 400, 300, 200, 100};
    /**
     * Row k holds the letters of phone key k + 2, so letterKey 0 is key 2 and letterKey 7 is key
     * 9. Lower case is made by adding 32 to the character, which maps A to a in ASCII.
     */
    public final char[][] keypadLetters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
                                           {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'},
                                           {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    /**
     * Toggled by '#'. Affects only letters typed afterwards, since existing letters are not
     * changed.
     */
    private boolean upperCase = true;               // "A","B","C" or "a","b","c"
    /**
     * True when the 8-character field is full. It hides the cursor and stops a repeat press from
     * replacing the last letter. Deleting a character clears it.
     */
    private boolean nameFull;
    /**
     * Letter row chosen this tick, or -1 when no letter key was pressed. It is reset to -1 once
     * the key is processed.
     */
    private int letterKey;
    /**
     * Row of the letter last typed. It is set to -1 on entry, by '#' and by delete, so the next
     * letter press appends a new letter instead of cycling the last one.
     */
    private int lastKey;
    /**
     * Position within the row for multi-tap cycling. It wraps to 0 past the row end, so key 7
     * cycles P, Q, R, S and back to P.
     */
    private int letterIndex;
    /**
     * Width of eight W characters in the current font. It sizes the input box so it fits any
     * 8-letter name and centres it.
     */
    private int nameWidth;                           //  "WWWWWWWW" in pixels
    private int textWidth;                           //  in pixels
    /**
     * Time since the last letter key. Under 700 ms a press of the same key cycles the last letter,
     * and from 700 ms it appends a new one.
     */
    private long keyHoldMs;                             //  milliseconds



    /**
     * Builds the controller, makes it the shared instance and enters the intro. screenState starts
     * at 0, so setState(7) records 0 as the previous state and raises stateEntered for the first
     * intro step.
     */
    public GameScreen2() {
        instance = this;
        setState(7);           // intro
        if (firstLaunch) {
            // On first construction, writes the default tables into any empty score store before
            // loadHighScores reads them during the intro.
            saveHighScores();
            firstLaunch = false;
        }
    }


    /**
     * Advances one logic tick.
     */
    public final void update() {
        // Each case is one state. Cases that return to another state do so through setState, so
        // the target state's entry block runs on its next tick.
        switch (screenState) {

        // ---- PAUSED --------------------

        case 1:
            // Draws the pause screen once: the world frame and, when paused from play, the bottom
            // panel, any mode 1 dialog and the PAUSED text. Later ticks only wait for a key.
            if (stateEntered) {
                GameWorld.instance.renderFrame();
                if (previousState == 3) {
                    GameWorld.instance.drawBottomPanel(true);
                    if ((overlayMessage != null) && (gameMode == 1)) GameWorld.instance.drawDialog();
                    // Draw "PAUSED"
                    GameScreen.instance.graphics.drawString("PAUSED", (GameScreen.instance.screenWidth >> 1),
                    (GameScreen.instance.screenHeight - 5), (Graphics.BASELINE | Graphics.HCENTER));
                    repaintPending = true;
                }
                stateEntered = false;
            }

            // Check Right Soft button
            if (GameScreen.rightSoftHeld && !GameScreen.rightSoftPressed) {
                // Right soft or fire resumes. Going back through setState raises stateEntered, so
                // PLAYING's entry step keeps the paused time off the level clock.
                setState(previousState);
                GameScreen.rightSoftPressed = true;
            }
            // Check Fire button
            if (GameScreen.fireHeld && !GameScreen.firePressed) {
                setState(previousState);
                GameScreen.firePressed = true;
            }
            break;


        // ---- EXIT --------------------

        case 2:
            // State 2 is left only by setting this flag. Every later tick in state 2 sets it
            // again.
            GameMIDlet.running = false;
            break;


        // ---- LOADING --------------------

        case 4:
            // The first tick only collects garbage and waits, and the level is loaded on the next
            // tick. The loading picture drawn before the switch stays on screen meanwhile.
            if (stateEntered) {
                System.gc();
                GameLoop.sleepFor(1000);
                stateEntered = false;
                break;
            }
            GameWorld.instance.progressPercent = 1;
            GameWorld.instance.drawProgress();
            // Clears both clocks. GameLoop.clockCountsUp makes the PLAYING timer read the level time
            // from levelTime.
            GameLoop.levelTime = 0;
            GameLoop.timeLeft = 0;
            GameLoop.clockCountsUp = true;
            playerWon = false;
            
            boolean enemiesFound;
            // Battle mode always loads level 99. Mode 1 loads the level picked on the level
            // screen.
            if (gameMode == 2) enemiesFound = EffectManager.instance.loadLevel(99);
            else enemiesFound = EffectManager.instance.loadLevel(levelIndex);
            
            // Bullet icons are loaded only for the play session and released again in PLAYING's
            // teardown.
            GameWorld.instance.loadBulletIcons();
            // The level is only played when loadLevel reports enemies. Otherwise the manager is
            // set up again and the menu returns with drawState unchanged, i.e. to the screen the
            // level was started from.
            if (enemiesFound) {
                setState(3);    // PLAYING
                repaintPending = true;
                levelOver = false;
                GameWorld.instance.progressPercent = 90;
                GameWorld.instance.drawProgress();
            } else {
                // When loading found no enemies, this releases what loading created and returns to
                // the menu. The menu shows the same screen the level was started from because
                // drawState was not changed.
                EffectManager.instance.releaseBonuses();
                EffectManager.instance.removeMainPlayer();
                EffectManager.instance.clearOpponents();
                setState(5);    // menu
            }
            break;


        // ---- PLAYING --------------------


        case 3:

            // Entering or resuming PLAYING subtracts one frame. The addition below puts it back,
            // so the first tick after each entry adds no time to the clock.
            if (stateEntered) {
                stateEntered = false;
                // Set for play so that hiding the screen pauses the game. The menu clears it
                // again.
                GameScreen.instance.pauseOnHide = true;
                GameLoop.levelTime = (GameLoop.levelTime - GameLoop.frameDelta);
            }
            
            // levelTime is the level clock in milliseconds and only advances on PLAYING ticks.
            // Time spent paused, in the exit confirmation or in an overlay message is not counted.
            // LOADING sets GameLoop.clockCountsUp, which makes the timer below read this value.
            GameLoop.levelTime = (GameLoop.levelTime + GameLoop.frameDelta);

            // Check Right Soft button
            if (GameScreen.rightSoftHeld && !GameScreen.rightSoftPressed) {		// pause game
                // Pausing returns at once, so this tick neither advances the world nor draws over
                // the pause screen.
                setState(1);
                GameScreen.rightSoftPressed = true;
                return;
            }

            // Check Left Soft button
            if (GameScreen.leftSoftHeld && !GameScreen.leftSoftPressed) {		// open exit to menu confirmation
                GameScreen.leftSoftPressed = true;  // clear key press
                // The confirmation opens on the next tick. This tick still runs the world update
                // and draws the frame.
                setState(9);
            }
            
            if (levelOver) {
                
                // destroy music player
                if (musicOn) {
                    // The menu music is closed before teardown. The player is normally already
                    // closed when the level starts, so this usually finds null.
                    try {
                        if (musicPlayer != null) {
                            musicPlayer.close();
                            musicPlayer = null;
                        }
                    } catch (final Exception exception) {}
                }

                // Releases the level in this order: effect manager state, player, opponents,
                // bonuses, zones, then the world's image caches, bonus frames and bullet icons. A
                // collection follows before the menu reloads its images.
                EffectManager.instance.reset();
                EffectManager.instance.removeMainPlayer();
                EffectManager.instance.clearOpponents();
                EffectManager.instance.releaseBonuses();
                EffectManager.instance.clearZones();
                GameWorld.instance.clearCaches();
                GameWorld.instance.clearBonusFrames();
                GameWorld.instance.releaseBulletIcons();
                
                System.gc();
                // Switching to the menu and then setting drawState to 4 makes the first menu
                // redraw the results screen, because drawState then differs from activeMenu.
                setState(5);    // menu
                drawState = 4;  // level results
                
                // Marks keys still held from play as already pressed, so the press that ended the
                // level does not act on the results screen.
                if (GameScreen.rightSoftHeld) GameScreen.rightSoftPressed = true;
                if (GameScreen.leftSoftHeld) GameScreen.leftSoftPressed = true;
                if (GameScreen.fireHeld) GameScreen.firePressed = true;
                if (GameScreen.rightHeld) GameScreen.rightPressed = true;
                if (GameScreen.leftHeld) GameScreen.leftPressed = true;
                break;
            }

            // The world is advanced before it is drawn, so each frame shows the state after this
            // tick's update.
            EffectManager.instance.update();

            GameWorld.instance.renderFrame();
            GameScreen.instance.graphics.setColor(0x000000);
            // The panel is told whether it has to be drawn in full. The flag is then cleared and
            // raised again at the end of the tick.
            GameWorld.instance.drawBottomPanel(repaintPending);
            
            repaintPending = false;
            EffectManager.instance.renderPlayers();
            GameScreen.instance.graphics.setColor(0x000000);
            
            // Draw timer
            if (!levelOver) {
                // The time is read from levelTime while GameLoop.clockCountsUp is set, as LOADING
                // leaves it, and from timeLeft otherwise. Example: 125,000 ms gives 2 minutes and
                // (125,000 - 120,000) / 1000 = 5 seconds, shown as "02 : 05".
                if (GameLoop.clockCountsUp) minutes = (int) (GameLoop.levelTime / 60000L);
                else minutes = (int) (GameLoop.timeLeft / 60000L);

                // The seconds are what remains after the whole minutes. For a count-down, timeLeft
                // 61,999 ms gives 1 minute and 1 second.
                if (GameLoop.clockCountsUp) seconds = ((int)(GameLoop.levelTime - (minutes * 60000)) / 1000);
                else seconds = (int)((GameLoop.timeLeft - (minutes * 60000)) / 1000L);

                secondsText = Integer.toString(seconds);
                minutesText = Integer.toString(minutes);
            }
            
            // kill stats
            if (gameMode == 2) {
                // Battle scores are drawn twice, first in white one pixel down and right and then
                // in colour at the final spot, which gives each number a shadow. The player's
                // score is green at the top left.
                GameScreen.instance.graphics.setColor(0xffffff);
                GameScreen.instance.graphics.drawString(EffectManager.instance.player.score + "",
                                                        2, 2, Graphics.TOP | Graphics.LEFT);
                GameScreen.instance.graphics.setColor(0xa4ff97);
                GameScreen.instance.graphics.drawString(EffectManager.instance.player.score + "",
                                                        1, 1, Graphics.TOP | Graphics.LEFT);
                GameScreen.instance.graphics.setColor(0xffffff);
                // Opponent scores come from the last enemyCount slots of the opponents array,
                // counting back from opponentCount - 1, in rows 15 pixels apart starting at y 16.
                if (enemyCount >= 1) {
                    GameScreen.instance.graphics.drawString(EffectManager.instance.opponents[
                                                            EffectManager.instance.opponentCount - 1].score + "",
                                                            2, 17, Graphics.TOP | Graphics.LEFT);
                }
                if (enemyCount >= 2) {
                    GameScreen.instance.graphics.drawString(EffectManager.instance.opponents[
                                                            EffectManager.instance.opponentCount - 2].score + "",
                                                            2, 32, Graphics.TOP | Graphics.LEFT);
                }
                if (enemyCount >= 3) {
                    GameScreen.instance.graphics.drawString(EffectManager.instance.opponents[
                                                            EffectManager.instance.opponentCount - 3].score + "",
                                                            2, 47, Graphics.TOP | Graphics.LEFT);
                }
                GameScreen.instance.graphics.setColor(0xff0000);
                if (enemyCount >= 1) {
                    GameScreen.instance.graphics.drawString(EffectManager.instance.opponents[
                                                            EffectManager.instance.opponentCount - 1].score + "",
                                                            1, 16, Graphics.TOP | Graphics.LEFT);
                }
                if (enemyCount >= 2) {
                    GameScreen.instance.graphics.drawString(EffectManager.instance.opponents[
                                                            EffectManager.instance.opponentCount - 2].score + "",
                                                            1, 31, Graphics.TOP | Graphics.LEFT);
                }
                if (enemyCount >= 3) {
                    GameScreen.instance.graphics.drawString(EffectManager.instance.opponents[
                                                            EffectManager.instance.opponentCount - 3].score + "",
                                                            1, 46, Graphics.TOP | Graphics.LEFT);
                }
                GameScreen.instance.graphics.setColor(0x000000);
            }
            
            
            // Pads each part to two digits: 0 minutes and 42 seconds become "00 : 42", and 10
            // minutes and 3 seconds become "10 : 03".
            if (minutesText.length() == 1) {
                if (secondsText.length() == 1) GameScreen.instance.graphics.drawString("0" + minutes + " : 0" + seconds,
                                                                                       (GameScreen.instance.screenWidth >> 1),
                                                                                       (GameScreen.instance.screenHeight - 5),
                                                                                       (Graphics.BASELINE | Graphics.HCENTER));
                else GameScreen.instance.graphics.drawString("0" + minutes + " : " + seconds,
                                                             (GameScreen.instance.screenWidth >> 1),
                                                             (GameScreen.instance.screenHeight - 5),
                                                             (Graphics.BASELINE | Graphics.HCENTER));
            } else {
                if (secondsText.length() == 1) GameScreen.instance.graphics.drawString(minutes + " : 0" + seconds,
                                                                                       (GameScreen.instance.screenWidth >> 1),
                                                                                       (GameScreen.instance.screenHeight - 5),
                                                                                       (Graphics.BASELINE | Graphics.HCENTER));
                else GameScreen.instance.graphics.drawString(minutes + " : " + seconds,
                                                             (GameScreen.instance.screenWidth >> 1),
                                                             (GameScreen.instance.screenHeight - 5),
                                                             (Graphics.BASELINE | Graphics.HCENTER));
            }
            // Raised again so the next PLAYING tick passes true to drawBottomPanel.
            repaintPending = true;

            break;


        // ---- MENU --------------------

        case 5:   
            // Menu entry: clears pauseOnHide, sets the small proportional font, restarts the music
            // when it is on, collects garbage, waits, and reloads any menu images that are not
            // present.
            if (stateEntered) {
                GameScreen.instance.pauseOnHide = false;
                GameScreen.instance.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                
                // create music player
                if (musicOn) {
                    // The music is restarted from the start on each menu entry: any open player is
                    // closed and a new looping one is created. A loop count of -1 repeats it
                    // without end.
                    try {
                        if (musicPlayer != null) {
                            musicPlayer.close();
                            musicPlayer = null;
                        }
                        musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/menu.mid"), "audio/midi");
                        musicPlayer.setLoopCount(-1);
                        musicPlayer.realize();
                        musicPlayer.start();
                    } catch (final Exception exception) {}
                }

                // Frees the memory the level left behind before the menu images are created again.
                try {
                    System.out.println("GC!!!");
                    System.gc();
                    GameLoop.sleep(1000L);
                } catch (final Exception exception) {}

                // Each image is created only when its slot is null, so after a level only the
                // slots cleared at level start are reloaded. All loads share one try, so a failure
                // leaves every later slot in the list unloaded.
                try {
                    if (GameWorld.instance.images[8] == null) GameWorld.instance.images[8] = Image.createImage("/upgrades.png");
                    System.out.println("loaded upgrades.png");
                    if (GameWorld.instance.images[0] == null) GameWorld.instance.images[0] = Image.createImage("/main_logo.png");
                    System.out.println("loaded main_logo.png");
                    if (GameWorld.instance.images[1] == null) GameWorld.instance.images[1] = Image.createImage("/main_menu.png");
                    System.out.println("loaded main_menu.png");
                    if (GameWorld.instance.images[2] == null) GameWorld.instance.images[2] = Image.createImage("/main_menu_buttons.png");
                    System.out.println("loaded main_menu_buttons.png");
                    if (GameWorld.instance.images[3] == null) GameWorld.instance.images[3] = Image.createImage("/mode_screen.png");
                    System.out.println("loaded mode_screen.png");
                    
                    if (GameWorld.instance.images[4] == null) GameWorld.instance.images[4] = Image.createImage("/loading.png");
                    System.out.println("loaded loading.png");                  
                    if (GameWorld.instance.levelImage == null) GameWorld.instance.levelImage = Image.createImage("/level.png");
                    System.out.println("loaded level.png");             
                    if (GameWorld.instance.tipImage == null) GameWorld.instance.tipImage = Image.createImage("/tip.png");
                    System.out.println("loaded tip.png");
                    if (GameWorld.instance.images[6] == null) GameWorld.instance.images[6] = Image.createImage("/opponents.png");
                    System.out.println("loaded opponents.png");
                    if (GameWorld.instance.digitsImage == null) GameWorld.instance.digitsImage = Image.createImage("/digits.png");
                    System.out.println("loaded digits.png");
                    if (GameWorld.instance.images[9] == null) GameWorld.instance.images[9] = Image.createImage("/sonoff.png");
                    System.out.println("loaded sonoff.png");
                    if (GameWorld.instance.images[10] == null) GameWorld.instance.images[10] = Image.createImage("/cbh.png");
                    System.out.println("loaded cbh.png");
                    
                    if (upgradeIcons == null) upgradeIcons = Image.createImage("/bicons.png");
                    if (medalImage == null) medalImage = Image.createImage("/medal.png");                    
                } catch (final IOException exception) {
                    // Only IOException is caught here. The loaded images are kept, and the
                    // following ones stay null.
                    System.out.println("Error while loading menu images!!!!");
                    System.out.println("Str=" + exception.toString());
                    System.out.println("Msg=" + exception.getMessage());
                    System.out.println("Class=" + exception.getClass());
                    System.out.println("hash=" + exception.hashCode());
                    exception.printStackTrace();
                }
                stateEntered = false;
            }

            // Draw main image
            if ((activeMenu != drawState) || (lastSelectedItem != selectedItem) || (lastLevelIndex != levelIndex) || needsRedraw) {
                // Redraws when the screen to show, the highlighted item or the level differs from
                // what was last drawn, or when needsRedraw is set. Each redraw clears the screen
                // black and draws the logo before the screen itself.
                GameScreen.instance.graphics.setColor(0x0);
                GameScreen.instance.graphics.fillRect(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
                GameScreen.instance.graphics.drawImage(GameWorld.instance.images[0], (GameScreen.instance.screenWidth >> 1),
                                                      (GameScreen.instance.screenHeight >> 1), (Graphics.VCENTER | Graphics.HCENTER));
                switch (drawState) {
                    // ----------------- MAIN MENU -----------------
                    case 0:  
                        // Main menu background, and then a highlight for the selected item drawn
                        // over it.
                        GameScreen.instance.graphics.drawImage(GameWorld.instance.images[1], (GameScreen.instance.screenWidth >> 1), 50,
                            (Graphics.TOP | Graphics.HCENTER));
                        // Draw highlite rectangle
                        switch (selectedItem) {
                            // Each item's highlight is row 17 * item of the buttons image, drawn
                            // at centre - 41 + 17 * item. For item 3 that is row 51 drawn at
                            // centre + 10.
                            case 0:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[2], 0, (17 * selectedItem), 176, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) - 41), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 1:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[2], 0, (17 * selectedItem), 176, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) - 24), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 2:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[2], 0, (17 * selectedItem), 176, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) - 7), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 3:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[2], 0, (17 * selectedItem), 176, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 10), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 4:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[2], 0, (17 * selectedItem), 176, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 27), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 5:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[2], 0, (17 * selectedItem), 176, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 44), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 6:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[2], 0, (17 * selectedItem), 176, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 61), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 7:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[2], 0, (17 * selectedItem), 176, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                        }
                        break;
                        
                    // ----------------- MODE SELECT -----------------
                    case 1:
                        // Mode screen: the panel, placeholder description text, an empty button,
                        // then the button for the current mode on top of it.
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                        
                        GameScreen.instance.graphics.setColor(0xffffff);
                        GameScreen.instance.graphics.drawString("Slampionship Description", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                        GameScreen.instance.graphics.drawString("Description here:", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                        // Draw button 
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[4], 0, 17, 139, 17, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                        // Draw selected mode
                        switch (gameMode) {
                            // Modes 1 and 2 use rows 0 and 17 of the mode-name image, and modes 3
                            // and 4 use rows 51 and 68 of the loading image.
                            case 1:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[10], 0, 0, 139, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 2:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[10], 0, 17, 139, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 3:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[4], 0, 51, 139, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                            case 4:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[4], 0, 68, 139, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                break;
                        }
                        break;
                        
                    // ----------------- SOUND -----------------
                    case 2:
                        // Sound screen: the on/off button shows the current unconfirmed choice in
                        // soundEnabled, not musicOn.
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                         // Draw button 
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[9], 0, (0 + (soundEnabled ? 0 : 17)), 139, 17, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));

                        GameScreen.instance.graphics.setColor(0xffffff);
                        GameScreen.instance.graphics.drawString("Sound configuration", (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                        break;

                    // ----------------- LEVEL -----------------
                    case 3:
                        // Level screen: the panel, the level picture, the level's digit, its
                        // status and its name.
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                        // Draw level description
                        GameScreen.instance.graphics.drawImage(GameWorld.instance.levelImage, (GameScreen.instance.screenWidth >> 1),
                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER)); 
                        // Draw level number
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (levelIndex * 17)), 21, 17, 0,
                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));
                        // Draw text
                        if (levelIndex < unlockedLevel) {
                            // The status follows the start rule: a level below unlockedLevel is
                            // passed, the level equal to it is active, and higher levels are
                            // closed and cannot be started.
                            GameScreen.instance.graphics.setColor(0x00ff00);
                            GameScreen.instance.graphics.drawString("Passed", (GameScreen.instance.screenWidth >> 1),
                                ((GameScreen.instance.screenHeight >> 1 ) + 50), (Graphics.BASELINE | Graphics.HCENTER));
                        } else if (levelIndex == unlockedLevel) {
                            GameScreen.instance.graphics.setColor(0xffff00);
                            GameScreen.instance.graphics.drawString("Active", (GameScreen.instance.screenWidth >> 1),
                                ((GameScreen.instance.screenHeight >> 1 ) + 50), (Graphics.BASELINE | Graphics.HCENTER));
                        } else {
                            GameScreen.instance.graphics.setColor(0xff0000);
                            GameScreen.instance.graphics.drawString("Closed", (GameScreen.instance.screenWidth >> 1),
                                ((GameScreen.instance.screenHeight >> 1 ) + 50), (Graphics.BASELINE | Graphics.HCENTER));
                        }

                        GameScreen.instance.graphics.setColor(0xffffff);
                        // One title per level index 0 to 9, drawn in white above the picture.
                        switch (levelIndex) {
                            case 0:
                                GameScreen.instance.graphics.drawString("First Encounter", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 1:
                                GameScreen.instance.graphics.drawString("Total Annihilation", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 2:
                                GameScreen.instance.graphics.drawString("Kill Deal", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 3:
                                GameScreen.instance.graphics.drawString("Under Siege", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 4:
                                GameScreen.instance.graphics.drawString("Desert Storm", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 5:
                                GameScreen.instance.graphics.drawString("Call Of Duty", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 6:
                                GameScreen.instance.graphics.drawString("Total War", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 7:
                                GameScreen.instance.graphics.drawString("Battlefield: Antarctic", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 8:
                                GameScreen.instance.graphics.drawString("Antarctic Storm", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 9:
                                GameScreen.instance.graphics.drawString("Slam'em ALL!", (GameScreen.instance.screenWidth >> 1),
                                    ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                        }
                        break;
                        
                    // ----------------- STATS ------------------
                    case 4:
                        // Results screen: a shorter panel and a continue button, then the mode's
                        // figures. It also updates and saves the hall of fame.
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 128, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 3), (Graphics.VCENTER | Graphics.HCENTER));
                        // Draw button
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 43, 150, 133, 37, 0,
                            ((GameScreen.instance.screenWidth >> 1) - 45), ((GameScreen.instance.screenHeight >> 1 ) + 107), (Graphics.VCENTER | Graphics.LEFT));
                        
                        GameScreen.instance.graphics.setColor(0xffff00);
                        // Stays 0 for a lost level and in mode 2. The mode 1 result is a long
                        // value converted to float and drawn as an int.
                        float levelScore = 0;                        
                        switch (gameMode) {
                            case 1:                           
                                if (playerWon) {
                                    GameScreen.instance.graphics.setColor(0x00ff00);
                                    GameScreen.instance.graphics.drawString("You Win!!!", (GameScreen.instance.screenWidth >> 1), 65, (Graphics.BASELINE | Graphics.HCENTER));
                                } else {
                                    GameScreen.instance.graphics.setColor(0xff0000);
                                    GameScreen.instance.graphics.drawString("You Loose", (GameScreen.instance.screenWidth >> 1), 65, (Graphics.BASELINE | Graphics.HCENTER));
                                }
                                
                                GameScreen.instance.graphics.setColor(0xffff00);
                                GameScreen.instance.graphics.drawLine(20, 75, (GameScreen.instance.screenWidth - 20), 75);
                                
                                GameScreen.instance.graphics.setColor(0xffffff);
                                GameScreen.instance.graphics.drawString("Enemies destroyed", 25, 90, (Graphics.BASELINE | Graphics.LEFT)); 
                                // Figures for the level just played: killStats row 0, column 0 for
                                // kills and column 1 for bonuses.
                                GameScreen.instance.graphics.drawString(killStats[0][0] + "", (GameScreen.instance.screenWidth - 25), 90, (Graphics.BASELINE | Graphics.RIGHT));
                                GameScreen.instance.graphics.drawString("Bonuses collected", 25, 105, (Graphics.BASELINE | Graphics.LEFT));
                                GameScreen.instance.graphics.drawString(killStats[0][1] + "", (GameScreen.instance.screenWidth - 25), 105, (Graphics.BASELINE | Graphics.RIGHT));
                                GameScreen.instance.graphics.drawString("Level Time", 25, 120, (Graphics.BASELINE | Graphics.LEFT));
                                
                                // The level time is shown as "MM:SS", built from levelTime with
                                // the same split as the in-game timer.
                                secondsText = Integer.toString((int)(GameLoop.levelTime - 
                                                     ((GameLoop.levelTime / 60000L) * 60000L)) / 1000);
                                // The level time is split into minutes and leftover seconds like
                                // the in-game clock. For example 75,400 ms gives "01:15".
                                minutesText = Integer.toString((int)(GameLoop.levelTime / 60000L));
                                if (minutesText.length() == 1) {
                                    if (secondsText.length() == 1) GameScreen.instance.graphics.drawString("0" + minutesText +
                                                                                                            ":0" + secondsText, 
                                                                                                            (GameScreen.instance.screenWidth - 25), 120, 
                                                                                                            (Graphics.BASELINE | Graphics.RIGHT));
                                    else GameScreen.instance.graphics.drawString("0" + minutesText + ":" + secondsText, 
                                                                                (GameScreen.instance.screenWidth - 25), 120, 
                                                                                (Graphics.BASELINE | Graphics.RIGHT));
                                } else {
                                    if (secondsText.length() == 1) GameScreen.instance.graphics.drawString(minutesText +
                                                                                                                ":0" + secondsText, 
                                                                                                                (GameScreen.instance.screenWidth - 25), 120, 
                                                                                                                (Graphics.BASELINE | Graphics.RIGHT));
                                    else GameScreen.instance.graphics.drawString(minutesText + ":" + secondsText, 
                                                                                 (GameScreen.instance.screenWidth- 25), 120, 
                                                                                 (Graphics.BASELINE | Graphics.RIGHT));
                                }
                                
                                GameScreen.instance.graphics.setColor(0xffff00);
                                GameScreen.instance.graphics.drawLine(20, 125, (GameScreen.instance.screenWidth - 20), 125);
                                
                                // Calculate level score
                                if (playerWon) {
                                    // Score is (kills * 10 + bonuses * 5) * 1,000,000 / level time
                                    // in ms, times the 1-based level number. The division by the
                                    // long levelTime is truncated before the multiplication.
                                    // Example: 8 kills and 4 bonuses in 100,000 ms on level index
                                    // 2 gives (80 + 20) * 1,000,000 / 100,000 = 1000, times 3 =
                                    // 3000. When the level is lost the score stays 0.
                                    // lastLevelIndex still holds the index from the previous
                                    // redraw, because it is updated only after this switch.
                                    levelScore = (killStats[0][0] * 10 + killStats[0][1] * 5) * 1000000 / GameLoop.levelTime * (lastLevelIndex + 1);
                                }
                                GameScreen.instance.graphics.drawString("Level Score : " + (int)levelScore,
                                    (GameScreen.instance.screenWidth >> 1), 145, (Graphics.BASELINE | Graphics.HCENTER));
                                break;

                            case 2:
                                // Battle table: the player under battleName, then one row per
                                // opponent 14 pixels apart from y 113, each with its bonus count
                                // from killStats column 1.
                                GameScreen.instance.graphics.drawString("STATISTICS",
                                    (GameScreen.instance.screenWidth >> 1), 65, (Graphics.BASELINE | Graphics.HCENTER));
                                
                                GameScreen.instance.graphics.setColor(0xff0000);
                                GameScreen.instance.graphics.drawString("Player", 47, 82, (Graphics.BASELINE | Graphics.LEFT));
                                GameScreen.instance.graphics.drawString("Bonuses", (GameScreen.instance.screenWidth - 47), 82, (Graphics.BASELINE | Graphics.RIGHT));
                                
                                GameScreen.instance.graphics.setColor(0xffff00);
                                GameScreen.instance.graphics.drawLine(45, 85, (GameScreen.instance.screenWidth - 45), 85);
                                
                                GameScreen.instance.graphics.setColor(0xffffff);
                                GameScreen.instance.graphics.drawString(battleName, 50, (85 + 14), (Graphics.BASELINE | Graphics.LEFT));
                                GameScreen.instance.graphics.drawString(killStats[0][1] + "", (GameScreen.instance.screenWidth - 50), (85 + 14), (Graphics.BASELINE | Graphics.RIGHT));
                                for (int i = 1; i <= enemyCount; i++) {
                                    GameScreen.instance.graphics.drawString("Enemy" + i, 50, (85 + (i * 14) + 14), (Graphics.BASELINE | Graphics.LEFT));
                                    GameScreen.instance.graphics.drawString(killStats[i][1] + "", (GameScreen.instance.screenWidth - 50), (85 + (i * 14) + 14), (Graphics.BASELINE | Graphics.RIGHT));
                                }
                                GameScreen.instance.graphics.setColor(0xffff00);
                                GameScreen.instance.graphics.drawLine(45, 85 + (enemyCount * 14) + 17, (GameScreen.instance.screenWidth - 45), 85 + (enemyCount * 14) + 17);
                                
                                // Adds up the bonuses of the player and every opponent, then takes
                                // the player's share in thousandths. For example 6 for the player
                                // and 3 and 1 for the opponents gives 6 * 1000 / 10 = 600. With no
                                // bonuses at all it stays 0.
                                battleScore = 0;
                                for (int i = 0; i <= enemyCount; i++) battleScore = battleScore + killStats[i][1];
                                if (battleScore > 0) battleScore = killStats[0][1] * 1000 / battleScore;
                                GameScreen.instance.graphics.drawString("Your Score : " + battleScore,
                                    (GameScreen.instance.screenWidth >> 1), 85 + (enemyCount * 14) + 34, (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                        }

                        // Determine hall of fame records
                        switch (gameMode) {
                            // The keys handled while results are shown change none of the redraw
                            // triggers, so this ranking runs once for each visit to the results
                            // screen.
                            case 1:
                                // Records a level score only when it beats the stored best for
                                // that level. totalScore is then corrected by the difference,
                                // progress is saved, and totalScore is ranked in the table.
                                if ((int)levelScore > levelScores[lastLevelIndex]) {
                                    totalScore = totalScore - levelScores[lastLevelIndex] +
                                                            (int)levelScore;
                                    levelScores[lastLevelIndex] = (int)levelScore;
                                    savePlayerData();

                                    int i = 0;
                                    // Finds the first entry whose score is at or below the total,
                                    // so a tie ranks above the older entry. From the default table
                                    // a total of 1600 stops at slot 2.
                                    for (i = 0; i < 5; i++) {
                                        if (storyHighScores[i] <= totalScore) break;
                                    }
                                    if (i < 5) {
                                        String carriedName = savedPlayerName;
                                        int carriedScore = totalScore;
                                        // Inserts at slot i and carries each displaced entry down
                                        // one slot, so the last entry falls off. With 1600 at slot
                                        // 2, 1500 moves to 3, 1250 to 4, and 1000 is dropped.
                                        for (int j = i; j < 5; j++) {
                                            String displacedName = storyHighScoreNames[j];
                                            storyHighScoreNames[j] = carriedName;
                                            carriedName = displacedName;
                                            int displacedScore = storyHighScores[j];
                                            storyHighScores[j] = carriedScore;
                                            carriedScore = displacedScore;
                                        }
                                        saveHighScores();
                                    }
                                }
                                GameScreen.instance.graphics.drawString("Total Score : " + totalScore,
                                    (GameScreen.instance.screenWidth >> 1), 160, (Graphics.BASELINE | Graphics.HCENTER));
                                break;
                            case 2:
                                // The battle table takes each result that reaches the lowest
                                // score, with no comparison to earlier results. A score of 100
                                // ties the default fifth entry and is inserted above it.
                                int i = 0;
                                for (i = 0; i < 5; i++) {
                                    if (battleHighScores[i] <= battleScore) break;
                                }
                                if (i < 5) {
                                    int carriedScore = battleScore;
                                    String carriedName = battleName;
                                    for (int j = i; j < 5; j++) {
                                        String displacedName = battleHighScoreNames[j];
                                        battleHighScoreNames[j] = carriedName;
                                        carriedName = displacedName;
                                        int displacedScore = battleHighScores[j];
                                        battleHighScores[j] = carriedScore;
                                        carriedScore = displacedScore;
                                    }
                                    saveHighScores();
                                }
                                break;
                        }
                        break;
                        
                    // ----------------- NEW GAME CONFIRMATION ------------------
                    case 5:
                        // Asks before starting a new mode 1 game: left soft goes on to name entry
                        // and right soft returns to the main menu.
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                        // Draw button
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 165, 176, 37, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 85), (Graphics.VCENTER | Graphics.HCENTER));

                        GameScreen.instance.graphics.setColor(0xffff00);
                        GameScreen.instance.graphics.drawString("Start New Game?", (GameScreen.instance.screenWidth >> 1), 85, (Graphics.BASELINE | Graphics.HCENTER));
                        GameScreen.instance.graphics.setColor(0xff0000);
                        GameScreen.instance.graphics.drawString("THIS WILL OVERWRITE", (GameScreen.instance.screenWidth >> 1), 110, (Graphics.BASELINE | Graphics.HCENTER));
                        GameScreen.instance.graphics.drawString("YOUR SAVED GAME!!!", (GameScreen.instance.screenWidth >> 1), 124, (Graphics.BASELINE | Graphics.HCENTER));
                        break;
                        
                    // ----------------- BATTLE SETUP ------------------
                    case 6:
                        GameScreen.instance.graphics.setColor(0xffffff);
                        // Battle setup: rules text and the opponents image row for the chosen
                        // count, 17 * enemyCount, so 2 opponents use row 34.
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));

                        GameScreen.instance.graphics.drawString("Having limited time you must", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                        GameScreen.instance.graphics.drawString("pick up as much bonuses as", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                        GameScreen.instance.graphics.drawString("you can and leave the", 10, 95, (Graphics.BASELINE | Graphics.LEFT));
                        GameScreen.instance.graphics.drawString("opponents behind.", 10, 110, (Graphics.BASELINE | Graphics.LEFT));

                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[6], 0, (0 + (enemyCount * 17)), 139, 17, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));

                        break;
                        
                    // ----------------- SOUND CONFIRMATION ------------------
                    case 7:
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                        // Draw button
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 165, 176, 37, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 85), (Graphics.VCENTER | Graphics.HCENTER));
                        
                        // Seeds the score stores here too when the flag is still set, and clears
                        // it the same way the constructor does.
                        if (firstLaunch) {
                            saveHighScores();
                            firstLaunch = false;
                        }
                        
                        GameScreen.instance.graphics.setColor(0xffffff);
                        GameScreen.instance.graphics.drawString("Do you want to activate", (GameScreen.instance.screenWidth >> 1) - 1, (GameScreen.instance.screenHeight >> 1 ) - 10, (Graphics.BASELINE | Graphics.HCENTER));
                        GameScreen.instance.graphics.drawString("sound in the game?", (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ) + 10, (Graphics.BASELINE | Graphics.HCENTER));
                        break;
                        
                    // ----------------- HIGH SCORES ------------------
                    case 8:
                        // Sound confirmation: left soft turns sound on and starts the music, and
                        // right soft turns it off. Both go to the main menu.
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                        // Draw arrow
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[0], 134, 194, 42, 14, 0,
                            GameScreen.instance.screenWidth, ((GameScreen.instance.screenHeight >> 1 ) + 104), (Graphics.BOTTOM | Graphics.RIGHT));

                        GameScreen.instance.graphics.setColor(0xff0000);
                        GameScreen.instance.graphics.drawString("Scores", (GameScreen.instance.screenWidth >> 1), 70, (Graphics.BASELINE | Graphics.HCENTER));
                        GameScreen.instance.graphics.setColor(0xffff00);
                        GameScreen.instance.graphics.drawLine(45, 85, (GameScreen.instance.screenWidth - 45), 85);
                        GameScreen.instance.graphics.drawLine(45, 170 - 12, (GameScreen.instance.screenWidth - 45), 170 - 12);
                        
                        GameScreen.instance.graphics.setColor(0xffffff);
                        // Draws the chosen table's five rows 14 pixels apart from y 99, skipping
                        // rows with an empty name or a score of 0 or less.
                        switch (statsTab) {
                            case 0:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[10], 0, 0, 139, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                for (int i = 0; i < 5; i++) {
                                    if ((storyHighScoreNames[i].length() > 0) && (storyHighScores[i] > 0)) {
                                        GameScreen.instance.graphics.drawString(storyHighScoreNames[i], 47, (85 + (i * 14) + 14), (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString(storyHighScores[i] + "", (GameScreen.instance.screenWidth - 47), (85 + (i * 14) + 14), (Graphics.BASELINE | Graphics.RIGHT));
                                    }
                                }
                                break;
                                
                            case 1:
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[10], 0, 17, 139, 17, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                for (int i = 0; i < 5; i++) {
                                    if ((battleHighScoreNames[i].length() > 0) && (battleHighScores[i] > 0)) {
                                        GameScreen.instance.graphics.drawString(battleHighScoreNames[i], 47, (85 + (i * 14) + 14), (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString(battleHighScores[i] + "", (GameScreen.instance.screenWidth - 47), (85 + (i * 14) + 14), (Graphics.BASELINE | Graphics.RIGHT));
                                    }
                                }
                                break;
                        }
                        
                        break;
                        
                    // ----------------- CREDITS ------------------
                    case 9:
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                        // Draw button
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 95, 176, 33, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 55), (Graphics.TOP | Graphics.HCENTER)); 
                        // Draw arrow
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[0], 134, 194, 42, 14, 0,
                            GameScreen.instance.screenWidth, ((GameScreen.instance.screenHeight >> 1 ) + 104), (Graphics.BOTTOM | Graphics.RIGHT));

                        GameScreen.instance.graphics.setColor(0xffffff);
                        GameScreen.instance.graphics.drawString("(c) 2005 Sample Studio LLC", (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 7), (Graphics.BASELINE | Graphics.HCENTER));
                        GameScreen.instance.graphics.drawString("www.sample-studio.example", (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 22), (Graphics.BASELINE | Graphics.HCENTER));
                        break;

                    // ----------------- HELP ------------------
                    case 10:
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));

                        GameScreen.instance.graphics.setColor(0xffffff);
                        switch (helpTab) {
                            case 0:
                                // Every tip draws the tip frame, its number from digits row
                                // tipIndex - 1, and up to four lines of text 15 pixels apart from
                                // y 65.
                                switch (tipIndex) {
                                    case 1:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("Press '4' or Joystick Left to", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("move truck counterclockwise.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Press '6' or Joystick Right to", 10, 95, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("move truck clockwise.", 10, 110, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 2:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("Press '2' or Joystick Up to", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("move truck from the ram.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Press '8' or Joystick Down to", 10, 95, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("move truck to the ram.", 10, 110, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 3:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("To hit the ram press '5' or", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Fire button.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 4:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("Direct hit inflicts maximum", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("damage.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 5:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("To avoid being hit, move truck", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("to the ram.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 6:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("You can hit back enemy's ram", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("by your own ram.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 7:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("Opponents can hit and damage", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("each other.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 8:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("If not picked up, Upgrades", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("disappear after some time.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 9:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("Upgrades - temporary bonuses.", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Remember it while using various", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Upgrades.", 10, 95, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                    case 10:
                                        GameScreen.instance.graphics.drawImage(GameWorld.instance.tipImage, (GameScreen.instance.screenWidth >> 1),
                                            ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.digitsImage, 0, (0 + (17 * (tipIndex - 1))), 21, 17, 0,
                                            ((GameScreen.instance.screenWidth >> 1) + 30), ((GameScreen.instance.screenHeight >> 1 ) + 70), (Graphics.TOP | Graphics.HCENTER));

                                        GameScreen.instance.graphics.drawString("You can have not more than", 10, 65, (Graphics.BASELINE | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("5 active Upgrades at once.", 10, 80, (Graphics.BASELINE | Graphics.LEFT));
                                        break;
                                }
                                break;
                            // Upgrade pages show the title from row 17 * upgradeIndex of the
                            // upgrades image and the icon at x 25 * (upgradeIndex - 2) of the icon
                            // strip, then the text. Upgrade 1 has no icon, so its text sits
                            // higher, at y 55.
                            case 1:
                                // Draw arrow
                                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[0], 134, 194, 42, 14, 0,
                                    GameScreen.instance.screenWidth, ((GameScreen.instance.screenHeight >> 1 ) + 104), (Graphics.BOTTOM | Graphics.RIGHT));

                                switch (upgradeIndex) {
                                    case 1:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawString("Restore hit points", 10, 55, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 2:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 0, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Increases inflicted damage", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 3:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 25, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Decreases inflicted damage", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 4:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 50, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Increases movement speed", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 5:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 75, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Decreases movement speed", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 6:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 100, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Immobilizes slamer", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 7:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 125, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Allows inflicting remote damage", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 8:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 150, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Allows unlimited movement with", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("ram down", 10, 98, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 9:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 175, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Increases slaming speed", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 10:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 200, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Decreases slaming speed", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 11:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 225, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Immobilizes the ram", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 12:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 250, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Increases shaft length during", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("the slam", 10, 98, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 13:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 275, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Truck jumps over during the", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("slam", 10, 98, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                    case 14:
                                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[8], 0, (0 + (17 * upgradeIndex)), 139, 17, 0,
                                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 78), (Graphics.VCENTER | Graphics.HCENTER));
                                        GameScreen.instance.graphics.drawRegion(upgradeIcons, 300, 0, 25, 30, 0,
                                            ((GameScreen.instance.screenWidth >> 1) - 13), ((GameScreen.instance.screenHeight >> 1 ) - 57), (Graphics.TOP | Graphics.LEFT));
                                        GameScreen.instance.graphics.drawString("Uncontrolled multiphase RollFlip", 10, 84, (Graphics.TOP | Graphics.LEFT));
                                        break;
                                }
                                break;
                        }
                        break;
                        
                    // ----------------- HEROIC ------------------
                    case 11:
                        // Hero screen shown after a mode 1 result while heroUnlocked is set. It is
                        // cleared during this draw, so the next result goes to the level screen.
                        GameScreen.instance.graphics.setColor(0xffffff);
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                        // Draw button
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 95, 176, 33, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 55), (Graphics.TOP | Graphics.HCENTER)); 
                        // Draw arrow
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[0], 134, 194, 42, 14, 0,
                            0, ((GameScreen.instance.screenHeight >> 1 ) + 104), (Graphics.BOTTOM | Graphics.LEFT));

                        GameScreen.instance.graphics.drawString("Congratulations!", (GameScreen.instance.screenWidth >> 1), 47, (Graphics.TOP | Graphics.HCENTER));
                        GameScreen.instance.graphics.drawString("You're a hero!", (GameScreen.instance.screenWidth >> 1), 65, (Graphics.TOP | Graphics.HCENTER));

                        GameScreen.instance.graphics.drawRegion(medalImage, 0, 0, 39, 64, 0,
                            (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 20), (Graphics.VCENTER | Graphics.HCENTER));
                        heroUnlocked = false;
                        break;
                }
                // Records what is now on screen. The key handlers below act on activeMenu, the
                // screen just drawn, not on a drawState changed earlier in the same tick.
                activeMenu = drawState;
                lastSelectedItem = selectedItem;
                lastLevelIndex = levelIndex;
                needsRedraw = false;
            }

            // Check UP, DOWN, LEFT, RIGHT
            if (GameScreen.upHeld && !GameScreen.upPressed) {            // UP
                // Up wraps from the top to item 7. With a saved game the range is 0 to 7, and
                // without one 1 to 7, so from item 1 with no save up goes to 7.
                if (activeMenu == 0) {
                    selectedItem--;
                    if ((selectedItem < 0) && (savedPlayerName.length() > 0)) selectedItem = 7;
                    if ((selectedItem < 1) && (savedPlayerName.length() <= 0)) selectedItem = 7;                    
                }
                GameScreen.upPressed = true;
            }
            if (GameScreen.downHeld && !GameScreen.downPressed) {            // DOWN
                // Down wraps past 7 to 0 when a saved game exists, otherwise to 1.
                if (activeMenu == 0) {
                    selectedItem++;
                    if (selectedItem > 7) {
                        if (savedPlayerName.length() > 0) selectedItem = 0;
                        else selectedItem = 1;
                    }
                }
                GameScreen.downPressed = true;
            }
            if (GameScreen.leftHeld && !GameScreen.leftPressed) {          // LEFT
                // Left steps each screen's value back with wraparound. Level changes need no
                // needsRedraw because the changed levelIndex triggers the redraw.
                switch (activeMenu) {
                    case 1:
                        gameMode--;
                        if (gameMode == 0) gameMode = 4;
                        needsRedraw = true;
                        break;
                    case 2:
                        soundEnabled = !soundEnabled;
                        needsRedraw = true;
                        break;
                    case 3:
                        levelIndex--;
                        if (levelIndex < 0) levelIndex = 9;
                        break;
                    case 6:
                        enemyCount--;
                        if (enemyCount == 0) enemyCount = 3;
                        needsRedraw = true;
                        break;
                    case 8:
                        statsTab--;
                        if (statsTab < 0) statsTab = 1;
                        needsRedraw = true;
                        break;
                    case 10:
                        if (helpTab == 0) {
                            tipIndex--;
                            if (tipIndex == 0) tipIndex = 10;
                            needsRedraw = true;
                        } else {
                            upgradeIndex--;
                            if (upgradeIndex == 0) upgradeIndex = 14;
                            needsRedraw = true;
                        }
                        break;
                }
                GameScreen.leftPressed = true;
            }
            if (GameScreen.rightHeld && !GameScreen.rightPressed) {          // RIGHT
                // Right steps the same values forward, wrapping at the top: mode 4 to 1, level 9
                // to 0, enemies 3 to 1, tip 10 to 1, upgrade 14 to 1.
                switch (activeMenu) {
                    case 1:
                        gameMode++;
                        if (gameMode == 5) gameMode = 1;
                        needsRedraw = true;
                        break;
                    case 2:
                        soundEnabled = !soundEnabled;
                        needsRedraw = true;
                        break;
                    case 3:
                        levelIndex++;
                        if (levelIndex == 10) levelIndex = 0;
                        break;
                    case 6:
                        enemyCount++;
                        if (enemyCount == 4) enemyCount = 1;
                        needsRedraw = true;
                        break;
                    case 8:
                        statsTab++;
                        if (statsTab > 1) statsTab = 0;
                        needsRedraw = true;
                        break;
                    case 10:
                        if (helpTab == 0) {
                            tipIndex++;
                            if (tipIndex == 11) tipIndex = 1;
                            needsRedraw = true;
                        } else {
                            upgradeIndex++;
                            if (upgradeIndex == 15) upgradeIndex = 1;
                            needsRedraw = true;
                        }
                        break;
                }
                GameScreen.rightPressed = true;
            }

            // Check soft buttons
            if (GameScreen.leftSoftHeld && !GameScreen.leftSoftPressed) {
                // Left soft mostly goes back to the main menu. On the new game screen it continues
                // to name entry, and on the sound question it means yes.
                switch (activeMenu) {
                    case 1:
                        drawState = 0;
                        break;
                    case 2:
                        drawState = 0;
                        break;
                    case 3:
                        drawState = 0;
                        break;
                    case 5:
                        // After name entry the menu opens on the level screen. The new game starts
                        // at level 0 because confirming the name resets the progress.
                        drawState = 3;      // level_select
                        setState(8);        // enter_name
                        break;
                    case 6:
                        drawState = 0;
                        break;
                    case 7:
                        // Answering yes turns sound on and starts the music unless a player is
                        // already open.
                        soundEnabled = true;
                        musicOn = true;

                        // create music player
                        try {
                            if (musicPlayer == null) {
                                musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/menu.mid"), "audio/midi");
                                musicPlayer.setLoopCount(-1);
                                musicPlayer.realize();
                                musicPlayer.start();
                            }
                        } catch (final Exception exception) {}
                        drawState = 0;
                        break;
                    case 8:
                        statsTab = 0;
                        drawState = 0;
                        break;
                    case 9:
                        drawState = 0;
                        break;
                    case 10:
                        if (helpTab == 0) {
                            drawState = 0;
                        } else if (helpTab == 1) {
                            helpTab = 0;
                            needsRedraw = true;
                        }
                        break;
                }
                GameScreen.leftSoftPressed = true;
            }

            if (GameScreen.rightSoftHeld && !GameScreen.rightSoftPressed) {
                // Right soft confirms the current screen. On the pages that only show information
                // it returns to the main menu.
                switch (activeMenu) {
                    case 1:
                        // Confirms the mode: mode 1 asks about a new game first, and mode 2 goes
                        // to name entry for the battle name and then to battle setup. Other modes
                        // do nothing here.
                        switch (gameMode) {
                            case 1:
                                drawState = 5;
                                break;
                            case 2:
                                drawState = 6;
                                setState(8);
                                GameScreen.rightSoftPressed = true;
                                break;
                        }
                        break;
                    case 2:
                        // Applies the sound choice: the music starts when sound is on and no
                        // player is open, and any open player is closed when sound is off.
                        musicOn = soundEnabled;

                        // create music player
                        if (musicOn) {
                            try {
                                if (musicPlayer == null) {
                                    musicPlayer = Manager.createPlayer(
                                                        this.getClass().getResourceAsStream("/menu.mid"), "audio/midi");
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.realize();
                                    musicPlayer.start();
                                }
                            } catch (final Exception exception) {}

                        // destroy music player
                        } else {
                            try {
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                            } catch (final Exception exception) {}
                        }
                        drawState = 0;
                        break;
                    case 3:
                        // Starts the chosen level only when it is unlocked; a closed level ignores
                        // the key. The loading picture is drawn at once so it shows during
                        // LOADING's pause.
                        if (levelIndex <= unlockedLevel) {
                            setState(4);

                            // destroy music player
                            if (musicOn) {
                                try {
                                    if (musicPlayer != null) {
                                        musicPlayer.close();
                                        musicPlayer = null;
                                    }
                                } catch (final Exception exception) {}
                            }

                            GameScreen.instance.graphics.drawImage(GameWorld.instance.images[0], (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ), (Graphics.VCENTER | Graphics.HCENTER));
                            GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 128, 0, (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 3), (Graphics.VCENTER | Graphics.HCENTER));
                            GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[4], 0, 0, 139, 17, 0, (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ), (Graphics.VCENTER | Graphics.HCENTER));

                            // Releases the menu images before the level loads. The next menu entry
                            // reloads every slot that is null here.
                            GameWorld.instance.images[1] = null;
                            GameWorld.instance.images[2] = null;
                            GameWorld.instance.images[4] = null;
                            GameWorld.instance.images[5] = null;
                            GameWorld.instance.images[6] = null;
                            GameWorld.instance.images[7] = null;
                            GameWorld.instance.images[8] = null;
                            GameWorld.instance.images[9] = null;
                            GameWorld.instance.images[10] = null;
                            GameWorld.instance.tipImage = null;
                            GameWorld.instance.digitsImage = null;
                            GameWorld.instance.levelImage = null;
                            upgradeIcons = null;
                            medalImage = null;
                            System.gc();
                        }
                        break;
                    case 4:
                        // Leaving results: mode 1 goes to the hero screen when it is pending,
                        // otherwise to the level screen, and mode 2 goes back to battle setup for
                        // another round.
                        switch (gameMode) {
                            case 1:
                                if (heroUnlocked) drawState = 11;
                                else drawState = 3;     // level_select
                                break;
                            case 2:
                                drawState = 6;          // battle_setup
                                break;
                        }
                        break;
                    case 5:
                        drawState = 0;
                        break;
                    case 6:
                        // Starts a battle with the chosen opponent count. The music is closed, the
                        // loading picture drawn and the menu images released, as when a level is
                        // started.
                        setState(4);
                        // destroy music player
                        if (musicOn) {
                            try {
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                            } catch (final Exception exception) {}
                        }
                        GameScreen.instance.graphics.drawImage(GameWorld.instance.images[0], (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ), (Graphics.VCENTER | Graphics.HCENTER));
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 128, 0, (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 3), (Graphics.VCENTER | Graphics.HCENTER));
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[4], 0, 0, 139, 17, 0, (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ), (Graphics.VCENTER | Graphics.HCENTER));

                        GameWorld.instance.images[1] = null;
                        GameWorld.instance.images[2] = null;
                        GameWorld.instance.images[4] = null;
                        GameWorld.instance.images[5] = null;
                        GameWorld.instance.images[6] = null;
                        GameWorld.instance.images[7] = null;
                        GameWorld.instance.images[8] = null;
                        GameWorld.instance.images[9] = null;
                        GameWorld.instance.images[10] = null;
                        GameWorld.instance.tipImage = null;
                        GameWorld.instance.digitsImage = null;
                        GameWorld.instance.levelImage = null;
                        upgradeIcons = null;
                        medalImage = null;
                        System.gc();
                        break;
                    case 7:
                        // Answering no turns music off and closes any open player.
                        musicOn = false;
                        // destroy music player
                        try {
                            if (musicPlayer != null) {
                                musicPlayer.close();
                                musicPlayer = null;
                            }
                        } catch (final Exception exception) {}
                        drawState = 0;
                        break;
                    case 10:
                        // Right soft on the tips tab opens the upgrades tab. On the upgrades tab
                        // it does nothing.
                        if (helpTab == 0) {
                            helpTab = 1;
                            needsRedraw = true;
                        }
                        break;
                    case 11:
                        drawState = 0;
                        break;
                }
                GameScreen.rightSoftPressed = true;
            }

            // Fire and select act as one key. Both pressed flags are marked at the end so neither
            // repeats the action.
            if ((GameScreen.fireHeld && !GameScreen.firePressed) || (GameScreen.selectHeld && !GameScreen.selectPressed)) {    // SELECT
                switch (activeMenu) {
                    case 0:
                        // lastSelectedItem is the item highlighted at the last redraw, i.e. the one
                        // the player sees.
                        switch (lastSelectedItem) {
                            // The main menu acts on the item that was drawn highlighted. Continue
                            // opens the level screen at the highest unlocked level and only works
                            // while a saved game exists.
                            case 0:
                                if (savedPlayerName.length() > 0) {
                                    drawState = 3;          // level_select
                                    levelIndex = unlockedLevel;
                                    gameMode = 1;
                                }
                                break;
                            case 1:
                                // New game asks for confirmation before any saved progress is
                                // replaced.
                                gameMode = 1;
                                drawState = 5;
                                break;
                            case 2:
                                gameMode = 2;
                                drawState = 6;
                                // Battle goes straight to name entry. Both keys are marked pressed
                                // before the state change so the press does not confirm the name.
                                setState(8);
                                GameScreen.firePressed = true;
                                GameScreen.selectPressed = true;
                                break;
                            case 3:
                                drawState = 10;
                                break;
                            case 4:
                                drawState = 2;          // sound
                                break;
                            case 5:
                                drawState = 8;          // scores
                                break;
                            case 6:
                                drawState = 9;          // credits
                                break;
                            case 7:
                                // Exit selects state 2 and closes the music when it is on.
                                setState(2);            // game exit
                                if (musicOn) {
                                    try {
                                        if (musicPlayer != null) {
                                            musicPlayer.close();
                                            musicPlayer = null;
                                        }
                                    } catch (final Exception exception) {}
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (gameMode) {
                            case 1:
                                drawState = 5;
                                break;
                            case 2:
                                drawState = 6;
                                setState(8);
                                break;
                        }
                        break;
                    case 2:
                        musicOn = soundEnabled;

                        // create music player
                        if (musicOn) {
                            try {
                                if (musicPlayer == null) {
                                    musicPlayer = Manager.createPlayer(
                                                        this.getClass().getResourceAsStream("/menu.mid"), "audio/midi");
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.realize();
                                    musicPlayer.start();
                                }
                            } catch (final Exception exception) {}

                        // destroy music player
                        } else {
                            try {
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                            } catch (final Exception exception) {}
                        }
                        drawState = 0;
                        break;
                    case 3:
                        // Starts an unlocked level like right soft does, but releases only image
                        // slots 1, 2, 5 and 6 along with the icon and medal images.
                        if (levelIndex <= unlockedLevel) {
                            setState(4);

                            // destroy music player
                            if (musicOn) {
                                try {
                                    if (musicPlayer != null) {
                                        musicPlayer.close();
                                        musicPlayer = null;
                                    }
                                } catch (final Exception exception) {}
                            }
                            GameScreen.instance.graphics.drawImage(GameWorld.instance.images[0], (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ), (Graphics.VCENTER | Graphics.HCENTER));
                            GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 128, 0, (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 3), (Graphics.VCENTER | Graphics.HCENTER));
                            GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[4], 0, 0, 139, 17, 0, (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ), (Graphics.VCENTER | Graphics.HCENTER));

                            GameWorld.instance.images[1] = null;
                            GameWorld.instance.images[2] = null;
                            GameWorld.instance.images[5] = null;
                            GameWorld.instance.images[6] = null;
                            System.gc();
                            upgradeIcons = null;
                            medalImage = null;
                        }
                        break;
                    case 4:
                        switch (gameMode) {
                            case 1:
                                if (heroUnlocked) drawState = 11;
                                else drawState = 3;     // level_select
                                break;
                            case 2:
                                drawState = 6;          // battle_setup
                                break;
                        }
                        break;
                    case 6:
                        // Starts a battle in the same way as right soft on battle setup.
                        setState(4);

                        // destroy music player
                        if (musicOn) {
                            try {
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                            } catch (final Exception exception) {}
                        }
                        GameScreen.instance.graphics.drawImage(GameWorld.instance.images[0], (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ), (Graphics.VCENTER | Graphics.HCENTER));
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 128, 0, (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 3), (Graphics.VCENTER | Graphics.HCENTER));
                        GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[4], 0, 0, 139, 17, 0, (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1 ), (Graphics.VCENTER | Graphics.HCENTER));

                        GameWorld.instance.images[1] = null;
                        GameWorld.instance.images[2] = null;
                        GameWorld.instance.images[4] = null;
                        GameWorld.instance.images[5] = null;
                        GameWorld.instance.images[6] = null;
                        GameWorld.instance.images[7] = null;
                        GameWorld.instance.images[8] = null;
                        GameWorld.instance.images[9] = null;
                        GameWorld.instance.images[10] = null;
                        GameWorld.instance.tipImage = null;
                        GameWorld.instance.digitsImage = null;
                        GameWorld.instance.levelImage = null;
                        upgradeIcons = null;
                        medalImage = null;
                        System.gc();
                        break;
                    case 11:
                        drawState = 0;
                        break;
                }
                GameScreen.firePressed = true;
                GameScreen.selectPressed = true;
            }
            break;  // case 5

        // ---- OVERLAY MESSAGE --------------------

        case 6:
            // On entry, resets the timer and draws the dialog once. The tick ends there, so the
            // close checks start on the next tick.
            if (stateEntered) {
                elapsedMs = 0;
                GameWorld.instance.drawDialog();
                repaintPending = true;
                stateEntered = false;
                break;
            }
            // Adds this tick's time. The message stays up for 5000 ms unless right soft is pressed
            // anew.
            elapsedMs = (elapsedMs + GameLoop.frameDelta);
            // wait until either 5 seconds have passed or the user pressed Right Soft
            if ((elapsedMs < 5000) && (!GameScreen.rightSoftHeld || GameScreen.rightSoftPressed)) {
                break;
            }
            // Marks right soft as used so closing the message does not also pause or act on the
            // state it returns to.
            if (GameScreen.rightSoftHeld) GameScreen.rightSoftPressed = true;
            // queue holds space-terminated numbers
            int lineEndIndex = 0;
            // Set once the scan reaches the end of the queue. A null queue skips the loop, so
            // closing an overlay with nothing pending only returns.
            boolean queueDone = false;
            while (!queueDone && (pendingLines != null)) {
                int lineStartIndex = lineEndIndex;
                // Skips the space left at lineEndIndex and any extra spaces before the next
                // number.
                while ((lineStartIndex < pendingLines.length())
                       && (pendingLines.charAt(lineStartIndex) == ' ')) {
                    lineStartIndex++;
                }
                // A number is parsed only when some non-space character remains, so trailing
                // spaces end the scan without calling queueLine.
                if (lineStartIndex < pendingLines.length()) {
                    // Every number in the queue must be followed by a space, because its end is
                    // the next space after its first digit. Example: "15 7 " queues line 15, then
                    // 7, then reaches the end and stops.
                    lineEndIndex = pendingLines.indexOf(' ', lineStartIndex);
                    EffectManager.instance.queueLine(
                                       Integer.parseInt(pendingLines.substring(lineStartIndex, lineEndIndex)));
                } else {
                    queueDone = true;
                }
            }
            // The queue is emptied after queuing, so the same lines are never queued twice by a
            // later overlay.
            pendingLines = null;
            // Returns to the state that opened the overlay, and that state's entry block runs
            // again.
            setState(previousState);
            break;


        // ---- INTRO --------------------

        case 7:
            // Draws the current step once and restarts the step clock. Later ticks only count time
            // and watch for fire.
            if (stateEntered) {
                stateEntered = false;
                switch (introStep) {
                    case 0:
                        // draw the splash logo
                        GameScreen.instance.graphics.setColor(0x00000000);
                        // Step 0 shows the splash logo on black. A failed image load is ignored
                        // and leaves the screen black.
                        GameScreen.instance.graphics.fillRect(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
                        try {
                            GameScreen.instance.graphics.drawImage(Image.createImage("/boolatlogo.png"),
                                         (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1), (Graphics.VCENTER | Graphics.HCENTER));
                        } catch (final IOException exception) {}
                        break;
                    case 1:
                        // clear screen and draw the game logo
                        GameScreen.instance.graphics.setColor(0x00000000);
                        GameScreen.instance.graphics.fillRect(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
                        try {    
                            // Step 1 loads the main logo into images[0], where the menu reuses it
                            // as its background instead of loading it again.
                            GameWorld.instance.images[0] = Image.createImage("/main_logo.png");
                            GameScreen.instance.graphics.drawImage(GameWorld.instance.images[0],
                                         (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1), (Graphics.VCENTER | Graphics.HCENTER));
                        } catch (final IOException exception) {}
                        break;
                    case 2:
                        // load high scores and player data
                        loadHighScores();
                        // Step 2 restores stored data and opens the menu on the sound question.
                        loadPlayerData();
                        drawState = 7;  // sound_confirm
                        setState(5);    // menu
                        break;
                }
                // Restarts the step timer. The intro reuses GameLoop.levelTime, which LOADING
                // clears again before a level.
                GameLoop.levelTime = 0;
                break;
            }
            // Each step lasts 2000 ms unless fire is pressed anew: a press at 800 ms ends it
            // early. The press is then marked used.
            GameLoop.levelTime = (GameLoop.levelTime + GameLoop.frameDelta);

            // check if fire button was pressed
            if ((GameLoop.levelTime < 2000) && (!GameScreen.fireHeld || GameScreen.firePressed)) {
                break;
            }
            if (GameScreen.fireHeld) {
                GameScreen.firePressed = true;
            }
            // Moves to the next step by raising stateEntered directly, since setState would do
            // nothing while the state stays 7.
            introStep++;
            stateEntered = true;
            break;


        // ---- ENTER NAME --------------------

        case 8:
            // Draws the name screen once: panel, arrows, title, hints and the box frame, then
            // prepares the input.
            if (stateEntered) {
                GameScreen.instance.graphics.drawImage(GameWorld.instance.images[0], (GameScreen.instance.screenWidth >> 1),
                                              (GameScreen.instance.screenHeight >> 1), (Graphics.VCENTER | Graphics.HCENTER));
                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                                              (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                // Draw arrow on the right side
                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 165, 167, 11, 20, 0,
                                    164, (GameScreen.instance.screenHeight - 35), (Graphics.TOP | Graphics.LEFT));
                // Draw arrow on the left side
                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 167, 12, 20, 0,
                                    0, (GameScreen.instance.screenHeight - 35), (Graphics.TOP | Graphics.LEFT));

                GameScreen.instance.graphics.setColor(0xffff00);
                GameScreen.instance.graphics.drawString("ENTER YOUR NAME", (GameScreen.instance.screenWidth >> 1), 85, (Graphics.BASELINE | Graphics.HCENTER));
                GameScreen.instance.graphics.setColor(0xffffff);
                GameScreen.instance.graphics.drawString("Use '#' to switch letter case", (GameScreen.instance.screenWidth >> 1) - 70, 115, (Graphics.BASELINE | Graphics.LEFT));
                GameScreen.instance.graphics.drawString("Use 'C' to delete last symbol", (GameScreen.instance.screenWidth >> 1) - 70, 130, (Graphics.BASELINE | Graphics.LEFT));

                // Starting at -1 makes the first letter press append, and starting the hold time
                // at 700 ms draws the wide end cursor and lets a full name show as full on the
                // first tick.
                lastKey = -1;
                letterKey = -1;
                keyHoldMs = 700;          // behave as if last key was already held for 700 milliseconds
                // A stored name that is already 8 characters opens as full, with no cursor shown.
                nameFull = (playerName.length() == 8);
                // Determine size of input field
                String inputField = "WWWWWWWW";
                // Sizes the box for eight W characters, the widest letter, so any 8-letter name
                // fits.
                nameWidth = GameScreen.instance.graphics.getFont().stringWidth(inputField);

                // Draw input field
                GameScreen.instance.graphics.setColor(0xffff00);
                GameScreen.instance.graphics.drawRect((GameScreen.instance.screenWidth >> 1) - (nameWidth >> 1) - 2, ((GameScreen.instance.screenHeight >> 1 ) + 70), (nameWidth + 4), 16);

                // Clear Select button
                if (GameScreen.selectHeld) GameScreen.selectPressed = true;

                // Save initial value
                nameInput = new String(playerName);
                // Input starts from the current name, so a player can edit the earlier name
                // instead of retyping it.
                stateEntered = false;
            }

            // Counts the time since the last letter key. The multi-tap rule below and the cursor
            // shape depend on it.
            keyHoldMs = (keyHoldMs + GameLoop.frameDelta);

            // Only one key is handled per tick, checked in this order: digits 2 to 9, '#', '*',
            // delete, left soft, right soft, then select.
            if (GameScreen.key2Held && !GameScreen.key2Pressed) {
                letterKey = 0; GameScreen.key2Pressed = true;
            } else if (GameScreen.key3Held && !GameScreen.key3Pressed) {
                letterKey = 1; GameScreen.key3Pressed = true;
            } else if (GameScreen.key4Held && !GameScreen.key4Pressed) {
                letterKey = 2; GameScreen.key4Pressed = true;
            } else if (GameScreen.key5Held && !GameScreen.key5Pressed) {
                letterKey = 3; GameScreen.key5Pressed = true;
            } else if (GameScreen.key6Held && !GameScreen.key6Pressed) {
                letterKey = 4; GameScreen.key6Pressed = true;
            } else if (GameScreen.key7Held && !GameScreen.key7Pressed) {
                letterKey = 5; GameScreen.key7Pressed = true;
            } else if (GameScreen.key8Held && !GameScreen.key8Pressed) {
                letterKey = 6; GameScreen.key8Pressed = true;
            } else if (GameScreen.key9Held && !GameScreen.key9Pressed) {
                letterKey = 7; GameScreen.key9Pressed = true;
            } else if (GameScreen.hashHeld && !GameScreen.hashPressed) {
                lastKey = -1;
                upperCase = !upperCase;
                GameScreen.hashPressed = true;
            } else if (GameScreen.starHeld && !GameScreen.starPressed) {
                // The star key is marked pressed but changes nothing.
                GameScreen.starPressed = true;
            } else if (GameScreen.backHeld && !GameScreen.backPressed) {
                lastKey = -1;
                // Delete removes the last character, clears nameFull and ends cycling, so the next
                // letter is appended.
                if (nameInput.length() > 0) nameInput = nameInput.substring(0, nameInput.length() - 1);
                nameFull = false;
                GameScreen.backPressed = true;
            } 
            else if (GameScreen.leftSoftHeld && !GameScreen.leftSoftPressed) {
                // Left soft cancels to the main menu without changing any name or saved progress.
                setState(5);
                drawState = 0;
                needsRedraw = true;
                GameScreen.leftSoftPressed = true;
            }

            // Right Soft = "OK"
            else if (GameScreen.rightSoftHeld && !GameScreen.rightSoftPressed) {
                // Right soft confirms an empty input as "Player". In mode 1 this starts a new
                // game: progress and level scores are reset and saved at once, so the old save is
                // replaced.
                playerName = ((nameInput.length() == 0) ? "Player" : nameInput);
                switch (gameMode) {
                    case 1:
                        savedPlayerName = new String(playerName);
                        unlockedLevel = 0;
                        levelIndex = 0;
                        totalScore = 0;
                        for (int i = 0; i < 20; i++) levelScores[i] = 0;
                        savePlayerData();
                        break;
                    case 2:
                        battleName = new String(playerName);
                        break;
                }
                setState(5);
                GameScreen.rightSoftPressed = true;

            // Select = "OK"
            } else if (GameScreen.selectHeld && !GameScreen.selectPressed) {
                // Select confirms the same way as right soft, and also marks fire as pressed so
                // the press does not act on the menu.
                setState(5);            // menu
                playerName = ((nameInput.length() == 0) ? "Player" : nameInput);
                switch (gameMode) {
                    case 1:
                        savedPlayerName = new String(playerName);
                        unlockedLevel = 0;
                        levelIndex = 0;
                        totalScore = 0;
                        for (int i = 0; i < 20; i++) levelScores[i] = 0;
                        savePlayerData();
                        break;
                    case 2:
                        battleName = new String(playerName);
                        break;
                }
                setState(5);
                GameScreen.selectPressed = true;
                GameScreen.firePressed = true;
            }
            
            // Marks a full name as complete only after the 700 ms cycling window, so the eighth
            // letter can still be cycled before the cursor goes away.
            if ((nameInput.length() == 8) && (keyHoldMs > 700)) nameFull = true;

            // Process new key
            if (letterKey >= 0) {
                // Multi-tap: a different key appends its first letter, and the same key within 700
                // ms replaces the last letter with the next in its row. The same key after 700 ms
                // appends a new first letter. Pressing 2 twice quickly gives "B"; pressing it
                // again after a pause gives "BA".
                if (lastKey != letterKey) {
                    keyHoldMs = 0;
                    letterIndex = 0;
                    lastKey = letterKey;
                    if (nameInput.length() < 8) nameInput = nameInput + (upperCase ? keypadLetters[letterKey][letterIndex] : (char)(keypadLetters[letterKey][letterIndex] + 32));
                    else nameFull = true;
                } else if (keyHoldMs < 700) {
                    // Cycling restarts the 700 ms window, so quick presses can keep going through
                    // the row.
                    keyHoldMs = 0;
                    letterIndex++;
                    if (letterIndex >= keypadLetters[letterKey].length) letterIndex = 0;
                    // When the name is full, cycling only moves letterIndex and the text stays the
                    // same.
                    if (!nameFull) nameInput = nameInput.substring(0, nameInput.length() - 1) + (upperCase ? keypadLetters[letterKey][letterIndex] : (char)(keypadLetters[letterKey][letterIndex] + 32));
                } else {
                    // After the window has passed, the same key starts a new letter as a different
                    // key would.
                    keyHoldMs = 0;
                    letterIndex = 0;
                    if (nameInput.length() < 8) nameInput = nameInput + (upperCase ? keypadLetters[letterKey][letterIndex] : (char)(keypadLetters[letterKey][letterIndex] + 32));
                    else nameFull = true;
                }
                letterKey = -1;
            }

            // Get text width
            textWidth = GameScreen.instance.graphics.getFont().stringWidth(nameInput);

            // Blank out input field
            GameScreen.instance.graphics.setColor(0xffffff);
            // Clears the inside of the box every tick before the cursor and text are drawn again.
            GameScreen.instance.graphics.fillRect((GameScreen.instance.screenWidth >> 1) - (nameWidth >> 1) - 1, ((GameScreen.instance.screenHeight >> 1 ) + 71), (nameWidth + 3), 15);

            // Draw cursor
            if (!nameFull) {
                GameScreen.instance.graphics.setColor(0x00aaff);
                // Inside the cycling window the highlight covers the last letter, which can still
                // change. Otherwise a W-wide block after the text marks where the next letter
                // goes.
                if ((keyHoldMs < 700) && (nameInput.length() > 0)) GameScreen.instance.graphics.fillRect((GameScreen.instance.screenWidth >> 1) - (nameWidth >> 1) + textWidth + 1 - GameScreen.instance.graphics.getFont().charWidth(nameInput.charAt(nameInput.length() - 1)), ((GameScreen.instance.screenHeight >> 1 ) + 71), GameScreen.instance.graphics.getFont().charWidth(nameInput.charAt(nameInput.length() - 1)), 15);
                else GameScreen.instance.graphics.fillRect((GameScreen.instance.screenWidth >> 1) - (nameWidth >> 1) + textWidth + 1, ((GameScreen.instance.screenHeight >> 1 ) + 71), GameScreen.instance.graphics.getFont().charWidth('W'), 15);
            }

            // Draw name
            GameScreen.instance.graphics.setColor(0x00000000);
            // The name is drawn last so it shows on top of the cursor highlight.
            GameScreen.instance.graphics.drawString(nameInput, (GameScreen.instance.screenWidth >> 1) - (nameWidth >> 1) + 1,
                                ((GameScreen.instance.screenHeight >> 1 ) + 83), Graphics.BASELINE | Graphics.LEFT);
            break;


        // ---- EXIT TO MENU CONFIRMATION --------------------

        case 9:
            // Draws the prompt once over the frozen play screen and raises repaintPending so the
            // panel is drawn again when play resumes.
            if (stateEntered) {
                repaintPending = true;
                GameScreen.instance.graphics.drawImage(GameWorld.instance.images[0], (GameScreen.instance.screenWidth >> 1),
                                              (GameScreen.instance.screenHeight >> 1), (Graphics.VCENTER | Graphics.HCENTER));
                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 0, 176, 165, 0,
                                              (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 21), (Graphics.VCENTER | Graphics.HCENTER));
                // Draw bottom part of the button
                GameScreen.instance.graphics.drawRegion(GameWorld.instance.images[3], 0, 165, 176, 37, 0,
                                    (GameScreen.instance.screenWidth >> 1), ((GameScreen.instance.screenHeight >> 1 ) + 85), (Graphics.VCENTER | Graphics.HCENTER));

                GameScreen.instance.graphics.setColor(0xffffff);
                GameScreen.instance.graphics.drawString("Exit to Menu?", (GameScreen.instance.screenWidth >> 1), (GameScreen.instance.screenHeight >> 1), (Graphics.BASELINE | Graphics.HCENTER));

                stateEntered = false;
            }

            // check Right Soft button
            if (GameScreen.rightSoftHeld && !GameScreen.rightSoftPressed) {
                // Right soft resumes play. The entry step of PLAYING keeps the time spent here off
                // the clock.
                setState(previousState);            // resume
                GameScreen.rightSoftPressed = true;
                break;
            }
            // check Left Soft button
            if (GameScreen.leftSoftHeld && !GameScreen.leftSoftPressed) {
                // Left soft returns to play with levelOver set, so the next PLAYING tick tears the
                // level down and opens the results screen.
                setState(previousState);
                levelOver = true;
                EffectManager.instance.syncState();
                GameScreen.leftSoftPressed = true;
            }
            break;
        }
    }

    /**
     * Switches to the given state and remembers the previous one.
     *
     * @param nextState  the new state for the game
     */
    public final synchronized void setState(final int nextState) {
        // Changes nothing when the state is already current: previousState is kept and no entry
        // block is started again. It is synchronized so the three fields change together.
        if (screenState != nextState) {
            previousState = screenState;
            screenState = nextState;
            stateEntered = true;
        }
    }
    
    
    /**
     *  Load HighScores
     */   
    private boolean loadHighScores() {
        // Reads record 1 of each score store as five name/score pairs, written with writeUTF and
        // writeInt in that order. A missing store is created empty, and an empty store keeps the
        // default table. Any exception returns false and keeps the entries already read.
        try {
            RecordStore rs1;
            if ((rs1 = RecordStore.openRecordStore("hofSlampionship", true)).getNumRecords() != 0) {
                byte[] record = rs1.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bais);
                for (int i = 0; i < 5; i++) {
                    storyHighScoreNames[i] = in.readUTF();
                    storyHighScores[i] = in.readInt();
                }
                in.close();
            }
            rs1.closeRecordStore();
            
            RecordStore rs2;
            if ((rs2 = RecordStore.openRecordStore("hofBattleHarvest", true)).getNumRecords() != 0) {
                byte[] record = rs2.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bais);
                for (int i = 0; i < 5; i++) {
                    battleHighScoreNames[i] = in.readUTF();
                    battleHighScores[i] = in.readInt();
                }
                in.close();
            }
            rs2.closeRecordStore();
            return true;
        } catch (final Exception exception) {
            return false;
        }
    }
    
    
    /**
     *  Load PlayerData
     */
    private boolean loadPlayerData() {
        // Reads the name, unlockedLevel and then unlockedLevel + 1 level scores, the same layout
        // savePlayerData writes. Each score is added to the current totalScore, and an empty store
        // leaves progress unchanged.
        try {
            RecordStore rms;
            if ((rms = RecordStore.openRecordStore("player", true)).getNumRecords() != 0) {
                byte[] buffer = rms.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream in = new DataInputStream(bais);
                savedPlayerName = in.readUTF();
                unlockedLevel = in.readInt();
                for (int i = 0; i <= unlockedLevel; i++) {
                    levelScores[i] = in.readInt();
                    totalScore = totalScore + levelScores[i];
                }
                in.close();
            }
            rms.closeRecordStore();
        } catch (final Exception exception) {
            return false;
        }
        // The name is copied to playerName only after a load without exception and only when it is
        // non-empty.
        if (savedPlayerName.length() > 0) playerName = new String(savedPlayerName);
        return true;
    }
    
    
    /**
     *  Save HighScores
     */
    private boolean saveHighScores() {
        // On first launch, writes both default tables, but only into stores that have no record,
        // so existing scores are kept. Otherwise it writes just the current mode's table, adding
        // record 1 or replacing it.
        ByteArrayOutputStream boas;
        DataOutputStream out;
        RecordStore rms;
        byte[] buffer;
        
        if (firstLaunch) {
            try {
                boas = new ByteArrayOutputStream();
                out = new DataOutputStream(boas);
                rms = RecordStore.openRecordStore("hofSlampionship", true);
                for (int i = 0; i < 5; i++) {
                    out.writeUTF(storyHighScoreNames[i]);
                    out.writeInt(storyHighScores[i]);
                }
                buffer = boas.toByteArray();
                out.close();
                if (rms.getNumRecords() == 0) {
                    rms.addRecord(buffer, 0, buffer.length);
                }
                rms.closeRecordStore();
            } catch (final Exception exception) {
                return false;
            }
            try {
                boas = new ByteArrayOutputStream();
                out = new DataOutputStream(boas);
                rms = RecordStore.openRecordStore("hofBattleHarvest", true);
                for (int i = 0; i < 5; i++) {
                    out.writeUTF(battleHighScoreNames[i]);
                    out.writeInt(battleHighScores[i]);
                }
                buffer = boas.toByteArray();
                out.close();
                if (rms.getNumRecords() == 0) {
                    rms.addRecord(buffer, 0, buffer.length);
                }
                rms.closeRecordStore();
            } catch (final Exception exception) {
                return false;
            }
        } else {

            try {
                boas = new ByteArrayOutputStream();
                out = new DataOutputStream(boas);
                rms = null;
                // With a gameMode other than 1 or 2 no store is opened, so rms stays null; the
                // exception from using it is caught and the method returns false.
                switch (gameMode) {
                    case 1:
                        rms = RecordStore.openRecordStore("hofSlampionship", true);
                        for (int i = 0; i < 5; i++) {
                            out.writeUTF(storyHighScoreNames[i]);
                            out.writeInt(storyHighScores[i]);
                        }
                        break;
                    case 2:
                        rms = RecordStore.openRecordStore("hofBattleHarvest", true);
                        for (int i = 0; i < 5; i++) {
                            out.writeUTF(battleHighScoreNames[i]);
                            out.writeInt(battleHighScores[i]);
                        }                       
                        break;
                }
                buffer = boas.toByteArray();
                out.close();
                if (rms.getNumRecords() == 0) {
                    rms.addRecord(buffer, 0, buffer.length);
                } else {
                    rms.setRecord(1, buffer, 0, buffer.length);
                }
                rms.closeRecordStore();
            } catch (final Exception exception) {
                return false;
            }
        }
        return true;
    }
    
    
    
    /**
     *  Save PlayerData
     */
    private boolean savePlayerData() {
        // Writes the name, unlockedLevel and the scores of levels 0 to unlockedLevel as record 1
        // of the player store, adding it the first time and replacing it later. Any exception
        // returns false.
        try {
            RecordStore rms = RecordStore.openRecordStore("player", true);

            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(boas);
            out.writeUTF(savedPlayerName);
            out.writeInt(unlockedLevel);
            for (int i = 0; i <= unlockedLevel; i++) {
                out.writeInt(levelScores[i]);
            }

            byte[] buffer = boas.toByteArray();
            out.close();
            if (rms.getNumRecords() == 0) {
                rms.addRecord(buffer, 0, buffer.length);
            } else {
                rms.setRecord(1, buffer, 0, buffer.length);    
            }
            rms.closeRecordStore();
        } catch (final Exception exception) {
            return false;
        }
        return true;
    }

}
