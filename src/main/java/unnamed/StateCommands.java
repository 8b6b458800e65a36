package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The four account state commands; AccountEntry.commandAction matches them by identity.
 */
public final class StateCommands {
    public static final Command offline = new MenuCommand(Strings.lookup("Offline"), Command.SCREEN, 1);
    public static final Command loggingIn = new MenuCommand(Strings.lookup("Login in progress"), Command.SCREEN, 2);
    public static final Command online = new MenuCommand(Strings.lookup("Online"), Command.SCREEN, 3);
    public static final Command failed = new MenuCommand(Strings.lookup("Login failed"), Command.SCREEN, 4);
}
