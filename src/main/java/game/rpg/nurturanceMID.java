package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point for the Nurturance RPG game.
 *
 * Creates the GameCanvas and manages the application lifecycle:
 * on startup it shows the canvas and starts the game thread.
 */
public class nurturanceMID extends MIDlet {
    /** The main game canvas. */
    GameCanvas  canvas;
    volatile boolean paused = false;

    /** True until the first startApp(). */
    boolean     firstStart;

    public nurturanceMID() {
        this.firstStart = true;
        this.canvas       = new GameCanvas(this);
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }

    /** Stops playback and exits the MIDlet. */
    public void exitApp() {
        // Playback is stopped only when both the canvas and its midi object exist.
        if (canvas != null && canvas.midi != null) {
            canvas.midi.stopAll();
        }
        // Under MIDP, the platform does not call destroyApp after notifyDestroyed. It is called
        // here first so the game thread is stopped.
        destroyApp(false);
        notifyDestroyed();
    }

    protected void pauseApp() {
        // Called when the midlet is paused by the phone.
        canvas.hideNotify();
    }

    protected void startApp() {
        // Called on startup and when the midlet is resumed by the phone.
        // Setting the canvas again while it is shown makes MicroEmulator send it a late hideNotify,
        // which would pause the game right after a resume.
        if (Display.getDisplay(this).getCurrent() != canvas)
            Display.getDisplay(this).setCurrent(canvas);
        paused = false;
        // startApp runs at startup and again on every resume. The flag makes sure the game thread
        // is started only once, and later calls only resume the canvas.
        if (firstStart) {
            canvas.startThread();
            firstStart = false;
        } else {
            canvas.showNotify();
        }
    }
}
