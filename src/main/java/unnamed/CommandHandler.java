/*
 * Handles menu commands: a MenuCommand with code 4 sets stopRequested on the active BaseScreen and
 * wakes every thread waiting on the shared monitor, while other commands do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * On command code 4, flags the app to stop and wakes threads waiting on the monitor.
 */
public final class CommandHandler implements CommandListener {

    private final Object lock;

    public CommandHandler(final TaskHandler runner, final Object monitor) {
        lock = monitor;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command instanceof MenuCommand) {
            MenuCommand menuCommand = (MenuCommand) command;
            switch (menuCommand.code) {

                case 4:
                    // The flag is set while holding the monitor, so waiters that recheck it after
                    // notifyAll see the new value.
                    synchronized (lock) {
                        BaseScreen.active.stopRequested = true;
                        lock.notifyAll();
                    }
                    break;

            }
        }
    }

}
