package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

public final class BroadcastForm extends BaseScreen {
    private static BroadcastForm instance;
    private FriendItem toggleAll;
    private EditField messageField;
    private ActionItem sendCommand;

    private BroadcastForm() {
        super(LocalizedText.get("Broadcast"), null, false);
        instance = this;
        sendCommand = new ActionItem(this);
        sendCommand.setLabel(LocalizedText.get("Send"));
        sendCommand.setFlags(2);
        sendCommand.setUrl("url");
        toggleAll = new FriendItem(this, null);
    }

    public static synchronized BroadcastForm getInstance() {
        if (instance == null) {
            new BroadcastForm();
        }
        return instance;
    }

    public void showWithMessage(String message) {
        // build the recipient list from the current screen's accounts
        setVisible(false);
        clearItems();

        toggleAll.setChecked(false);
        addItem(new InputWidget(this, "", -1, true, (byte) 1).setEnabled(true));

        messageField = new EditField(this, LocalizedText.get("Message"), null, message, 4, 20000, TextField.ANY, false, -1);
        addItem(messageField);

        addItem(new InputWidget(this, "", -1, true, (byte) 2).setEnabled(true));
        addItem(toggleAll);
        Vector items = Client.currentScreen().items;
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                AccountInfo account = (AccountInfo) items.elementAt(i);
                Object session = account.getSession();
                if (session == null || ((session instanceof ChatSession)
                        && ((ChatSession) session).getId() > 0
                        && !((ChatSession) session).isClosed())) {
                    if (!account.isSystem()) {
                        if (account.isOnline()) {
                            addItem(new FriendItem(this, account));
                        }
                    }
                }
            }
        }
        addItem(sendCommand);
        setVisible(true);
        super.relayout();
    }

    public void onItemChanged(Widget item) {
        if (item == toggleAll) {
            synchronized (items) {
                boolean checked = toggleAll.isChecked();
                for (int i = 0; i < items.size(); ++i) {
                    Widget inner = (Widget) items.elementAt(i);
                    if (inner instanceof FriendItem) {
                        ((FriendItem) inner).setChecked(checked);
                    }
                }
            }
        }
    }

    public boolean onCommand(Widget sender) {
        if (sender == sendCommand) {
            String message = messageField.getValue();
            if (!StringUtil.isEmpty(message)) {
                String normalized = message + "\u0000";
                boolean changed = false;
                synchronized (items) {
                    IoUtil.clear();
                    for (int i = 0; i < items.size(); ++i) {
                        Widget widget = (Widget) items.elementAt(i);
                        if ((widget instanceof FriendItem) && widget != toggleAll && ((FriendItem) widget).isChecked()) {
                            AccountInfo account = ((FriendItem) widget).account;
                            Cell cell = account.getCell();
                            Object session = account.getSession();
                            if (session instanceof ChatSession) {
                                // write to cell
                                if (cell == null) {
                                    // open the chat so that its cell exists
                                    FriendList.getInstance().openChat(((ChatSession) session).getId(), false, false);
                                    cell = account.getCell();
                                }
                                cell.appendText(normalized);
                            } else if (session == null) {
                                // create cell
                                if (cell == null) {
                                    cell = new Cell(account);
                                    cell.setOnline(account.isOnline());
                                    Client.currentScreen().addAccount(account);
                                }
                                cell.appendText(normalized);
                            }
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    refreshView();
                }
            }
            return true;
        }
        return super.onCommand(sender);
    }

    public String getActionLabel() {
        return LocalizedText.get("Send");
    }

    public boolean invokeSend() {
        onCommand(sendCommand);
        return true;
    }
}
