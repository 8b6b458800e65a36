package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Soft-key codes and the height of the soft-key bar.
 */
public final class KeyMapper
{
    /** Common soft-key codes; most phones use -6 (left) and -7 (right). */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;

    public static int getSoftKeyHeight()
    {
        return Theme.font.getHeight() + 4;
    }

    public static boolean isLeftSoftKey(int keyCode)
    {
        return keyCode == leftSoftKey || keyCode == -21 || keyCode == 21;
    }

    public static boolean isRightSoftKey(int keyCode)
    {
        return keyCode == rightSoftKey || keyCode == -22 || keyCode == 22;
    }

    /**
     * True for keys with a fixed meaning that close a dialog: the soft keys, and clear/back keys
     * that have no game action.
     */
    public static boolean isMapped(int keyCode, int gameAction)
    {
        if (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode))
        {
            return true;
        }
        return gameAction == 0 && (keyCode == -8 || keyCode == -11);
    }

    public static int toGameAction(Canvas canvas, int keyCode)
    {
        if (canvas == null || isLeftSoftKey(keyCode) || isRightSoftKey(keyCode))
        {
            return 0;
        }
        try
        {
            return canvas.getGameAction(keyCode);
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
