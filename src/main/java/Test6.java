/*
 * Wires the MIDlet's screens together. The constructor builds the game and language screens and
 * shows the language one. The first startApp only launches the language screen's thread; any later
 * startApp redisplays whichever screen was last made current. showMenu switches to the game and
 * starts it with the given languageIndex.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Test6 extends MIDlet
{
    private Display display;
    private LanguageCanvas menu;
    private GameScreen game;
    private Canvas current;
    private String message;
    private boolean started;
    public boolean ready;

    public Test6()
    {
        display = Display.getDisplay(this);
        game = new GameScreen(this);
        menu = new LanguageCanvas(this);
        display.setCurrent(menu);
        current = menu;
        message = "";
    }

    /**
     * Tells first start from resume, so the language thread starts only once and a resumed game
     * gets resetMenu.
     */
    public void startApp()
    {
        if (started)
        {
            display.setCurrent(current);
            if (game == current) game.resetMenu();
        }
        else
        {
            new Thread(menu).start();
            started = true;
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditionally) {}

    public void showError(Exception exception, String message)
    {
        display.setCurrent(new Alert(message, exception.toString(), null, AlertType.ERROR), game);
    }

    public void showMenu(int languageIndex)
    {
        display.setCurrent(game);
        current = game;
        game.startGame(languageIndex);
    }

    public void exit()
    {
        notifyDestroyed();
    }
}
