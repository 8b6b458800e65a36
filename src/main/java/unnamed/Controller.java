package unnamed;

import javax.microedition.media.Player;

/**
 * Controls one media player: seeking and its label.
 */
public class Controller
{
    /** State watched by a new PlaybackThread. */
    public static PlayerState initialState;

    public Player player;
    public String label;

    /** Moves playback to ms milliseconds; errors are logged and ignored. */
    public void seekTo(int ms)
    {
        Player p = player;
        if (p == null)
        {
            return;
        }
        try
        {
            p.setMediaTime((long) ms * 1000L);
        }
        catch (Exception e)
        {
            dzebb.MainMidlet.log("SK: " + e);
        }
    }

    public String getLabel()
    {
        return label;
    }
}
