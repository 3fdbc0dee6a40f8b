/*
 * Starts the game: the constructor records the MIDlet as the shared instance, shows a new
 * GameScreen and creates the GameLoop thread. startApp and pauseApp forward to the screen's show
 * and hide handlers, and destroyApp stops the loop.
 */
package BriteRa;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameLoop;

// --------------------------------- ** ---------------------------------

public class GameMIDlet 	extends MIDlet{

    public static GameMIDlet instance;

    public static volatile boolean running;
    public static volatile boolean paused;

    public static void vibrate(int time){
        Display.getDisplay(instance).vibrate(time);
    }

    public GameMIDlet(){
        GameMIDlet.running = true;
        GameMIDlet.instance = this;
        // The screen is built before GameLoop, so GameScreen.instance already exists when the loop
        // thread starts polling it.
        Display.getDisplay( this ).setCurrent( new GameScreen() );
        new GameLoop();
    }

    public void startApp(){
        GameScreen.instance.showNotify();
    }

    public void pauseApp(){
        GameScreen.instance.hideNotify();
    }

    public void destroyApp(boolean unconditional){
        GameMIDlet.running = false;
        notifyDestroyed();
    }

} // End of MIDlet

// --------------------------------- ** ---------------------------------
