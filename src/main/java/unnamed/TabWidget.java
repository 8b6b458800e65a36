package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of tab labels with one selected; FIRE selects the next tab and tells the container. Its
 * value is the selected label. Page fields (type 104): 1 name, 2 labels (count, then strings),
 * 3 selected index.
 */
public final class TabWidget extends Widget implements PacketListener {
    private String[] labels = new String[0];
    private int selected;

    public TabWidget(BaseScreen screen, InputStream in) {
        this(screen);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readInto(in, this);
    }

    private TabWidget(BaseScreen screen) {
        super(screen, 2);
    }

    public final void applyField(byte field, byte[] data) {
        try {
            switch (field) {
                case 1:
                    setTitle(StringUtil.fromBytes(data));
                    break;
                case 2:
                    labels = IoUtil.readStrings(data);
                    break;
                case 3:
                    selected = IoUtil.toInt(data);
                    break;
                default:
                    super.applyField(field, data);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final String getValue() {
        return selected >= 0 && selected < labels.length ? labels[selected] : "";
    }

    public final boolean hasUrl() {
        return labels.length > 1;
    }

    public final void notifyChanged() {
        if (labels.length == 0) {
            return;
        }
        selected = (selected + 1) % labels.length;
        container.onItemChanged(this);
        BaseScreen.requestRepaint();
    }

    public final int getIntProperty(String key) {
        return StringUtil.textEquals("selectedIndex", key, true) ? selected : super.getIntProperty(key);
    }

    public final void setIntProperty(String key, int value) {
        if (StringUtil.textEquals("selectedIndex", key, true)) {
            selected = value;
            BaseScreen.requestRepaint();
        } else {
            super.setIntProperty(key, value);
        }
    }

    public final void placeContent(Font font, short x, int y, short left, int bottom, short width, int[] out) {
        this.startX = x;
        this.startY = y;
        out[0] = x;
        out[1] = out[2] = y + getContentWidth();
    }

    public final int getContentWidth() {
        return Theme.defaultFont.getHeight() + 6;
    }

    public final int getContentHeight() {
        return width > 0 ? width : BaseScreen.screenWidth;
    }

    public final void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        if (labels.length == 0) {
            return;
        }
        int left = x + startX;
        int top = y + startY;
        int cell = (getContentHeight() - startX) / labels.length;
        int h = getContentWidth();
        g.setFont(Theme.defaultFont);
        for (int i = 0; i < labels.length; i++) {
            int cx = left + i * cell;
            g.setColor(i == selected ? (focused ? Colors.focusFill : Colors.menuBackground) : 0xffffff);
            g.fillRect(cx, top, cell, h);
            g.setColor(Colors.borderColor);
            g.drawRect(cx, top, cell - 1, h - 1);
            g.setColor(i == selected ? Colors.SELECTED_TEXT : Colors.DEFAULT_TEXT);
            g.drawString(labels[i], cx + (cell - Theme.defaultFont.stringWidth(labels[i])) / 2, top + 3, 0);
        }
    }

    public final Widget createInstance(String newName) {
        TabWidget copy = new TabWidget(container);
        copy.labels = labels;
        copy.selected = selected;
        return copy;
    }
}
