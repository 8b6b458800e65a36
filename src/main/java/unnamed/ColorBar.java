package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class ColorBar extends Widget implements Sized, PacketListener {
    private int kind;
    public long timestamp;
    private int barColor;

    public ColorBar(BaseScreen root, int kind) {
        super(root, 3);
        this.barColor = -1;
        this.kind = kind;
    }

    public void placeContent(Font font, short top, int width_, short charsSkipped, int sizeCb0, short maxHeight, int[] sizeCb) {
        // The second argument becomes startX and the third startY.
        this.startX = top;
        this.startY = width_;
        sizeCb[0] = charsSkipped;
        // The next y is startY plus the bar thickness: a kind 0 bar at y 40 ends at 45.
        sizeCb[2] = sizeCb[1] = this.startY + getContentWidth();
    }

    public int getContentWidth() {
        // Kinds 3 and 5 are 1 pixel thick, all others 5.
        return (kind == 3 || kind == 5) ? 1 : 5;
    }

    public int getContentHeight() {
        return width;
    }

    public void setTag(long ts) {
        this.timestamp = ts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void paintContent(Graphics g, int borderWidth, int scrollY, int bottom, int scrollX, boolean focused) {
        // Kinds 4 and 5 keep their space but draw nothing.
        if (kind == 4 || kind == 5)
            return;
        // A negative barColor draws in 0xCCCCCC.
        int color = barColor < 0 ? 0xCCCCCC : barColor;
        g.setColor(color);
        // Kind 0 draws at half of getVisibleWidth, kind 1 at the top, other kinds at the full getVisibleWidth
        // offset.
        int where = scrollY + scrollX + ((kind == 0) ? getVisibleWidth() / 2 :
                              ((kind == 1) ? 0 : (getVisibleWidth())) );
        int left = borderWidth + startX;
        g.drawLine(left, where, left + width, where);
    }

    public Widget createInstance(String name) {
        ColorBar result = new ColorBar(this.container, kind);
        result.barColor = this.barColor;
        result.timestamp = this.timestamp;
        return result;
    }

    public void setProperty(String name, String value) {
        if (StringUtil.sameText("barColor", name, true)) {
            // Parsed in base 16; a value that fails to parse keeps the current color.
            barColor = StringUtil.parseIntOrDefault(value, 16, barColor);
            BaseScreen.refreshAll();
        } else {
            super.setProperty(name, value);
        }
    }

    public ColorBar(BaseScreen screen, InputStream in) {
        // Kind is 0 until tag 1 is read.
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
            // Read through toInt, so the timestamp is limited to int range.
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
