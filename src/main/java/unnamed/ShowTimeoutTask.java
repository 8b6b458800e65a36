package unnamed;

import java.util.TimerTask;

/**
 * Closes a buttonless dialog when its display time is over.
 */
public final class ShowTimeoutTask extends TimerTask
{
    private final FormDialog dialog;

    public ShowTimeoutTask(FormDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void run()
    {
        dialog.dismiss();
    }
}
