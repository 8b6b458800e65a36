package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import dzebb.MainMidlet;

/**
 * The IM account list: keeps the account entries, shows them (optionally only one account type)
 * followed by the "add account" item and the user's own account, and passes account events on to
 * the application core. The accounts are kept in RMS (STORE) with AccountEntry.save.
 */
public final class Dispatcher extends ListScreen implements MessageDecoder {
    /** The record store of the account list: the count, then each AccountEntry.save as a block. */
    private static final String STORE = "IMA_";
    public static AccountListItem addAccountItem;
    public static AccountListItem ownAccountItem;

    private static Dispatcher instance;
    private final Vector accounts = new Vector();
    private Filter filter;
    private int lastKey;

    private Dispatcher() {
        super(Strings.lookup("Accounts"), -1);
        // the answers to event 23 and the accounts the server adds come on the status service
        PacketReader.register(18, this);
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
        if (type == 23 && MainMidlet.session != null) {
            // the account (its type and id) and the state asked go to the server as a status
            // message; the answer (handle) carries the state the account is in
            AccountEntry account = (AccountEntry) args.elementAt(0);
            Vector values = new Vector();
            values.addElement(new Byte(account.profile.getByte((byte) 0)));
            values.addElement(account.profile.getString((byte) 0));
            values.addElement(args.elementAt(1));
            MainMidlet.session.sendRequest("im" + (++lastKey), 18, mode, new MessageBuilder().build(type, values), account);
        }
        notifyChanged();
    }

    public final Packet decode(int channel, InputStream stream) throws IOException {
        return new MessageBuilder().decode(stream);
    }

    /**
     * Message 23: account type, id, status and failure code. An answer to post belongs to the
     * account it was sent for; without one, the account is looked up by type and id, and an
     * unknown one (just added through the server's account form) is added to the list.
     */
    public final void handle(String key, Packet packet, int target) {
        if (packet.type != 23) {
            return;
        }
        Vector v = packet.values;
        byte type = ((Byte) v.elementAt(0)).byteValue();
        String id = (String) v.elementAt(1);
        Object pending = MainMidlet.session == null ? null : MainMidlet.session.takePendingObject(key);
        AccountEntry account = pending instanceof AccountEntry ? (AccountEntry) pending : findAccount(type, id);
        if (account == null) {
            AccountInfo info = new AccountInfo();
            info.setByte((byte) 0, type);
            info.setField((byte) 0, id);
            account = new AccountEntry(info);
            synchronized (accounts) {
                accounts.addElement(account);
            }
            save();
        }
        account.status = ((Byte) v.elementAt(2)).byteValue();
        account.failureCode = ((Byte) v.elementAt(3)).byteValue();
        account.invalidateLayout();
        notifyChanged();
    }

    /**
     * Reads the kept accounts; an account already listed is not added again. No session runs
     * after a restart, so a kept account starts offline and its menu can log it in again.
     */
    public final void load() {
        try {
            byte[] data = PersistentStore.readStore(STORE + MainMidlet.instance.accountKey);
            // no store yet reads as a count of 0
            ByteArrayInputStream stream = new ByteArrayInputStream(data == null ? new byte[4] : data);
            for (int n = IoUtil.readInt(stream); n > 0; n--) {
                AccountEntry account = new AccountEntry(new ByteArrayInputStream(IoUtil.readBlock(stream)));
                account.profile.setByte((byte) 1, AccountEntry.STATE_OFFLINE.byteValue());
                synchronized (accounts) {
                    if (findAccount(account.profile.getByte((byte) 0), account.profile.getString((byte) 0)) == null) {
                        accounts.addElement(account);
                    }
                }
            }
        } catch (Exception e) {
            MainMidlet.log("D.L: " + e);
        }
        notifyChanged();
    }

    public final void save() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            synchronized (accounts) {
                IoUtil.writeInt(stream, accounts.size());
                for (int i = 0; i < accounts.size(); i++) {
                    ByteArrayOutputStream one = new ByteArrayOutputStream();
                    ((AccountEntry) accounts.elementAt(i)).save(one);
                    IoUtil.writeBlock(stream, one.toByteArray());
                }
            }
            PersistentStore.writeStore(STORE + MainMidlet.instance.accountKey, stream.toByteArray());
        } catch (Exception e) {
            MainMidlet.log("D.S: " + e);
        }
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
        save();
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
     * Selecting the "add account" item offers the account types; selecting an account shows its
     * menu (AccountCommands), whose choice goes to the account (handleCommand).
     */
    public void commandAction(Command c, Displayable d) {
        if (d == this && (c == defaultCommand || c == List.SELECT_COMMAND) && getSelectedIndex() >= 0
                && getSelectedIndex() == items.indexOf(addAccountItem)) {
            showAccountTypes();
            return;
        }
        if (d == this && (c == defaultCommand || c == List.SELECT_COMMAND) && getSelectedIndex() >= 0
                && getSelectedIndex() < items.size() && !(items.elementAt(getSelectedIndex()) instanceof AccountListItem)) {
            pendingItem = items.elementAt(getSelectedIndex());
            showMenu(((AccountEntry) pendingItem).profile.getDisplayName(), this, ((AccountEntry) pendingItem).commandHandler.commands, 0);
            return;
        }
        super.commandAction(c, d);
    }

    public boolean handleCommand(Command c, Displayable d) {
        if (pendingItem instanceof AccountEntry) {
            ((AccountEntry) pendingItem).commandAction(c, d);
            return true;
        }
        return false;
    }
}
