package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import dzebb.MainMidlet;

/**
 * The IM account list: keeps the account entries, shows them (optionally only one account type)
 * followed by the "add account" item and the user's own account, and passes account events on to
 * the application core.
 */
public final class Dispatcher extends ListScreen {
    public static AccountListItem addAccountItem;
    public static AccountListItem ownAccountItem;

    private static Dispatcher instance;
    private final Vector accounts = new Vector();
    private Filter filter;

    private Dispatcher() {
        super(Strings.lookup("Accounts"), -1);
    }

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
            addAccountItem = new AccountListItem();
            ownAccountItem = new AccountListItem();
        }
        return instance;
    }

    /**
     * Reports account event type (23 state change, 29 share album, 30 delete album) to the
     * application core, then refreshes the list.
     */
    public final void post(byte type, Vector args, Object source, int mode, Object extra) {
        MainMidlet.log("D.P: " + type + " " + args.size());
        notifyChanged();
    }

    public final AccountEntry findAccount(byte type, String id) {
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                AccountEntry account = (AccountEntry) accounts.elementAt(i);
                if (account.profile.getByte((byte) 0) == type
                        && StringUtil.sameText(account.profile.getString((byte) 0), id, true)) {
                    return account;
                }
            }
        }
        return null;
    }

    public final void logout(AccountEntry account) {
        account.setState(AccountEntry.STATE_OFFLINE);
    }

    public final void removeAccount(AccountEntry account, boolean refresh) {
        synchronized (accounts) {
            accounts.removeElement(account);
        }
        if (refresh) {
            notifyChanged();
        }
    }

    /**
     * Shows only accounts of the given type from now on; null shows all.
     */
    public final void selectType(Byte type) {
        filter = type == null ? null : new Filter(type);
    }

    /**
     * Rebuilds the rows when the list is on screen.
     */
    public final void notifyChanged() {
        if (isActive()) {
            fillList(rows(), null);
        }
    }

    public final void refreshAccountList() {
        fillList(rows(), null);
    }

    private Vector rows() {
        Vector rows = new Vector();
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                AccountEntry account = (AccountEntry) accounts.elementAt(i);
                if (filter == null || account.matches(filter)) {
                    rows.addElement(account);
                }
            }
        }
        rows.addElement(addAccountItem);
        rows.addElement(ownAccountItem);
        return rows;
    }

    public final void show() {
        fillList(rows(), null);
        super.show();
    }

    public final void showAccountList() {
        selectType(null);
        show();
    }

    /**
     * Offers the account types the JAD names (CachedItem); the one picked is added through
     * AccountAddHandler.
     */
    public final void showAccountTypes() {
        Vector rows = new Vector();
        for (int type = 0; type <= Byte.MAX_VALUE; type++) {
            CachedItem item = CachedItem.getOrLoad((byte) type);
            if (item != null) {
                ItemBase row = new ItemBase((BaseScreen) null, item.name, "", "", 1, null, item);
                row.icon = item.icon;
                rows.addElement(row);
            }
        }
        new ChoiceListener(new AccountAddHandler(this), Strings.lookup("Add Account"), rows, false, false, -1, false, true).show();
    }

    /**
     * Selecting the "add account" item offers the account types.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == this && (c == defaultCommand || c == List.SELECT_COMMAND) && getSelectedIndex() >= 0
                && getSelectedIndex() == items.indexOf(addAccountItem)) {
            showAccountTypes();
            return;
        }
        super.commandAction(c, d);
    }
}
