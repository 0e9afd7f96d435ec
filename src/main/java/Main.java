/*
 * MIDlet entry point that builds the single Game canvas and puts itself, the game and the display
 * into static fields other classes read. startApp shows the canvas, pauseApp moves Game into pause
 * state 39 and remembers the earlier state, and exitApp destroys and notifies.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static Game game;
    public static Display display;
    public static Main instance;


    public Main() {
        instance = this;
        game = new Game();
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        display.setCurrent(game);
    }

    protected void pauseApp() {
        // States 39 and 38 are skipped so that a repeated pause does not overwrite previousState
        // with the pause state itself.
        if (game != null && Game.state != 39 && Game.state != 38) {
            Game.previousState = Game.state;
            Game.state = 39;
            Game.onPause();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void launchUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request is served.
            boolean x = platformRequest(url);
            System.out.println(x);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Clearing instance means exitApp can only be called once.
        instance = null;
    }
}
