/*
 * Full-screen canvas that turns key input into shared static Held and Pressed flags and pauses or
 * resumes the game loop. Key events on the system thread set Held in keyPressed and clear Held and
 * Pressed in keyReleased. pollKeys, called by GameLoop each frame, rewrites the direction and fire
 * flags from getKeyStates. hideNotify sets GameMIDlet.paused so the loop waits on its next pass,
 * while showNotify clears it and notifies the GameLoop monitor to wake it. Both handlers switch
 * GameScreen2 to state 1 when pauseOnHide is set.
 */
package unnamed;

import BriteRa.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// --------------------------------- ** ---------------------------------


public final class GameScreen 	extends GameCanvas{

    /**
     * Width comes from the canvas, but height is fixed below at 208 whatever the canvas reports,
     * and the clip uses that value.
     */
    public static int 				screenWidth;
    public static int 				screenHeight;

    public static GameScreen 		instance;
    public static Graphics 			graphics;
    /**
     * Set true only at the end of the constructor.
     */
    public static boolean 			ready;


    /**
     * Kept opposite to each other, so a second hideNotify or showNotify in a row returns without
     * effect.
     */
    private boolean 				visible = true;
    private boolean 				hidden 	= false;

    //  keys states
    public static volatile boolean key2Held, key2Pressed;
    /**
     * For each key, Held is true while the key is down. Pressed is never set true in this class;
     * it is cleared on release, on repeat for directions, and by pollKeys.
     */
    public static volatile boolean key3Held, key3Pressed;
    public static volatile boolean key4Held, key4Pressed;
    public static volatile boolean key5Held, key5Pressed;
    public static volatile boolean key6Held, key6Pressed;
    public static volatile boolean key7Held, key7Pressed;
    public static volatile boolean key8Held, key8Pressed;
    public static volatile boolean key9Held, key9Pressed;

    public static volatile boolean 	starHeld, starPressed;
    public static volatile boolean 	hashHeld, hashPressed;

    public static volatile boolean 	upHeld, 	upPressed;
    public static volatile boolean 	leftHeld, 	leftPressed;
    public static volatile boolean 	rightHeld, 	rightPressed;
    public static volatile boolean 	downHeld, 	downPressed;
    public static volatile boolean 	fireHeld, 	firePressed;

    public static volatile boolean 	leftSoftHeld, 	leftSoftPressed;
    public static volatile boolean 	rightSoftHeld, 	rightSoftPressed;
    public static volatile boolean 	selectHeld, 	selectPressed;
    public static volatile boolean 	backHeld, 		backPressed;

    /**
     * When true, hiding or showing the screen calls GameScreen2.setState(1); it starts false.
     */
    public boolean pauseOnHide;

// -------------------------------------------------------------------------

    public GameScreen(){
        // false keeps keyPressed, keyReleased and keyRepeated events delivered in addition to
        // getKeyStates.
        super( false );
        pauseOnHide = false;
        instance = this;
        // Full-screen mode is set before reading the size so getWidth()/getHeight() report the
        // full-screen area, and before taking the Graphics, which a mode change replaces.
        setFullScreenMode( true );
        graphics = getGraphics();
        // Black is the starting colour for anything drawn with the shared graphics.
        graphics.setColor( 0x000000 );
        screenWidth  = getWidth();
        screenHeight = getHeight();
        GameScreen.screenHeight = 208;

        // Clips drawing to the full width and the top 208 rows.
        graphics.setClip( 0, 0, screenWidth, screenHeight );

        // Set last, after graphics and the screen size are in place.
        ready = true;
    }

// -------------------------------------------------------------------------

    public final void pollKeys(){

        // getKeyStates also reports a key that was pressed and released since the last call, so a
        // short tap still sets Held for one frame.
        int keyStates = getKeyStates();

        // Only the five game-action keys are polled; each is set or cleared every frame,
        // overriding what keyPressed or keyReleased wrote for the same flag.
        if( ( keyStates & GameCanvas.UP_PRESSED ) != 0 ){
            upHeld = true;
        }else{
            upHeld = false;
            upPressed = false;
        }

        if( ( keyStates & GameCanvas.LEFT_PRESSED ) != 0 ){
            leftHeld = true;
        }else{
            leftHeld = false;
            leftPressed = false;
        }

        if( ( keyStates & GameCanvas.RIGHT_PRESSED ) != 0 ){
            rightHeld = true;
        }else{
            rightHeld = false;
            rightPressed = false;
        }

        if( ( keyStates & GameCanvas.DOWN_PRESSED ) != 0 ){
            downHeld = true;
        }else{
            downHeld = false;
            downPressed = false;
        }

        if( ( keyStates & GameCanvas.FIRE_PRESSED ) != 0 ){
            fireHeld = true;
        }else{
            fireHeld = false;
            firePressed = false;
        }

    }

// -------------------------------------------------------------------------

    public final void keyPressed( int key ){

        // Key codes are matched directly; the negative values are device-specific codes, and the
        // number keys use the standard KEY_NUM constants. Flags set here last until keyReleased
        // or, for direction keys, until pollKeys clears them.
        switch( key ){

            // left soft
            case -6:
                leftSoftHeld = true;
                break;

            // right soft
            case -7:
                rightSoftHeld = true;
                break;

            // select
            case -5:
                selectHeld = true;
                break;

            // back
            case -8:
                backHeld = true;
                break;

            // up arrow
            case -1000:
                // Also written by pollKeys on every frame, which clears it again if getKeyStates
                // does not report UP.
                upHeld = true;
                break;

            // down arrow
            case -1001:
                downHeld = true;
                break;

            // left arrow
            case -1002:
                leftHeld = true;
                break;

            // right arrow
            case -1003:
                rightHeld = true;
                break;

            // star
            case GameCanvas.KEY_STAR:
                starHeld = true;
                break;

            // hash
            case GameCanvas.KEY_POUND:
                hashHeld = true;
                break;

            // Keys 0 and 1 have no flags and change nothing.
            case GameCanvas.KEY_NUM0:

                break;

            case GameCanvas.KEY_NUM1:

                break;

            case GameCanvas.KEY_NUM2:
                key2Held = true;
                break;

            case GameCanvas.KEY_NUM3:
                key3Held = true;
                break;

            case GameCanvas.KEY_NUM4:
                key4Held = true;
                break;

            case GameCanvas.KEY_NUM5:
                key5Held = true;
                break;

            case GameCanvas.KEY_NUM6:
                key6Held = true;
                break;

            case GameCanvas.KEY_NUM7:
                key7Held = true;
                break;

            case GameCanvas.KEY_NUM8:
                key8Held = true;
                break;

            case GameCanvas.KEY_NUM9:
                key9Held = true;
                break;

        }

    }

// -------------------------------------------------------------------------

    public final void keyReleased( int key ){

        switch( key ){

            // left soft
            case -6:
                leftSoftHeld = false;
                leftSoftPressed = false;
                break;

            // right soft
            case -7:
                rightSoftHeld = false;
                rightSoftPressed = false;
                break;

            // select
            case -5:
                selectHeld = false;
                selectPressed = false;
                break;

            // back
            case -8:
                backHeld = false;
                backPressed = false;
                break;

            // up arrow
            case -1000:
                upHeld = false;
                upPressed = false;
                break;

            // down arrow
            case -1001:
                downHeld = false;
                downPressed = false;
                break;

            // left arrow
            case -1002:
                leftHeld = false;
                leftPressed = false;
                break;

            // right arrow
            case -1003:
                rightHeld = false;
                rightPressed = false;
                break;

            // star
            case GameCanvas.KEY_STAR:
                starHeld = false;
                starPressed = false;
                break;

            // hash
            case GameCanvas.KEY_POUND:
                hashHeld = false;
                hashPressed = false;
                break;

            case GameCanvas.KEY_NUM0:

                break;

            case GameCanvas.KEY_NUM1:

                break;

            case GameCanvas.KEY_NUM2:
                key2Held = false;
                key2Pressed = false;
                break;

            case GameCanvas.KEY_NUM3:
                key3Held = false;
                key3Pressed = false;
                break;

            case GameCanvas.KEY_NUM4:
                key4Held = false;
                key4Pressed = false;
                break;

            case GameCanvas.KEY_NUM5:
                key5Held = false;
                key5Pressed = false;
                break;

            case GameCanvas.KEY_NUM6:
                key6Held = false;
                key6Pressed = false;
                break;

            case GameCanvas.KEY_NUM7:
                key7Held = false;
                key7Pressed = false;
                break;

            case GameCanvas.KEY_NUM8:
                key8Held = false;
                key8Pressed = false;
                break;

            case GameCanvas.KEY_NUM9:
                key9Held = false;
                key9Pressed = false;
                break;

        }

    }

// -------------------------------------------------------------------------

    public final void keyRepeated( int key ){

        // The key code is turned into its game action. A repeat clears only Pressed and leaves
        // Held set.
        switch( getGameAction( key ) ){

            // up arrow
            case GameCanvas.UP:
                upPressed = false;
                break;

            // down arrow
            case GameCanvas.DOWN:
                downPressed = false;
                break;

            // left arrow
            case GameCanvas.LEFT:
                leftPressed = false;
                break;

            // right arrow
            case GameCanvas.RIGHT:
                rightPressed = false;
                break;

        }

    }

// -------------------------------------------------------------------------

    public final synchronized void showNotify(){
        // Returns when already visible or once the MIDlet has stopped running. Because visible
        // starts true, the first startApp after construction does nothing.
        if( visible || !GameMIDlet.running ){ return; }
        else{
            if( GameMIDlet.running && pauseOnHide ){
                // The same state 1 is set on both hide and show when pauseOnHide is on.
                GameScreen2.instance.setState(1);
            }
            visible = true;
            hidden = false;
            GameMIDlet.paused = false;
            // notify needs the monitor of GameLoop, the object the loop waits on. paused is
            // cleared before it, so the woken loop sees false and leaves its wait loop.
            synchronized( GameLoop.instance ){
                GameLoop.instance.notify();
            }
        }
    }

// -------------------------------------------------------------------------

    public final synchronized void hideNotify(){
        // Returns when already hidden or after the MIDlet has stopped running; otherwise state 1
        // is set first when pauseOnHide is on.
        if( hidden || !GameMIDlet.running ){ return; }
        else{
            if( GameMIDlet.running && pauseOnHide ){
                GameScreen2.instance.setState(1);
            }
            hidden = true;
            visible = false;
            // No notify is needed here: the loop checks paused at the top of its next pass and
            // then waits.
            GameMIDlet.paused = true;
        }
    }

// -------------------------------------------------------------------------

} // end of class

// --------------------------------- ** ---------------------------------
