package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One laid-out line of a text: the characters [start, end), its x offset and its pixel width.
 */
public final class LayoutBox
{
    /** Put first in a line list when the text must start on a new line. */
    public static final LayoutBox LINE_BREAK = new LayoutBox(0, 0, 0, 0);

    public int start;
    public int end;
    public short offset;
    public short size;
    public int x;
    public int width;

    public LayoutBox(int start, int end, int offset, int size)
    {
        this.start = start;
        this.end = end;
        this.offset = (short) offset;
        this.size = (short) size;
        this.x = offset;
        this.width = size;
    }

    public final int length()
    {
        return end - start;
    }

    /** Draws the line at (left + offset, y); hlBg >= 0 fills a highlight behind it. */
    public final void draw(Graphics g, String text, int left, int y, int color, int fill, int hlFg, int hlBg, int style)
    {
        drawText(g, text, start, length(), size, left + offset, y, color, fill, hlFg, hlBg, style);
    }

    /**
     * Draws len characters from start at (x, y). fill (or hlBg when set) paints the background
     * of width w; hlFg replaces the text colour when set. Style bit 1 underlines.
     */
    public static void drawText(Graphics g, String text, int start, int len, int w, int x, int y, int color, int fill, int hlFg, int hlBg, int style)
    {
        if (text == null || len <= 0)
        {
            return;
        }
        int h = g.getFont().getHeight();
        int bg = hlBg >= 0 ? hlBg : fill;
        if (bg >= 0)
        {
            g.setColor(bg);
            g.fillRect(x, y, w, h);
        }
        g.setColor(hlFg >= 0 ? hlFg : (color >= 0 ? color : 0));
        g.drawSubstring(text, start, len, x, y, Graphics.TOP | Graphics.LEFT);
        if ((style & 1) != 0)
        {
            g.drawLine(x, y + h - 1, x + g.getFont().substringWidth(text, start, len), y + h - 1);
        }
    }
}
