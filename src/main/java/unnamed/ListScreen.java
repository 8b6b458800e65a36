package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

import dzebb.MainMidlet;

/**
 * A full-screen list of ListElements, sorted with compareWith. show() puts it on the display and
 * Back returns to the screen shown before. Subclasses react through onEnter/onExit,
 * onItemSelected and handleCommand (for their own commands and for showMenu choices).
 */
public class ListScreen extends List implements CommandListener {
    public Command defaultCommand;
    public Command backCommand;
    public Vector items = new Vector();
    public Object pendingItem;
    private Command extraCommand;
    private boolean refreshEnabled = true;
    private Displayable previous;
    private List menuList;
    private Vector menuCommands;
    private ListScreen menuTarget;

    /**
     * style is the list's display style; the rows are always shown one per line.
     */
    public ListScreen(String title, int style) {
        super(title, List.IMPLICIT);
        this.defaultCommand = new MenuCommand(Strings.lookup("Select"), Command.ITEM, 10);
        this.backCommand = new MenuCommand(Strings.lookup("Back"), Command.BACK, 20);
        this.setSelectCommand(this.defaultCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    private static Display display() {
        return Display.getDisplay(MainMidlet.instance);
    }

    public void show() {
        Displayable current = display().getCurrent();
        if (current != this && current != this.menuList) {
            this.previous = current;
        }
        display().setCurrent(this);
        this.onEnter();
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public boolean handleCommand(Command cmd, Displayable screen) {
        return false;
    }

    public void onItemSelected(ListElement item) {
    }

    public final boolean isActive() {
        return this.isShown();
    }

    /**
     * Replaces the rows with elements, sorted, and adds extra (when not null) to the commands.
     */
    public final void fillList(Vector elements, Command extra) {
        synchronized (this.items) {
            this.items.removeAllElements();
            for (int i = 0; i < elements.size(); ++i) {
                ListElement element = (ListElement) elements.elementAt(i);
                int at = this.items.size();
                while (at > 0 && ((ListElement) this.items.elementAt(at - 1)).compareWith(element) > 0) {
                    --at;
                }
                this.items.insertElementAt(element, at);
            }
        }
        if (extra != null && extra != this.extraCommand) {
            if (this.extraCommand != null) {
                this.removeCommand(this.extraCommand);
            }
            this.extraCommand = extra;
            this.addCommand(extra);
        }
        this.rebuild();
    }

    public final void resetList() {
        synchronized (this.items) {
            this.items.removeAllElements();
        }
        this.pendingItem = null;
        this.rebuild();
    }

    public final void setHeader(String title, Image icon) {
        this.setTitle(title);
    }

    public final void setInfo(Object info) {
        this.setTicker(info == null ? null : new Ticker(info.toString()));
    }

    /**
     * While disabled the rows are not redrawn; enabling redraws them once.
     */
    public final void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
        if (enabled) {
            this.rebuild();
        }
    }

    public final void refreshElement(ListElement element) {
        int index = this.items.indexOf(element);
        if (this.refreshEnabled && index >= 0 && index < this.size()) {
            this.set(index, text(element), element.getIcon());
        }
    }

    /**
     * Label 0, and label 1 (an account's state) on a second line when there is one.
     */
    private static String text(ListElement element) {
        String second = element.getLabel(1);
        return StringUtil.nonNull(element.getLabel(0)) + (StringUtil.isEmpty(second) ? "" : "\n" + second);
    }

    private void rebuild() {
        if (!this.refreshEnabled) {
            return;
        }
        this.deleteAll();
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                ListElement element = (ListElement) this.items.elementAt(i);
                this.append(text(element), element.getIcon());
            }
        }
    }

    /**
     * Shows commands as a menu; the chosen one goes to target.handleCommand. Back or a command
     * the target does not handle returns to this list.
     */
    public void showMenu(String title, ListScreen target, Vector commands, int selected) {
        this.menuTarget = target;
        this.menuCommands = commands;
        this.menuList = new List(title, List.IMPLICIT);
        for (int i = 0; i < commands.size(); ++i) {
            this.menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
        }
        if (selected >= 0 && selected < commands.size()) {
            this.menuList.setSelectedIndex(selected, true);
        }
        this.menuList.addCommand(this.backCommand);
        this.menuList.setCommandListener(this);
        display().setCurrent(this.menuList);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == this.menuList) {
            List menu = this.menuList;
            this.menuList = null;
            display().setCurrent(this);
            int index = menu.getSelectedIndex();
            if (c != this.backCommand && index >= 0 && index < this.menuCommands.size()) {
                this.menuTarget.handleCommand((Command) this.menuCommands.elementAt(index), this);
            }
            return;
        }
        if (c == this.defaultCommand || c == List.SELECT_COMMAND) {
            int index = this.getSelectedIndex();
            if (index >= 0 && index < this.items.size()) {
                ((ListElement) this.items.elementAt(index)).onSelect(new SelectionContext(this, true));
            }
        } else if (c == this.backCommand) {
            this.onExit();
            if (this.previous != null) {
                display().setCurrent(this.previous);
            }
        } else {
            this.handleCommand(c, d);
        }
    }
}
