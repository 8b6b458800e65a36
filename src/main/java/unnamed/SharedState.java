package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text wrapping shared by all widgets (one instance, see current()).
 */
public final class SharedState
{
    private static SharedState instance;

    public SharedState()
    {
        instance = this;
    }

    public static synchronized SharedState current()
    {
        if (instance == null)
        {
            instance = new SharedState();
        }
        return instance;
    }

    /** Nothing is cached between layouts. */
    public final void flush()
    {
    }

    /**
     * Breaks text into LayoutBox lines: the first line gets firstWidth, the others width. Lines
     * break at '\n' and, when possible, after a space. maxLines (> 0) limits the count. When the
     * first word does not fit on a first line narrower than width, LayoutBox.LINE_BREAK is put first
     * and the text starts on a full-width line (only a word wider than a line is split). Only
     * text[from, to) is laid out; -1 means the start or the end.
     */
    public final void wrap(String text, Vector lines, Font font, int firstWidth, int width, int maxLines, int from, int to)
    {
        if (text == null)
        {
            return;
        }
        int len = to < 0 ? text.length() : to;
        int pos = Math.max(0, from);
        int avail = firstWidth;
        int word = pos + 1;
        while (word < len && text.charAt(word) != ' ' && text.charAt(word) != '\n')
        {
            word++;
        }
        if (len > pos && text.charAt(pos) != '\n' && font.substringWidth(text, pos, word - pos) > firstWidth && firstWidth < width)
        {
            lines.addElement(LayoutBox.LINE_BREAK);
            avail = width;
        }
        while (pos < len || (pos == 0 && len == 0))
        {
            if (maxLines > 0 && countLines(lines) >= maxLines)
            {
                break;
            }
            int end = pos;
            int lastSpace = -1;
            int w = 0;
            while (end < len)
            {
                char c = text.charAt(end);
                if (c == '\n')
                {
                    break;
                }
                int cw = font.charWidth(c);
                if (w + cw > avail && end > pos)
                {
                    break;
                }
                if (c == ' ')
                {
                    lastSpace = end;
                }
                w += cw;
                end++;
            }
            int next = end;
            if (end < len && text.charAt(end) != '\n' && lastSpace > pos)
            {
                end = lastSpace;
                next = lastSpace + 1;
            }
            else if (end < len && text.charAt(end) == '\n')
            {
                next = end + 1;
            }
            lines.addElement(new LayoutBox(pos, end, 0, font.substringWidth(text, pos, end - pos)));
            pos = next;
            avail = width;
            if (len == 0)
            {
                break;
            }
        }
    }

    private static int countLines(Vector lines)
    {
        int n = lines.size();
        if (n > 0 && lines.firstElement() == LayoutBox.LINE_BREAK)
        {
            n--;
        }
        return n;
    }
}
