package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * One open chat: the conversation screen of an account row, its messages and its state. content
 * carries the label shown for the chat in the contact list (a leading "*" while unread). A message
 * arriving while the chat is not in front is previewed (PreviewBar); selecting the preview opens it.
 */
public final class Cell implements PreviewOwner {
    /** Called when one of the chat's entries changes. */
    public final class Listener {
        public final void notifyChanged(ProfileEntry entry) {
            TextItem2 line = (TextItem2) sentLines.get(entry);
            if (line != null) {
                line.setText(entry.displayName + ": " + entry.statusText + " (" + describe(entry.status) + ")");
                screen.invalidateLayout();
            }
            screen.redraw();
        }
    }

    /** The chat's input state: whether sending is enabled, and the menu items offered. */
    public final class Model {
        public boolean enabled = true;
        public Vector items = new Vector();

        public final void setItems(Vector items) {
            this.items = items;
            screen.commands = items;
        }
    }

    public BaseScreen screen;
    public Controller content = new Controller();
    public Listener listener = new Listener();
    public Model model = new Model();

    private final AccountInfo account;
    private final Vector entries = new Vector();
    /** Keys (text + token) of the messages shown, so a message arriving twice is shown once. */
    private final Vector messageKeys = new Vector();
    private boolean unread;
    private boolean online;
    private boolean modified;
    private byte mode;
    private byte status;
    /** The line shown for each message the user sent, by its entry. */
    private final Hashtable sentLines = new Hashtable();
    private final EditField input;
    private final Command sendCommand = new MenuCommand(Strings.lookup("Send"), Command.SCREEN, 1);
    /** Offers the friend a file (FriendList.startTransfer: the file picker, then the offer). */
    private final Command sendFileCommand = new MenuCommand(Strings.lookup("Send File"), Command.SCREEN, 2);
    /** The friend's homepage, or a group's members (FriendList.openProfile). */
    private final Command profileCommand = new MenuCommand(Strings.lookup("View Profile"), Command.SCREEN, 3);
    /** Sends the friend or group an alert (FriendList.sendAlert), shown with its delivery state. */
    private final Command alertCommand = new MenuCommand(Strings.lookup("Send Alert"), Command.SCREEN, 4);
    private static int sent;

    /**
     * Builds the chat for the row, becomes the row's view and joins the client's open chats.
     */
    public Cell(AccountInfo account) {
        this.account = account;
        account.view = this;
        screen = new BaseScreen(account.getDisplayName(), null, false);
        input = new EditField(screen, null, null, "", 500, 0, false, 0);
        input.smileys = true;
        screen.addItem(input);
        screen.commands.addElement(sendCommand);
        screen.commands.addElement(sendFileCommand);
        screen.commands.addElement(profileCommand);
        screen.commands.addElement(alertCommand);
        screen.setMenuHost(new MenuHost() {
            public boolean commandAction(Command c, Displayable d) {
                if (c == sendFileCommand) {
                    FriendList.startTransfer(Cell.this.account.getSession());
                    return true;
                }
                if (c == profileCommand) {
                    FriendList.openProfile(Cell.this.account.getSession());
                    return true;
                }
                if (c == alertCommand) {
                    sendAlert();
                    return true;
                }
                if (c != sendCommand) {
                    return false;
                }
                String text = input.getValue();
                if (!StringUtil.isEmpty(text)) {
                    input.setValue("");
                    appendText(text + "\0");
                }
                return true;
            }
        });
        if (account.getSession() instanceof ChatSession) {
            // the session's view slot, where the message handlers look for the open chat
            ((ChatSession) account.getSession()).vars.setObject((byte) 1, this);
        }
        updateLabel();
        Vector cells = Client.getTimers(Client.getInstance());
        synchronized (cells) {
            cells.addElement(this);
        }
    }

    private void updateLabel() {
        content.label = (unread ? "*" : "") + account.getDisplayName();
    }

    private static String key(String text, String token) {
        return StringUtil.nonNull(text) + "\u0000" + StringUtil.nonNull(token);
    }

    public final AccountInfo getAccount() {
        return account;
    }

    public final AccountInfo getOwner() {
        return account;
    }

    public final AccountInfo getLocalUser() {
        return AppState.getInstance().account;
    }

    public final void addEntry(ProfileEntry entry) {
        entry.owner = this;
        synchronized (entries) {
            entries.addElement(entry);
        }
    }

    public final boolean hasMessage(String text, String token) {
        synchronized (messageKeys) {
            return messageKeys.contains(key(text, token));
        }
    }

    private void addLine(String key, String line) {
        synchronized (messageKeys) {
            messageKeys.addElement(key);
        }
        screen.addLabel(line);
        setUnread(!screen.isRunning());
        screen.redraw();
    }

    /**
     * A received text message: shown as "[HH:MM] sender: text", and previewed as "sender: text"
     * while the chat is not in front.
     */
    public final void addMessage(int userId, String token, Object sender, AccountInfo from, long time, String text,
                                 byte flag, int index, byte kind) {
        addLine(key(text, token), "[" + TimeUtil.formatTime(time) + "] " + StringUtil.nonNull(sender) + ": " + token);
        if (!screen.isRunning()) {
            PreviewBar.showFor(StringUtil.nonNull(sender) + ": " + token, null, this);
        }
    }

    /** The preview of a message was selected: the chat is shown. */
    public final void onPreviewSelected() {
        PreviewBar.hideFor(this);
        release();
    }

    public final void addImage(Image image, byte[] data, String text, int userId, byte kind, AccountInfo from,
                               byte flag) {
        String name = from == null ? "" : from.getDisplayName() + ": ";
        addLine(key(text, null), name + "[" + Strings.lookup("Image") + "] " + StringUtil.nonNull(text));
    }

    /**
     * A received alert (text is its message key): shown as "sender: Alert!".
     */
    public final void addNotice(String text, int userId, AccountInfo from, byte kind) {
        String name = from == null ? "" : from.getDisplayName() + ": ";
        addLine(key(text, null), name + Strings.lookup("Alert!"));
    }

    /**
     * Text written into the chat by the user, ending with a NUL: sent to the chat's friend, group
     * or room, and shown as the user's own message with its delivery state (ProfileEntry status:
     * 0/5 sending, 3 delivered, 4 failed), which the ack waiter changes.
     */
    public final void appendText(String text) {
        int end = text.indexOf('\u0000');
        String line = end >= 0 ? text.substring(0, end) : text;
        String ackKey = getLocalUser().getDisplayName() + "-" + System.currentTimeMillis() + "-" + (++sent);
        synchronized (messageKeys) {
            messageKeys.addElement(key(ackKey, line));
        }
        FriendList.getInstance().sendText(account.getSession(), line, ackKey, addOwnLine(line), false);
    }

    /**
     * Sends the chat's friend or group an alert, shown as the user's own "Alert!" line with its
     * delivery state, as appendText does for a text.
     */
    private void sendAlert() {
        String ackKey = getLocalUser().getDisplayName() + "-" + System.currentTimeMillis() + "-" + (++sent);
        FriendList.getInstance().sendAlert(account.getSession(), ackKey, addOwnLine(Strings.lookup("Alert!")));
    }

    /**
     * Shows line as the user's own message; the entry returned carries its delivery state.
     */
    private ProfileEntry addOwnLine(String line) {
        ProfileEntry entry = new ProfileEntry(this, getLocalUser(), getLocalUser().getDisplayName(), line, (byte) 1, System.currentTimeMillis(), -1, null);
        addEntry(entry);
        TextItem2 item = new TextItem2(screen, "");
        sentLines.put(entry, item);
        screen.addItem(item);
        listener.notifyChanged(entry);
        return entry;
    }

    public static String describe(byte status) {
        switch (status) {
        case 3:
            return Strings.lookup("delivered");
        case 4:
            return Strings.lookup("failed");
        default:
            return Strings.lookup("sending");
        }
    }

    public final void clear() {
        synchronized (messageKeys) {
            messageKeys.removeAllElements();
        }
        synchronized (entries) {
            entries.removeAllElements();
        }
        screen.clearItems();
        screen.clearLines();
        screen.redraw();
    }

    /**
     * Closes the chat: leaves the client's open chats and stops being the row's view. With
     * clear, the messages are dropped too.
     */
    public final void finish(boolean clear) {
        if (clear) {
            clear();
        }
        Vector cells = Client.getTimers(Client.getInstance());
        synchronized (cells) {
            cells.removeElement(this);
        }
        if (account.view == this) {
            account.view = null;
        }
    }

    /**
     * Shows the chat screen; its messages count as read.
     */
    public final void release() {
        setUnread(false);
        BaseScreen.navigator.show(screen, 0);
    }

    public final void notifyItem(String contact, String id, boolean alert, boolean unread) {
        notifyMessage(contact, id, alert, unread);
    }

    /**
     * A new item arrived while the chat may be hidden: marked unread and announced in the status
     * line.
     */
    public final void notifyMessage(String title, String id, boolean alert, boolean unread) {
        if (unread && !screen.isRunning()) {
            setUnread(true);
        }
        if (alert) {
            StatusPanel.setStatus(StringUtil.nonNull(title));
        }
    }

    public final void setUnread(boolean unread) {
        this.unread = unread;
        updateLabel();
        Client.getInstance().refreshContent();
    }

    public final void setModified(boolean modified) {
        this.modified = modified;
    }

    public final void setOnline(boolean online) {
        this.online = online;
        model.enabled = online;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void setStatus(byte status) {
        this.status = status;
    }
}
