package unnamed;

import dzebb.MainMidlet;

import java.util.TimerTask;


public final class PeriodicTask extends TimerTask
{
    public PeriodicTask(MainMidlet core) {}

    /**
     * On each timer tick, sends event 3 with the current MainMidlet state.
     */
    public final void run()
    {
        MainMidlet.midlet.sendEvent((byte) 3, MainMidlet.getState());
    }
}
