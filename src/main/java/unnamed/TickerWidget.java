package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A single line of text that scrolls from right to left while it is wider than the screen.
 * Page fields (type 5): 1 text, 2 text colour, 3 background colour.
 */
public final class TickerWidget extends Widget implements PacketListener {
    private String text = "";
    private int color = -1;
    private int background = -1;

    public TickerWidget(BaseScreen screen, InputStream in) {
        super(screen, 2);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readInto(in, this);
    }

    private TickerWidget(BaseScreen screen) {
        super(screen, 2);
    }

    public final void applyField(byte field, byte[] data) {
        switch (field) {
            case 1:
                text = StringUtil.fromBytes(data);
                break;
            case 2:
                color = IoUtil.toInt(data);
                break;
            case 3:
                background = IoUtil.toInt(data);
                break;
            default:
                super.applyField(field, data);
        }
    }

    public final String getValue() {
        return text;
    }

    public final void setProperty(String key, String value) {
        if (StringUtil.textEquals("text", key, true)) {
            text = StringUtil.nonNull(value);
            BaseScreen.requestRepaint();
        } else {
            super.setProperty(key, value);
        }
    }

    public final void placeContent(Font font, short x, int y, short left, int bottom, short width, int[] out) {
        this.startX = x;
        this.startY = y;
        out[0] = x;
        out[1] = out[2] = y + getContentWidth();
    }

    public final int getContentWidth() {
        return getFont().getHeight() + 2;
    }

    public final int getContentHeight() {
        return width > 0 ? width : BaseScreen.screenWidth;
    }

    public final void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        int left = x + startX;
        int top = y + startY;
        int w = getContentHeight() - startX;
        if (background >= 0) {
            g.setColor(background);
            g.fillRect(left, top, w, getContentWidth());
        }
        Font font = getFont();
        int textWidth = font.stringWidth(text);
        int offset = 0;
        if (textWidth > w) {
            // 30 ms per pixel, starting again once the text has left the box
            offset = w - (int) ((System.currentTimeMillis() / 30) % (textWidth + w));
            BaseScreen.requestRepaint();
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(left, top, w, getContentWidth());
        g.setFont(font);
        g.setColor(color >= 0 ? color : Colors.DEFAULT_TEXT);
        g.drawString(text, left + offset, top + 1, 0);
        g.setClip(cx, cy, cw, ch);
    }

    public final Widget createInstance(String newName) {
        TickerWidget copy = new TickerWidget(container);
        copy.text = text;
        copy.color = color;
        copy.background = background;
        return copy;
    }
}
