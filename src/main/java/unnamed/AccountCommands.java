package unnamed;

import java.util.Vector;

/**
 * The menu of one account entry: the state commands, answered by the entry itself.
 */
public final class AccountCommands {
    public AccountEntry entry;
    public Vector commands = new Vector();

    public AccountCommands(AccountEntry entry) {
        this.entry = entry;
        this.commands.addElement(StateCommands.online);
        this.commands.addElement(StateCommands.offline);
    }
}
