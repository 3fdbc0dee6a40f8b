/*
 * Runs the game on its own max-priority thread. The constructor creates the shared Random and the
 * GameScreen2, GameWorld, EffectManager and ActorLogic objects, then starts the thread. Each pass
 * stores the milliseconds since the last pass in frameDelta, polls keys, updates GameScreen2 and
 * flushes the canvas. While paused, the loop stops the music and waits for the notify from
 * showNotify.
 */
package unnamed;

import BriteRa.GameMIDlet;

import java.util.Random;

// --------------------------------- ** ---------------------------------

public final class GameLoop extends Thread{

    public static GameLoop instance;

    public static Random random;

    public static volatile long 	frameDelta;
    public static volatile long 	levelTime;
    public static volatile long 	timeLeft;

    public static volatile boolean 	clockCountsUp;

    private long lastTime;
    private long now;

// -------------------------------------------------------------------------

    public GameLoop(){
        instance = this;
        random = new Random();
        new GameScreen2();
        new GameWorld();
        new EffectManager();
        new ActorLogic();
        start();
    }

// -------------------------------------------------------------------------

    public final void run(){

        Thread.currentThread().setPriority( Thread.MAX_PRIORITY );

        lastTime = System.currentTimeMillis();

        while( GameMIDlet.running ){

            // Music is stopped before waiting and restarted after waking; exceptions from either
            // call are discarded.
            if( GameMIDlet.paused ){
                try{
                    if( GameScreen2.instance.musicPlayer != null ){
                        GameScreen2.instance.musicPlayer.stop();
                    }
                }catch( Exception e ){ }

                // paused is read again under the monitor, so a showNotify that came after the check
                // above is not missed.
                synchronized( this ){
                    try{
                        while( GameMIDlet.paused ){ wait(); }
                    }catch( InterruptedException e ) { }
                }

                try{
                    if( GameScreen2.instance.musicPlayer != null ){
                        GameScreen2.instance.musicPlayer.start();
                    }
                }catch( Exception e ){ }
            }

            now = System.currentTimeMillis();

            // timing
            frameDelta = now - lastTime;
            lastTime = now;

            // Keys are polled before the update that reads them, and the canvas is flushed only
            // after update has run.
            GameScreen.instance.pollKeys();
            GameScreen2.instance.update();
            GameScreen.instance.flushGraphics();
            GameLoop.yield();
        }

        // destroying the game
        GameMIDlet.instance.destroyApp( false );

    }

// -------------------------------------------------------------------------

    public static void sleepFor( int millis ){
        try{
            // An interrupt ends the sleep early and is ignored.
            GameLoop.sleep( millis );
        }catch( InterruptedException ex ){ }
    }

// -------------------------------------------------------------------------

} // end of class

// --------------------------------- ** ---------------------------------
