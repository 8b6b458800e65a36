package unnamed;

import java.util.TimerTask;

import core.AppCore;

public final class PeriodicTask extends TimerTask
{
    public PeriodicTask(AppCore core) {}

    /**
     * On each timer tick, sends event 3 with the current AppCore state.
     */
    public final void run()
    {
        AppCore.midlet.sendEvent((byte) 3, AppCore.getState());
    }
}
