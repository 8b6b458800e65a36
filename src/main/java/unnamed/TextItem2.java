/*
 * Shows a block of text that is wrapped into LayoutBox lines by sharedState.wrap, positioned by
 * style bits, and painted with theme or custom colours. layoutInBox builds the line list once and
 * caches it in lines until reset or invalidateLayout sets it to null. Each pass still writes into
 * size the position where the next widget starts. paintContent draws from that cache, so it draws
 * nothing until a layout has run. Properties and stream tags change the text, colours, styles and
 * an optional confirmation prompt that notifyChanged shows before it acts.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem2 extends Widget implements PacketListener {
    /**
     * Total height of the laid-out text.
     */
    public int textHeight;
    public String text;
    private int maxHeight;
    /**
     * Null means the layout must be rebuilt on the next layoutInBox.
     */
    public Vector lines;
    /**
     * In fontColor, selectedFontColor and backgroundColor, -1 means the theme colour is used when
     * painting.
     */
    public int fontColor;
    public int selectedFontColor;
    public int backgroundColor;
    private int maxWidth;
    private String confirmMessage;
    public boolean bold;
    /**
     * When true, the whole text becomes one LayoutBox with no wrapping.
     */
    private boolean singleLine;
    private int textWidth;
    /**
     * Read once from the "MoTextMarginY" application string as a decimal number, falling back to
     * 0, and added to every line height.
     */
    private static final int marginY = StringUtil.parseIntOrDefault(MainMidlet.getString("MoTextMarginY", "0"), 10, 0);
    /**
     * Set when the wrapper starts with a line break, which means the text begins at the left
     * margin on the next line.
     */
    private boolean overflowed;

    private TextItem2(BaseScreen container, String text, int maxWidth, int maxHeight,
                      int style, int fontColor, int selectedFontColor, int backgroundColor,
                      String url, boolean addDefaultStyle) {
        super(container, style, addDefaultStyle);
        this.fontColor = -1;
        this.selectedFontColor = -1;
        this.backgroundColor = -1;
        this.bold = false;
        this.singleLine = false;
        this.overflowed = false;
        // reset runs before the colours are assigned, so the text and limits are in place first.
        reset(text, maxWidth, maxHeight);
        this.fontColor = fontColor;
        this.selectedFontColor = selectedFontColor;
        this.backgroundColor = backgroundColor;
        setUrl(url);
    }

    public TextItem2(BaseScreen container, String text, int maxWidth, int maxHeight,
                     int style, int fontColor, int backgroundColor, String url, boolean addDefaultStyle) {
        this(container, text, maxWidth, maxHeight, style, fontColor, -1, backgroundColor, url, addDefaultStyle);
    }

    private TextItem2(BaseScreen container, String text, int maxWidth, int maxHeight,
                      int style, int fontColor, int backgroundColor, String url) {
        this(container, text, maxWidth, maxHeight, style, fontColor, backgroundColor, url, true);
    }

    public TextItem2(BaseScreen container, String text, int style, int fontColor, int backgroundColor, String url) {
        this(container, text, -1, -1, style, fontColor, backgroundColor, url);
    }

    public TextItem2(BaseScreen container, String text, int style, int fontColor, int backgroundColor) {
        this(container, text, style, fontColor, backgroundColor, null);
    }

    public TextItem2(BaseScreen container, String text, int style) {
        this(container, text, style, -1, -1);
    }

    public TextItem2(BaseScreen container, String text) {
        this(container, text, -1, -1);
    }

    public TextItem2(BaseScreen container, String text, int maxWidth, int maxHeight) {
        // Default style is 3; -1 colors mean theme colors when painting.
        this(container, text, maxWidth, maxHeight, 3, -1, -1, null);
    }

    public TextItem2 setSingleLine(boolean value) {
        singleLine = value;
        return this;
    }

    public int getLineCount() {
        return (lines == null) ? 0 : lines.size();
    }

    /**
     * Makes text item ask user for confirmation upon activation.
     */
    private TextItem2 setConfirmMessage(String message) {
        this.confirmMessage = message;
        return this;
    }

    public void setText(String text) {
        // Setting new text also drops any earlier width and height limits to -1.
        reset(text, -1, -1);
    }

    /**
     * Synchronized like layoutInBox, so a layout pass never mixes old lines with new text.
     */
    private synchronized void reset(String text, int maxWidth, int maxHeight) {
        this.text = StringUtil.normalize(text);
        this.lines = null;
        this.textHeight = 0;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void invalidateLayout() {
        lines = null;
    }

    public int getContentHeight() {
        if (lines == null || lines.isEmpty()) {
            return 0;
        }
        // This is the pixel width of the first laid-out line, not a height.
        return ((LayoutBox) (lines.firstElement())).size;
    }

    public void placeContent(Font font, short indentation, int top, short left, int lineBottom, short boxWidth, int[] size) {
        layoutInBox(font, indentation, top, left, lineBottom, boxWidth, size, -1, -1);
    }

    /**
     * Wraps the text into lines and reports the resulting end position.
     *
     * @param font
     * @param indentation x of the first line
     * @param top y of the first line
     * @param left x of the following lines
     * @param lineBottom bottom of the current line
     * @param boxWidth width of the box
     * @param size receives the next x, the line top and the line bottom
     * @param firstLineWidth width of the first line, or negative to derive it
     * @param maxLines line limit passed to the wrapper
     */
    public synchronized void layoutInBox(Font font, short indentation, int top, short left, int lineBottom,
                                         short boxWidth, int[] size, int firstLineWidth, int maxLines) {
        // A moved first-line x, or a changed left margin after an overflow, makes the cached line
        // positions stale.
        if ((indentation != startX) || (overflowed && left != startX)) {
            invalidateLayout();
        }
        // width keeps the box width and height keeps the left margin of the following lines for
        // the rest of layout and painting.
        this.width = boxWidth;
        this.height = left;
        int fontHeight = font.getHeight() + marginY;
        laidOut = false;
        this.startX = indentation;
        size[0] = indentation;
        this.startY = top;
        size[1] = top;
        size[2] = lineBottom;
        textWidth = StringUtil.isEmpty(text) ? 0 : font.stringWidth(text);

        // start on a new line when past the current one or out of room
        if (lineBottom > (startY + fontHeight * 3) || (this.startX >= boxWidth)) {
            startY = lineBottom;
            this.startX = left;
        }

        // A set absoluteX overrides every alignment and puts each line at that x.
        boolean absoluteXPos = (absoluteX != UNDEFINED);
        int maxLineWidth = boxWidth;

        if (lines == null) {
            textHeight = 0;
            lines = new Vector();
            if (singleLine) {
                // The one box covers the whole string, with its width capped at the box width.
                lines.addElement(new LayoutBox(0, text.length(), 0, Math.min(textWidth, this.width)));
            } else {
                sharedState.wrap(text, lines, font,
                    (firstLineWidth < 0) ? ((this.startX == this.height) ? maxLineWidth : maxLineWidth - this.startX) : firstLineWidth,
                    maxLineWidth,
                    singleLine ? 1 : maxLines,
                    this.maxWidth, this.maxHeight);
            }
            // a leading line break starts the text on a new line
            if (!lines.isEmpty() && lines.firstElement() == LayoutBox.LINE_BREAK) {
                overflowed = true;
                lines.removeElementAt(0);
                this.startX = left;
            } else {
                overflowed = false;
            }
            if (!absoluteXPos) {
                for (int i = 0; i < lines.size(); ++i) {
                    LayoutBox box = (LayoutBox) lines.elementAt(i);
                    int lineX = (i == 0) ? this.startX : this.height;
                    // Right-aligned text with bit 8 ends each line at the box's right edge.
                    // Centred text with bit 4 puts a 100-pixel line in a 176 box at left + 38.
                    if ((style & 8) != 0) {
                        lineX = ((i == 0) ? left : (short) 0) + this.height + this.width - box.size - ((i == 0) ? this.startX : (short) 0);
                    } else if ((style & 4) != 0) { // center
                        lineX = this.height + (this.width - box.size) / 2;
                    }
                    box.offset = (short) lineX;
                }
            }
            // For example, 3 lines of 12 pixels with lineBottom 40 and startY 10 give 36 + (40 -
            // 10 - 12) = 54.
            textHeight = fontHeight * lines.size() + Math.max(0, lineBottom - startY - fontHeight);
        }

        if (lines != null && absoluteXPos) {
            for (int i = 0; i < lines.size(); ++i) {
                LayoutBox box = (LayoutBox) lines.elementAt(i);
                box.offset = absoluteX;
            }
        }

        if (overflowed) {
            startY = lineBottom;
            this.startX = left;
        }
        int lineCount = getLineCount();
        // size[2] is never less than lineBottom.
        size[2] = Math.max(lineBottom, startY + textHeight);
        short lastWidth = 0;
        if (lines != null && !lines.isEmpty()) {
            lastWidth = ((LayoutBox) lines.lastElement()).size;
        }
        // Style bit 2 makes the next widget start on a fresh line below the text.
        if ((style & 2) != 0) {
            size[1] = size[2];
            size[0] = left;
        } else if (lineCount > 0) {
            // size[1] becomes the top of the last line. For example, 3 lines of height 12 with no
            // extra gap give startY + 24.
            size[1] = startY + ((lineCount > 1) ? (textHeight - fontHeight * lineCount) : 0) + fontHeight * (lineCount - 1);
            // The next x is just past the last line, measured from the first-line x when there is
            // only one line.
            size[0] = (short) ((lineCount == 1 ? this.startX : left) + lastWidth);
        }

        if (!lines.isEmpty()) {
            // The first line's final offset becomes startX, which paintContent and later relayout
            // checks compare against.
            startX = ((LayoutBox) lines.elementAt(0)).offset;
        }
        laidOut = true;
    }

    public int getContentWidth() {
        return textHeight;
    }

    /**
     * Asks for confirmation first when a confirmation message is set.
     */
    public void notifyChanged() {
        if (StringUtil.isEmpty(confirmMessage)) {
            super.notifyChanged();
            return;
        }
        Vector items = new Vector();
        // Only the Yes command carries this widget, so choosing No does nothing. No listener is
        // passed, so the command itself has to carry the action.
        MenuCommand yes = new MenuCommand(2, "Yes", 1, 0, this);
        MenuCommand no = new MenuCommand(3, "No", 1, 1, null);
        items.addElement(yes);
        items.addElement(no);
        container.showChoice(confirmMessage, null, items, 0);
    }

    public String getProperty(String name) {
        return StringUtil.sameText("text", name, true) ? text : super.getProperty(name);
    }

    public void setProperty(String name, String value) {
        if (StringUtil.sameText("text", name, true)) {
            setText(value);
            container.redraw();
        } else if (StringUtil.sameText("fontColor", name, true)) {
            // Read as hexadecimal, and an unparsable value keeps the current colour.
            fontColor = StringUtil.parseIntOrDefault(value, 16, fontColor);
            BaseScreen.refreshAll();
        } else {
            super.setProperty(name, value);
        }
    }

    public void setIntProperty(String name, int value) {
        // The integer goes through applyStyles, so every style bit it covers is reset by this
        // call.
        if (StringUtil.sameText("extraStyles", name, true)) {
            applyStyles(value);
            container.redraw();
        } else {
            super.setIntProperty(name, value);
        }
    }

    public void paintContent(Graphics g, int leftMargin, int top, int bottom, int baseY, boolean focused) {
        int lineCount = getLineCount();
        int textTop = top + baseY;
        int color = fontColor < 0 ? Colors.DEFAULT_TEXT : fontColor;
        if (focused) {
            // Focus replaces the normal colour with the selected colour, or the theme's selected
            // colour if none is set.
            color = selectedFontColor < 0 ? Colors.SELECTED_TEXT : selectedFontColor;
        }
        int bgColor = backgroundColor;
        int highlightFg = -1;
        int highlightBg = -1;
        // Linked text uses the highlight colours when focused. When unfocused it gains style 64
        // and colour 255 if no font colour is set, unless style 512 is present, in which case
        // style 64 is cleared.
        if (!StringUtil.isEmpty(getUrl())) {
            if (focused) {
                highlightFg = Colors.HIGHLIGHT_TEXT;
                highlightBg = Colors.HIGHLIGHT_BG;
            } else {
                if ((style & 512) != 0) {
                    style &= ~64;
                } else {
                    style |= 64;
                    if (fontColor < 0) {
                        color = 255;
                    }
                }
            }
        }
        int fontHeight = g.getFont().getHeight() + marginY;
        // This is the extra gap that layout put into textHeight. It is added to every line after
        // the first, so those lines sit below the taller first line.
        int delta = textHeight - fontHeight * lineCount;
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lineCount; ++i) {
            int lineY = textTop + i * fontHeight;
            if (i > 0) {
                lineY += delta;
            }
            // skip lines above the clip, stop below it
            if (lineY < -fontHeight) {
                continue;
            }
            if (lineY >= bottom) {
                return;
            }
            LayoutBox line = (LayoutBox) lines.elementAt(i);
            int fillColor = bgColor;
            // The background fill needs style bit 32 and a set colour and is skipped when focused.
            // fillColor then becomes -1 so the line draw does not fill again.
            if (!focused && fillColor >= 0 && (style & 32) != 0) { // fill the line background
                g.setColor(fillColor);
                g.fillRect(leftMargin + line.offset, lineY, width - leftMargin, fontHeight);
                fillColor = -1;
            }
            g.setColor(color);
            // A single line wider than the space left is drawn as one clipped segment to the
            // widget width rather than through its box.
            if (singleLine && (textWidth > width - leftMargin)) {
                // the single line is wider than the room left
                StringUtil.drawSegment(text, 0, text.length(), width, g, leftMargin + line.offset, lineY, style);
            } else {
                line.draw(g, text, leftMargin, lineY, color, fillColor, highlightFg, highlightBg, style);
            }
        }
    }

    public Widget createInstance(String name) {
        // The copy keeps text and limits but has no lines, so it lays itself out again on first
        // use.
        TextItem2 result = new TextItem2(container, null, 0);
        result.backgroundColor = this.backgroundColor;
        result.confirmMessage = this.confirmMessage;
        result.maxHeight = this.maxHeight;
        result.singleLine = this.singleLine;
        result.overflowed = this.overflowed;
        result.textHeight = this.textHeight;
        result.bold = this.bold;
        result.maxWidth = this.maxWidth;
        result.text = this.text;
        result.fontColor = this.fontColor;
        result.selectedFontColor = this.selectedFontColor;
        return result;
    }

    /**
     * Every bit is set or cleared on each call: 9 adds BOLD_STYLE and bold, and clears 256, 512 and
     * single line.
     */
    public void applyStyles(int value) {
        if ((value & 1) != 0) {
            addStyle(BOLD_STYLE);
        } else {
            removeStyle(BOLD_STYLE);
        }
        if ((value & 2) != 0) {
            addStyle(256);
        } else {
            removeStyle(256);
        }
        if ((value & 4) != 0) {
            addStyle(512);
        } else {
            removeStyle(512);
        }
        // The bold flag only records bit 8; the visible bold comes from BOLD_STYLE set by bit 1.
        bold = ((value & 8) != 0);
        singleLine = ((value & 16) != 0);
    }

    public TextItem2(BaseScreen screen, InputStream in) {
        // Widgets built from a stream start without the default style, so only streamed styles
        // apply.
        this(screen, null, 0);
        super.removeStyle(defaultStyle);
        IoUtil.readInto(in, this);
    }

    public void applyField(byte tag, byte[] data) {
        switch (tag) {
        case 1:
            setTitle(StringUtil.decode(data));
            break;
        case 2:
            setText(StringUtil.decode(data));
            break;
        case 5:
            // A missing or empty prompt falls back to the localized "Confirm?".
            setConfirmMessage(StringUtil.orDefault(StringUtil.decode(data), LocalizedText.get("Confirm?")));
            break;
        case 3:
            // Tag 3 can only turn the line fill on; any first byte other than 1 leaves style
            // unchanged.
            if (data[0] == 1) {
                style |= 0x20;
            }
            break;
        case 84:
            backgroundColor = IoUtil.toInt(data);
            break;
        case 85:
            fontColor = IoUtil.toInt(data);
            break;
        case 4:
            // Only the first byte is used, so style bits above 16 cannot be set through the
            // stream.
            applyStyles(data[0]);
            break;
        default:
            super.applyField(tag, data);
            break;
        }
    }
}
