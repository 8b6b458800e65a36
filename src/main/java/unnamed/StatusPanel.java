package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import dzebb.MainMidlet;

/**
 * The connection status line, shown in the status bar of the UI.
 */
public final class StatusPanel {

    private static String text;

    private static Timer timer;

    public static synchronized void setStatus(String s) {
        text = s;
        BaseScreen.player.currentScreen.setStatus(s);
    }

    /**
     * Clears the text after ms milliseconds unless another status replaced it meanwhile.
     */
    public static synchronized void setStatus(final String s, long ms) {
        setStatus(s);
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (StatusPanel.class) {
                    if (text == s) {
                        clear();
                    }
                }
            }
        }, ms);
    }

    /**
     * Shows the current text on the screen now current, after a screen change.
     */
    public static synchronized void refresh() {
        if (text != null) {
            BaseScreen.player.currentScreen.setStatus(text);
        }
    }

    public static synchronized void clear() {
        text = null;
        BaseScreen.player.currentScreen.clearStatus();
    }
}
