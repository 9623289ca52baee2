/*
 * Builds one shared GameCanvas in the constructor and forwards the start, pause and destroy events
 * to it, saving before the display is cleared and the MIDlet reports itself destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChessMIDlet extends MIDlet {
    public static long seed = 0x12345678L;
    public static GameCanvas game;
    public static ChessMIDlet instance;

    public ChessMIDlet() {
        instance = this;

        System.gc();
        game = new GameCanvas();
        System.gc();
    }

    public void startApp() {
            if (game == null) {
                long startTime = System.currentTimeMillis();
                // Busy-waits 50 ms when no canvas exists yet.
                while (true) {
                  if (System.currentTimeMillis() - startTime < 50)
                    continue;
                  break;
                }
            }

            game.resume();
    }

    public void pauseApp() {
        game.pause();
    }

    public void destroyApp(boolean unconditional) {
        // autoSave runs while the canvas is still the current display.
        game.autoSave();

        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
    
}
