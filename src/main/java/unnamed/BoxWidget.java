package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A choice box: a label and the selected entry between arrows. FIRE steps to the next entry and
 * tells the container. Page fields (type 107): 1 name, 2 label, 3 entries (count, then strings),
 * 4 selected index.
 */
public final class BoxWidget extends Widget implements PacketListener {
    public String[] items = new String[0];
    public int selectedIndex;
    private String label;

    public BoxWidget(BaseScreen screen, String label, Object icon, String[] items, Object data, int selectedIndex) {
        super(screen, 2);
        this.label = label;
        if (items != null) {
            this.items = items;
        }
        this.selectedIndex = selectedIndex;
        setData(data);
    }

    public BoxWidget(BaseScreen screen, InputStream in) {
        this(screen, null, null, null, null, 0);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readInto(in, this);
    }

    public final void applyField(byte field, byte[] data) {
        try {
            switch (field) {
                case 1:
                    setTitle(StringUtil.fromBytes(data));
                    break;
                case 2:
                    label = StringUtil.fromBytes(data);
                    break;
                case 3:
                    items = IoUtil.readStrings(data);
                    break;
                case 4:
                    selectedIndex = IoUtil.toInt(data);
                    break;
                default:
                    super.applyField(field, data);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final String getValue() {
        return selectedIndex >= 0 && selectedIndex < items.length ? items[selectedIndex] : "";
    }

    public final boolean hasUrl() {
        return items.length > 0;
    }

    public final void notifyChanged() {
        if (items.length == 0) {
            return;
        }
        selectedIndex = (selectedIndex + 1) % items.length;
        if (container != null) {
            container.onItemChanged(this);
        }
        BaseScreen.requestRepaint();
    }

    public final int getIntProperty(String key) {
        return StringUtil.textEquals("selectedIndex", key, true) ? selectedIndex : super.getIntProperty(key);
    }

    public final void setIntProperty(String key, int value) {
        if (StringUtil.textEquals("selectedIndex", key, true)) {
            selectedIndex = value;
            BaseScreen.requestRepaint();
        } else {
            super.setIntProperty(key, value);
        }
    }

    private int boxHeight() {
        return (StringUtil.isEmpty(label) ? 0 : Theme.smallFont.getHeight()) + Theme.defaultFont.getHeight() + 6;
    }

    public final void placeContent(Font font, short x, int y, short left, int bottom, short width, int[] out) {
        this.startX = x;
        this.startY = y;
        out[0] = x;
        out[1] = out[2] = y + boxHeight();
    }

    public final int getContentWidth() {
        return boxHeight();
    }

    public final int getContentHeight() {
        return width > 0 ? width : BaseScreen.screenWidth;
    }

    public final void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        int left = x + startX + 2;
        int top = y + startY;
        int w = getContentHeight() - startX - 4;
        if (!StringUtil.isEmpty(label)) {
            g.setFont(Theme.smallFont);
            g.setColor(Colors.defaultLabel);
            g.drawString(label, left, top, 0);
            top += Theme.smallFont.getHeight();
        }
        int h = Theme.defaultFont.getHeight() + 4;
        g.setColor(focused ? Colors.focusFill : 0xffffff);
        g.fillRect(left, top, w, h);
        g.setColor(focused ? Colors.focusBorder : Colors.borderColor);
        g.drawRect(left, top, w, h);
        g.setFont(Theme.defaultFont);
        g.setColor(focused ? Colors.SELECTED_TEXT : Colors.DEFAULT_TEXT);
        g.drawString("<", left + 2, top + 2, 0);
        g.drawString(">", left + w - 2 - Theme.defaultFont.charWidth('>'), top + 2, 0);
        String value = getValue();
        g.drawString(value, left + (w - Theme.defaultFont.stringWidth(value)) / 2, top + 2, 0);
    }

    public final Widget createInstance(String newName) {
        return new BoxWidget(container, label, null, items, getData(), selectedIndex);
    }
}
