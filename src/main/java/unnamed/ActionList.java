package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A button. From a page (type 8, fields 1 label, 2 menu priority) it is a menu entry that the
 * script can add to the menu; built in code it fires its Command.
 */
public final class ActionList extends Widget implements PacketListener {
    public String label;
    public Command command;
    public int priority;
    private boolean active = true;

    public ActionList(BaseScreen screen, String label) {
        super(screen, 4);
        this.label = label;
    }

    public ActionList(BaseScreen screen, Command command, int priority) {
        this(screen, command.getLabel());
        this.command = command;
        this.priority = priority;
    }

    public ActionList(BaseScreen screen, InputStream in) {
        this(screen, (String) null);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readInto(in, this);
    }

    public final void applyField(byte field, byte[] data) {
        switch (field) {
            case 1:
                label = StringUtil.fromBytes(data);
                break;
            case 2:
                priority = IoUtil.toInt(data);
                break;
            default:
                super.applyField(field, data);
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
        BaseScreen.requestRepaint();
    }

    public final boolean hasUrl() {
        return active && (command != null || parent != null && parent.owner != null || super.hasUrl());
    }

    public final void notifyChanged() {
        if (!active) {
            return;
        }
        if (command != null && container != null) {
            container.dispatchCommand(command);
        } else if (parent != null && parent.owner instanceof FileSender) {
            // a transfer's "Actions" button opens its menu
            ((FileSender) parent.owner).showMenu();
        } else if (parent != null && parent.owner instanceof IncomingFileTransfer) {
            ((IncomingFileTransfer) parent.owner).show();
        } else {
            super.notifyChanged();
        }
    }

    private int buttonHeight() {
        return Theme.buttonFont.getHeight() + 6;
    }

    public final void placeContent(Font font, short x, int y, short left, int bottom, short width, int[] out) {
        this.startX = x;
        this.startY = y;
        out[0] = x;
        out[1] = out[2] = y + buttonHeight() + 2;
    }

    public final int getContentWidth() {
        return buttonHeight() + 2;
    }

    public final int getContentHeight() {
        return width > 0 ? width : BaseScreen.screenWidth;
    }

    public final void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        String text = StringUtil.nonNull(label);
        int w = Theme.buttonFont.stringWidth(text) + 16;
        int left = x + startX + (getContentHeight() - startX - w) / 2;
        int top = y + startY + 1;
        g.setColor(focused ? Colors.buttonFocus : Colors.menuBackground);
        g.fillRoundRect(left, top, w, buttonHeight(), 6, 6);
        g.setColor(Colors.borderColor);
        g.drawRoundRect(left, top, w, buttonHeight(), 6, 6);
        g.setFont(Theme.buttonFont);
        g.setColor(active ? Colors.menuText : Colors.borderColor);
        g.drawString(text, left + 8, top + 3, 0);
    }

    public final Widget createInstance(String newName) {
        ActionList copy = new ActionList(container, label);
        copy.command = command;
        copy.priority = priority;
        return copy;
    }
}
