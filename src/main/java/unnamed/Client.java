package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The contact list screen. Its items are AccountInfo rows (friends, rooms, albums), painted one
 * per line with their status; it also keeps the open chats (Cells) and the friend-request badge.
 */
public final class Client extends BaseScreen {
    /** Shows a screen through the navigator. */
    public final class Screens {
        public final void show(BaseScreen screen) {
            BaseScreen.navigator.show(screen, 0);
        }
    }

    /** The pending friend-request count shown in the title. */
    public final class Badge {
        public int count;

        /**
         * Returns true when the count grew, so the caller can alert.
         */
        public final boolean updateBadge(int count) {
            boolean grew = count > this.count;
            this.count = count;
            updateTitle();
            return grew;
        }
    }

    public final Screens screenManager = new Screens();
    public final Badge requestBadge = new Badge();

    private static Client instance;
    private final Vector cells = new Vector();
    private int friendCount;
    private boolean refreshEnabled = true;

    private final Command refreshCommand = new MenuCommand(Strings.lookup("Refresh"), Command.SCREEN, 1);
    private final Command groupCommand = new MenuCommand(Strings.lookup("New group chat"), Command.SCREEN, 2);
    private final Command addFriendCommand = new MenuCommand(Strings.lookup("Add friend"), Command.SCREEN, 3);
    private final Command requestsCommand = new MenuCommand(Strings.lookup("Friend requests"), Command.SCREEN, 4);
    private final Command broadcastCommand = new MenuCommand(Strings.lookup("Broadcast"), Command.SCREEN, 5);
    private final Command acceptCommand = new MenuCommand(Strings.lookup("Accept"), Command.SCREEN, 1);
    private final Command refuseCommand = new MenuCommand(Strings.lookup("Refuse"), Command.SCREEN, 2);
    /** The user whose friend request is being answered. */
    private String asker;

    private Client() {
        super(Strings.lookup("Contacts"), null, false);
        commands.addElement(refreshCommand);
        commands.addElement(groupCommand);
        commands.addElement(addFriendCommand);
        commands.addElement(requestsCommand);
        commands.addElement(broadcastCommand);
    }

    /**
     * Refresh asks for the friends and requests again; the others open the group-chat friend
     * picker, the add-friend box, the first pending friend request (Accept / Refuse, answered as
     * a req:answer request) and the broadcast form.
     */
    public final boolean commandAction(Command c, Displayable d) {
        if (c == refreshCommand) {
            FriendList.getInstance().refresh();
        } else if (c == groupCommand) {
            MessageSyncManager.getInstance().pickNewGroupMembers();
        } else if (c == addFriendCommand) {
            BaseScreen.openUrl("mochat:ShowAddFriend");
        } else if (c == broadcastCommand) {
            BroadcastForm.getInstance().showWithMessage("");
        } else if (c == requestsCommand) {
            JsonObject json = new JsonObject(StringUtil.nonNull(ConfigStore.getValue("friendreqs")));
            JsonObject list = json.hasKey("requests") ? JsonObject.objectValue(json.getEntryByKey("requests")) : null;
            if (list == null || list.size() == 0) {
                showMessage(Strings.lookup("No friend requests."), 0);
                return true;
            }
            JsonObject first = JsonObject.objectValue(list.getEntry(0));
            asker = JsonObject.stringValue(first.getEntryByKey("user"));
            Vector choices = new Vector();
            choices.addElement(acceptCommand);
            choices.addElement(refuseCommand);
            showMenu(JsonObject.stringValue(first.getEntryByKey("name")) + " " + Strings.lookup("wants to be your friend."), this, choices, 0);
        } else if (c == acceptCommand || c == refuseCommand) {
            answerRequest(asker, c == acceptCommand);
        } else {
            return false;
        }
        return true;
    }

    /** Accepts or refuses the friend request of user, then fetches the requests again. */
    public final void answerRequest(String user, boolean accept) {
        HttpRequest req = new HttpRequest();
        ResponseHandler2 handler = new ResponseHandler2() {
            public void onResponse(String content) {
                FriendList.getInstance().fetchRequests();
            }

            public void setMessage(String message) {
            }
        };
        req.enqueue(new Reply("", "req:answer?from=" + StringUtil.urlEncode(user) + "&accept=" + (accept ? "1" : "0"), null, handler));
    }

    public static synchronized Client getInstance() {
        if (instance == null) {
            instance = new Client();
        }
        return instance;
    }

    public static Client current() {
        return getInstance();
    }

    public static Client currentScreen() {
        return getInstance();
    }

    /** The open chats. */
    public static Vector getTimers(Client client) {
        return client.cells;
    }

    private void updateTitle() {
        StringBuffer title = new StringBuffer(Strings.lookup("Contacts"));
        title.append(" (").append(friendCount).append(")");
        if (requestBadge.count > 0) {
            title.append(" +").append(requestBadge.count);
        }
        setTitle(title.toString());
        refreshContent();
    }

    public final AccountInfo find(ChatSession session) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                AccountInfo row = (AccountInfo) items.elementAt(i);
                if (row.getSession() == session) {
                    return row;
                }
            }
        }
        return null;
    }

    public final AccountInfo findAccount(ChatSession session) {
        return find(session);
    }

    public final AccountInfo createEntry(ChatSession session) {
        AccountInfo row = new AccountInfo();
        row.session = session;
        addAccount(row);
        return row;
    }

    public final void addAccount(AccountInfo row) {
        synchronized (items) {
            if (!items.contains(row)) {
                items.addElement(row);
            }
        }
        refreshContent();
    }

    public final void onSessionAdded(ChatSession session) {
        if (find(session) == null) {
            createEntry(session);
        }
    }

    public final void onSessionRemoved(ChatSession session) {
        AccountInfo row = find(session);
        if (row != null) {
            synchronized (items) {
                items.removeElement(row);
            }
            refreshContent();
        }
    }

    public final void setFriendCount(int count) {
        friendCount = count;
        updateTitle();
    }

    public final void refresh() {
        refreshContent();
    }

    /**
     * Adds the row when it is not listed yet, then repaints.
     */
    public final void refresh(AccountInfo row) {
        if (row != null && !items.contains(row)) {
            addAccount(row);
            return;
        }
        refreshContent();
    }

    public final void refreshContent() {
        if (refreshEnabled) {
            redraw();
        }
    }

    /**
     * While disabled the list is not repainted; enabling repaints it once.
     */
    public final void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        if (enabled) {
            refreshContent();
        }
    }

    public final void showAllContacts() {
        screenManager.show(this);
    }

    public final void selectAlbum(AccountInfo album, boolean selected) {
        album.setSelected((byte) 0, selected);
        refreshContent();
    }

    /** The rows are not widgets, so there is nothing to lay out. */
    public final void layout() {
    }

    /**
     * One line per row: the name, then the chat marker and the status.
     */
    public final void paintContent(Graphics g) {
        int lh = Theme.lineHeight;
        g.setFont(Theme.font);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                AccountInfo row = (AccountInfo) items.elementAt(i);
                int y = i * lh - scrollY;
                if (y + lh < 0 || y >= screenHeight) {
                    continue;
                }
                if (i == focusIndex) {
                    g.setColor(Colors.HIGHLIGHT_BG);
                    g.fillRect(0, y, screenWidth, lh);
                    g.setColor(Colors.HIGHLIGHT_TEXT);
                } else {
                    g.setColor(Colors.foreground);
                }
                Cell cell = row.getCell();
                String label = cell != null ? cell.content.getLabel() : row.getDisplayName();
                g.drawString(label, 2, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(row.isOnline() ? Strings.lookup("Online") : "", screenWidth - 2, y,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /** Up and down move the focus over the rows (they are not widgets); fire opens its chat. */
    public final boolean onKey(int keyCode) {
        int action = toGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            int i = focusIndex + (action == Canvas.UP ? -1 : 1);
            if (i >= 0 && i < items.size()) {
                focusIndex = i;
                refreshContent();
            }
            return true;
        }
        return action == Canvas.FIRE && openChat();
    }

    /** A tap (type 3) on a row opens its chat; a long press (type 1) shows the menu. */
    public final void handlePointer(int x, int y, int type) {
        int i = (y - topHeight + scrollY) / Theme.lineHeight;
        if (i >= 0 && i < items.size()) {
            focusIndex = i;
            refreshContent();
            if (type == 3) {
                openChat();
            } else if (type == 1) {
                showMainMenu();
            }
        }
    }

    /**
     * Opens the chat of the focused row (the left soft key keeps the menu).
     */
    private boolean openChat() {
        if (focusIndex < 0 || focusIndex >= items.size()) {
            return false;
        }
        AccountInfo row = (AccountInfo) items.elementAt(focusIndex);
        if (row.getCell() == null) {
            new Cell(row);
        }
        row.getCell().release();
        return true;
    }
}
