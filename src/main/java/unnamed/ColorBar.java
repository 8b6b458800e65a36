/*
 * Draws a thin horizontal line as a layout widget, with its look chosen by kind. Kinds 4 and 5
 * paint nothing. Kinds 3 and 5 take 1 pixel of vertical room and the others take 5. The colour and
 * kind come from the "barColor" property or from stream tags 1 to 3.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class ColorBar extends Widget implements Sized, PacketListener {
    private int kind;
    public long timestamp;
    private int barColor;

    public ColorBar(BaseScreen screen, int kind) {
        super(screen, 3);
        this.barColor = -1;
        this.kind = kind;
    }

    /**
     * Ends the line after the bar. The next x is the left margin and both line values become
     * startY plus the bar's room, for example 10 + 5 = 15.
     */
    public void placeContent(Font font, short startX, int startY, short left, int lineBottom, short boxWidth, int[] size) {
        this.startX = startX;
        this.startY = startY;
        size[0] = left;
        size[2] = size[1] = this.startY + getContentWidth();
    }

    public int getContentWidth() {
        return (kind == 3 || kind == 5) ? 1 : 5;
    }

    public int getContentHeight() {
        return width;
    }

    public void setTag(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void paintContent(Graphics g, int x, int y, int bottom, int baseY, boolean focused) {
        if (kind == 4 || kind == 5)
            return;
        // A negative barColor, the value the constructor sets, means the default grey.
        int color = barColor < 0 ? 0xCCCCCC : barColor;
        g.setColor(color);
        // Kind 0 draws at half of getVisibleWidth, kind 1 at the top, other kinds at the full getVisibleWidth
        // offset.
        int lineY = y + baseY + ((kind == 0) ? getVisibleWidth() / 2 :
                              ((kind == 1) ? 0 : (getVisibleWidth())) );
        int left = x + startX;
        g.drawLine(left, lineY, left + width, lineY);
    }

    public Widget createInstance(String name) {
        ColorBar result = new ColorBar(this.container, kind);
        result.barColor = this.barColor;
        result.timestamp = this.timestamp;
        return result;
    }

    public void setProperty(String name, String value) {
        if (StringUtil.sameText("barColor", name, true)) {
            // The value is read as hexadecimal, and if parsing fails the current colour stays.
            barColor = StringUtil.parseIntOrDefault(value, 16, barColor);
            BaseScreen.refreshAll();
        } else {
            super.setProperty(name, value);
        }
    }

    public ColorBar(BaseScreen screen, InputStream in) {
        this(screen, 0);
        super.removeStyle(defaultStyle);
        IoUtil.readInto(in, this);
    }

    public void applyField(byte tag, byte[] data) {
        switch (tag) {
        case 1:
            kind = IoUtil.toInt(data);
            break;
        case 2:
            // The timestamp arrives as an int from IoUtil.toInt, so stream values never exceed int
            // range.
            timestamp = IoUtil.toInt(data);
            break;
        case 3:
            barColor = IoUtil.toInt(data);
            break;
        default:
            super.applyField(tag, data);
            break;
        }
    }
}
