package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import dzebb.MainMidlet;

/**
 * The frame behind the one Canvas: it holds the screen shown and passes it the canvas events.
 * It also carries the playback state read by PlaybackThread.
 */
public final class PlayerState
{
    public static int originX;
    public static int originY;
    public static int scrollOffset;
    public static int screenWidth;
    public static int screenHeight;

    /** The screen shown (the same value under the names callers use). */
    public BaseScreen currentScreen;
    public BaseScreen display;
    public BaseScreen screen;
    /** The Canvas that shows the screens. */
    public Displayable displayable;
    private Canvas canvas;

    /** Playback state: status code and flags. */
    public int status;
    public boolean playable;
    public boolean buffering;
    public boolean ready;
    public boolean ended;
    /** The preview took the last press: its drags and release are not the screen's. */
    private boolean previewPressed;

    public PlayerState()
    {
        if (ScreenConfig.current == null)
        {
            ScreenConfig.current = ScreenConfig.instance = this;
        }
    }

    /** Shows s in the frame of BaseScreen.player. */
    public static void setScreen(ScreenConfig s)
    {
        BaseScreen.player.show((BaseScreen) s, 0);
    }

    public final void attach(Canvas c)
    {
        canvas = c;
        displayable = c;
        BaseScreen.canvas = c;
        BaseScreen.navigator.homeScreen = c;
        ScreenConfig.current = ScreenConfig.instance = this;
        updateSize(c.getWidth(), c.getHeight());
    }

    private void updateSize(int w, int h)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        if (w != ScreenConfig.screenWidth || h != ScreenConfig.screenHeight)
        {
            ScreenConfig.setSize(w, h);
            BaseScreen.refreshAll();
        }
        screenWidth = w;
        screenHeight = h;
        // PageSwitcher reads originX as the bottom edge and originY as the width.
        originX = h;
        originY = w;
    }

    /** Shows s; mode is the transition (0 forward, 1 back, 2 switch) and only repaints here. */
    public final void show(BaseScreen s, int mode)
    {
        if (s == null)
        {
            return;
        }
        BaseScreen old = currentScreen;
        if (old == s)
        {
            refresh();
            return;
        }
        if (old != null)
        {
            old.onHide();
        }
        currentScreen = display = screen = s;
        BaseScreen.active = s;
        BaseScreen.navigator.lastScreen = s;
        s.onShow();
        // a page opened from a list (an lcdui List on the display) comes to the front
        if (canvas != null && MainMidlet.instance != null && MainMidlet.instance.display.getCurrent() instanceof List) {
            MainMidlet.instance.display.setCurrent(canvas);
        }
        refresh();
    }

    public final void refresh()
    {
        if (canvas != null)
        {
            canvas.repaint();
        }
    }

    public final void setState(int state, int flags)
    {
        status = state;
        refresh();
    }

    /** Page switching is blocked while a dialog is open. */
    public final boolean canNavigate()
    {
        return currentScreen == null || currentScreen.activePanel == null;
    }

    public final int keyCode(int key)
    {
        return KeyMapper.toGameAction(canvas, key);
    }

    public final void showMessage(String text, int kind)
    {
        if (currentScreen != null)
        {
            currentScreen.showMessage(text, kind);
        }
    }

    public final void paint(Graphics g)
    {
        if (canvas != null)
        {
            updateSize(canvas.getWidth(), canvas.getHeight());
        }
        BaseScreen s = currentScreen;
        if (s == null)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            return;
        }
        try
        {
            s.paint(g);
            // the preview pop-up shows over any screen
            PreviewBar.paint(g);
        }
        catch (Throwable t)
        {
            dzebb.MainMidlet.log("PS.p: " + t);
        }
    }

    public final void onKeyPressed(int keyCode)
    {
        if (currentScreen != null && !PreviewBar.instance.onKeyPressed(keyCode))
        {
            currentScreen.keyPressed(keyCode);
        }
    }

    public final void onKeyReleased(int keyCode)
    {
        if (currentScreen != null)
        {
            currentScreen.keyReleased(keyCode);
        }
    }

    public final void onPointerPressed(int x, int y)
    {
        if (currentScreen != null && !(previewPressed = PreviewBar.instance.onPointerPressed(x, y)))
        {
            currentScreen.onPointerPressed(x, y);
        }
    }

    public final void onPointerDragged(int x, int y)
    {
        if (currentScreen != null && !previewPressed)
        {
            currentScreen.onPointerDragged(x, y);
        }
    }

    public final void onPointerReleased(int x, int y)
    {
        if (currentScreen != null && !previewPressed)
        {
            currentScreen.onPointerReleased(x, y);
        }
    }

    public final void onShow()
    {
        refresh();
    }

    public final int statusCode(int position)
    {
        return status;
    }

    public final boolean isPlayable()
    {
        return playable;
    }

    public final boolean isBuffering()
    {
        return buffering;
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final boolean isEnded()
    {
        return ended;
    }
}
