/*
 * Starts a new CommandThread for each command it receives, except a MenuCommand whose type is 4,
 * which it ignores. The target, entry Vector, silent flag and action are fixed at construction and
 * are read through static accessors that take the dispatcher as their argument.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandDispatcher implements CommandListener {
    private final Object target;
    private final Vector entries;
    private final boolean silent;
    private final Runnable action;

    public CommandDispatcher(final Object target, final Vector entries, final boolean silent, final Runnable action) {
        this.target = target;
        this.entries = entries;
        this.silent = silent;
        this.action = action;
    }

    /**
     * A command that is not a MenuCommand always starts a thread, and commandAction returns
     * without waiting for that thread.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (!(command instanceof MenuCommand) || ((MenuCommand)command).type != 4) {
            new CommandThread(this, command).start();
        }
    }

    public static Object getTarget(final CommandDispatcher dispatcher) {
        return dispatcher.target;
    }

    public static Vector getEntries(final CommandDispatcher dispatcher) {
        return dispatcher.entries;
    }

    public static boolean isSilent(final CommandDispatcher dispatcher) {
        return dispatcher.silent;
    }

    public static Runnable getAction(final CommandDispatcher dispatcher) {
        return dispatcher.action;
    }
}
