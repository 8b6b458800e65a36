package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Frame shared by every screen: the screen metrics, the active frame (PlayerState) and the overlay
 * panel (a modal FormDialog) drawn over the screen content.
 */
public abstract class ScreenConfig
{
    /** The frame that hosts the screens; the same object under both names. */
    public static PlayerState current;
    public static PlayerState instance;

    public static int width = 240;
    public static int height = 320;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /** Content width of a screen without side panel or scrollbar. */
    public static int fullWidth = 240;

    /** A side panel drawn left of the content; hidden (width 0) unless a screen opens one. */
    public static SidePanel sidePanel = new SidePanel();

    /** The panel drawn over this screen, or null. */
    public FormDialog activePanel;

    public static final class SidePanel
    {
        public int width;
        public boolean visible;

        public final boolean isVisible()
        {
            return visible && width > 0;
        }
    }

    /** Called when the canvas size changes. */
    public static void setSize(int w, int h)
    {
        width = screenWidth = w;
        height = screenHeight = h;
        fullWidth = w;
    }

    public static void repaint()
    {
        if (current != null)
        {
            current.refresh();
        }
    }

    /** Maps a key code to its game action (0 when unknown). */
    public static int keyAction(int keyCode)
    {
        return current == null ? 0 : current.keyCode(keyCode);
    }

    /** Re-lays out every screen after a font or size change. */
    public static void applyScreenChanges()
    {
        BaseScreen.refreshAll();
    }

    public void show(FormDialog panel)
    {
        activePanel = panel;
        repaint();
    }

    public void clearPanel()
    {
        activePanel = null;
    }

    public final boolean paintPanel(Graphics g)
    {
        FormDialog p = activePanel;
        if (p == null)
        {
            return false;
        }
        p.paint(g);
        return true;
    }

    public abstract void showStatus(String text);

    public abstract void hideStatus();

    public abstract void showMessage(String text, int kind);
}
