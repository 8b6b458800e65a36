package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import dzebb.MainMidlet;

/**
 * Two kinds of choice. With a FriendRequest it answers the "Invite by SMS?" question: the Yes
 * command sends the invitation. Otherwise it is a list of ItemBase rows to pick from; OK hands
 * the picked rows to the callback (Cancel hands an empty Vector) and returns to the screen shown
 * before. A selection limit of -1 means no limit.
 */
public final class ChoiceListener implements CommandListener {
    private FriendRequest request;
    private MenuCommand yesCommand;
    private ResultCallback callback;
    private Vector rows;
    private boolean multiple;
    private int selectionLimit = -1;
    private List list;
    private Displayable previous;
    private Command okCommand;
    private Command cancelCommand;

    public ChoiceListener(FriendRequest request, MenuCommand yesCommand) {
        this.request = request;
        this.yesCommand = yesCommand;
    }

    /**
     * editable, keepOpen and showIcons are not used by this list; selected is the row that has the
     * focus first (-1: the first).
     */
    public ChoiceListener(ResultCallback callback, String title, Vector rows, boolean editable, boolean multiple, int selected, boolean keepOpen, boolean showIcons) {
        this(callback, title, rows, editable, multiple, selected, keepOpen, showIcons, -1);
    }

    public ChoiceListener(ResultCallback callback, String title, Vector rows, boolean editable, boolean multiple, int selected, boolean keepOpen, boolean showIcons, int selectionLimit) {
        this.callback = callback;
        this.rows = rows;
        this.multiple = multiple;
        this.selectionLimit = selectionLimit;
        this.list = new List(title, multiple ? List.MULTIPLE : List.IMPLICIT);
        for (int i = 0; i < rows.size(); ++i) {
            ItemBase row = (ItemBase) rows.elementAt(i);
            this.list.append(StringUtil.nonNull(row.getLabel(0)), row.icon);
            if (multiple && row.isChecked()) {
                this.list.setSelectedIndex(i, true);
            }
        }
        if (!multiple && selected >= 0 && selected < rows.size()) {
            this.list.setSelectedIndex(selected, true);
        }
        this.okCommand = new MenuCommand(Strings.lookup("OK"), Command.OK, 1);
        this.cancelCommand = new MenuCommand(Strings.lookup("Cancel"), Command.CANCEL, 2);
        if (multiple) {
            this.list.addCommand(this.okCommand);
        } else {
            this.list.setSelectCommand(this.okCommand);
        }
        this.list.addCommand(this.cancelCommand);
        this.list.setCommandListener(this);
    }

    private static Display display() {
        return Display.getDisplay(MainMidlet.instance);
    }

    public void show() {
        this.previous = display().getCurrent();
        display().setCurrent(this.list);
    }

    private void close() {
        if (this.previous != null) {
            display().setCurrent(this.previous);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (this.request != null) {
            if (c == this.yesCommand) {
                this.sendInvite();
            }
            return;
        }
        Vector picked = new Vector();
        if (c == this.okCommand || c == List.SELECT_COMMAND) {
            for (int i = 0; i < this.rows.size(); ++i) {
                if (this.list.isSelected(i)) {
                    picked.addElement(this.rows.elementAt(i));
                }
            }
            if (this.selectionLimit >= 0 && picked.size() > this.selectionLimit) {
                Alert alert = new Alert(null, Strings.lookup("Too many selected. The limit is") + " " + this.selectionLimit, null, AlertType.WARNING);
                display().setCurrent(alert, this.list);
                return;
            }
        } else if (c != this.cancelCommand) {
            return;
        }
        this.close();
        this.callback.onResult(picked);
    }

    /**
     * The number asked for is the invitee; the name given with it, if any, goes into the text.
     */
    private void sendInvite() {
        String phone = FriendRequest.getPhone(this.request);
        String name = FriendRequest.getName(this.request);
        JsonObject contact = new JsonObject();
        contact.put("mobile", phone);
        contact.put("name", StringUtil.isEmpty(name) ? phone : name);
        new ContactInfo(contact).sendInvite();
    }
}
