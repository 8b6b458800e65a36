package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row: icon, image, a first and second text line, a hint at the right and an optional
 * check mark. Subclasses supply their content by overriding the getters. Page fields (type 1):
 * 1 first line, 2 second line, 3 hint, 4 kind (1 one line, 2 two lines).
 */
public class ItemBase extends Widget implements PacketListener {
    public Image icon;
    public String text;
    private String second, hint;
    private byte kind = 1;
    private Object iconId;
    private boolean checked, checkable;
    private int foreground = -1, background = -1;

    public ItemBase(Object parent) {
        super(parent instanceof BaseScreen ? (BaseScreen) parent : null, 0);
    }

    public ItemBase(BaseScreen parent, String text, String second, String hint, int kind, Object iconId, Object data) {
        this(parent);
        this.text = text;
        this.second = second;
        this.hint = hint;
        this.kind = (byte) kind;
        this.iconId = iconId;
        setData(data);
    }

    public ItemBase(BaseScreen parent, InputStream in) {
        this(parent);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readInto(in, this);
    }

    public void applyField(byte field, byte[] data) {
        switch (field) {
            case 1:
                text = StringUtil.fromBytes(data);
                break;
            case 2:
                second = StringUtil.fromBytes(data);
                break;
            case 3:
                hint = StringUtil.fromBytes(data);
                break;
            case 4:
                kind = data[0];
                break;
            default:
                super.applyField(field, data);
        }
    }

    public final void setChecked(boolean checked) {
        this.checkable = true;
        this.checked = checked;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setColors(int foreground, int background) {
        this.foreground = foreground;
        this.background = background;
    }

    public Image getIcon() {
        return icon;
    }

    public Image getImage() {
        return null;
    }

    public Image getOverlayImage() {
        return null;
    }

    /**
     * Line n of the row: 0 the main text, 1 the second line.
     */
    public String getLabel(int n) {
        return n == 0 ? StringUtil.nonNull(text) : n == 1 ? StringUtil.nonNull(second) : "";
    }

    public String getSubtitle() {
        return StringUtil.nonNull(second);
    }

    public String getHint() {
        return StringUtil.nonNull(hint);
    }

    public int getBackgroundColor() {
        return background;
    }

    public byte getKind() {
        return kind;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean hasUrl() {
        return isSelectable() && (checkable || super.hasUrl());
    }

    public void notifyChanged() {
        if (checkable) {
            checked = !checked;
            BaseScreen.requestRepaint();
        }
        super.notifyChanged();
    }

    private int rowHeight() {
        int lines = getKind() >= 2 ? 2 : 1;
        Image i = getIcon();
        Image im = getImage();
        int h = Math.max(Theme.defaultFont.getHeight() * lines, Math.max(i == null ? 0 : i.getHeight(), im == null ? 0 : im.getHeight()));
        return h + 4;
    }

    public void placeContent(Font font, short x, int y, short left, int bottom, short width, int[] out) {
        this.startX = x;
        this.startY = y;
        out[0] = x;
        out[1] = out[2] = y + rowHeight();
    }

    public int getContentWidth() {
        return rowHeight();
    }

    public int getContentHeight() {
        return width > 0 ? width : BaseScreen.screenWidth;
    }

    public void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        int left = x + startX;
        int top = y + startY;
        int w = getContentHeight() - startX;
        int h = rowHeight();
        int bg = getBackgroundColor();
        if (focused) {
            g.setColor(Colors.focusFill);
            g.fillRect(left, top, w, h);
        } else if (bg >= 0) {
            g.setColor(bg);
            g.fillRect(left, top, w, h);
        }
        int tx = left + 2;
        if (checkable) {
            Image mark = Theme.image(checked ? Theme.checkedId : Theme.uncheckedId);
            g.drawImage(mark, tx, top + (h - mark.getHeight()) / 2, 0);
            tx += mark.getWidth() + 2;
        }
        Image[] images = new Image[] { getIcon(), getImage() };
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                g.drawImage(images[i], tx, top + (h - images[i].getHeight()) / 2, 0);
                tx += images[i].getWidth() + 2;
            }
        }
        int right = left + w - 2;
        Image overlay = getOverlayImage();
        if (overlay != null) {
            right -= overlay.getWidth();
            g.drawImage(overlay, right, top + (h - overlay.getHeight()) / 2, 0);
        }
        g.setColor(focused ? Colors.SELECTED_TEXT : foreground >= 0 ? foreground : Colors.DEFAULT_TEXT);
        g.setFont(Theme.defaultFont);
        String h0 = getHint();
        if (!StringUtil.isEmpty(h0)) {
            right -= Theme.defaultFont.stringWidth(h0) + 2;
            g.drawString(h0, right, top + 2, 0);
        }
        g.drawString(getLabel(0), tx, top + 2, 0);
        if (getKind() >= 2) {
            g.setFont(Theme.smallFont);
            g.drawString(getLabel(1), tx, top + 2 + Theme.defaultFont.getHeight(), 0);
        }
    }
}
