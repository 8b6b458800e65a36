package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One edge of a framed panel: kind 1 opens the frame (top edge, optional caption), kind 2 closes
 * it (bottom edge). Page fields (type 4): 1 caption, 2 kind, 3 colour.
 */
public final class InputWidget extends Widget implements PacketListener {
    private String caption;
    private int color;
    private byte kind;
    private boolean enabled = true;
    private boolean readOnly;
    private boolean centered;

    public InputWidget(BaseScreen screen, String caption, int color, boolean enabled, byte kind) {
        super(screen, 2);
        this.caption = caption;
        this.color = color;
        this.enabled = enabled;
        this.kind = kind;
    }

    public InputWidget(BaseScreen screen, InputStream in) {
        this(screen, null, -1, true, (byte) 1);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readInto(in, this);
    }

    public final void applyField(byte field, byte[] data) {
        switch (field) {
            case 1:
                caption = StringUtil.fromBytes(data);
                break;
            case 2:
                kind = data[0];
                break;
            case 3:
                color = IoUtil.toInt(data);
                break;
            default:
                super.applyField(field, data);
        }
    }

    public final Widget setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public final Widget setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public final Widget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    private int edgeHeight() {
        return StringUtil.isEmpty(caption) ? 6 : Theme.smallFont.getHeight() + 4;
    }

    public final void placeContent(Font font, short x, int y, short left, int bottom, short width, int[] out) {
        this.startX = x;
        this.startY = y;
        out[0] = x;
        out[1] = out[2] = y + edgeHeight();
    }

    public final int getContentWidth() {
        return edgeHeight();
    }

    public final int getContentHeight() {
        return width > 0 ? width : BaseScreen.screenWidth;
    }

    public final void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        if (!enabled && !readOnly) {
            return;
        }
        int left = x + startX + 2;
        int w = getContentHeight() - startX - 4;
        int h = edgeHeight();
        int edgeY = kind == 2 ? y + startY : y + startY + h - 1;
        g.setColor(color >= 0 ? color : Colors.borderColor);
        g.drawLine(left, edgeY, left + w, edgeY);
        g.drawLine(left, y + startY + (kind == 2 ? 0 : h - 1), left, y + startY + (kind == 2 ? 3 : h - 4));
        g.drawLine(left + w, y + startY + (kind == 2 ? 0 : h - 1), left + w, y + startY + (kind == 2 ? 3 : h - 4));
        if (kind != 2 && !StringUtil.isEmpty(caption)) {
            g.setFont(Theme.smallFont);
            int tx = centered ? left + (w - Theme.smallFont.stringWidth(caption)) / 2 : left + 4;
            g.drawString(caption, tx, y + startY + 1, 0);
        }
    }

    public final Widget createInstance(String newName) {
        return new InputWidget(container, caption, color, enabled, kind);
    }
}
