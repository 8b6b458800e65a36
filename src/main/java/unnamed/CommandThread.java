package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Runs one command of a CommandDispatcher off the event thread: the command goes to the
 * dispatcher's target when that is a CommandListener, then the dispatcher's action runs. Errors
 * are logged unless the dispatcher is silent.
 */
public final class CommandThread extends Thread {
    private final CommandDispatcher dispatcher;
    private final Command command;

    public CommandThread(CommandDispatcher dispatcher, Command command) {
        this.dispatcher = dispatcher;
        this.command = command;
    }

    public final void run() {
        try {
            Object target = CommandDispatcher.getTarget(dispatcher);
            if (target instanceof CommandListener) {
                ((CommandListener) target).commandAction(command, null);
            }
            Runnable action = CommandDispatcher.getAction(dispatcher);
            if (action != null) {
                action.run();
            }
        }
        catch (Throwable e) {
            if (!CommandDispatcher.isSilent(dispatcher)) {
                dzebb.MainMidlet.log("CT: " + e);
            }
        }
    }
}
