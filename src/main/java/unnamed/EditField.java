/*
 * A form text field widget. It keeps the real value in displayText and shows it in primaryBox,
 * masked with stars under the PASSWORD flag, and it keeps a hint in hintBox for the empty case.
 * placeContent sizes the field from primaryBox's wrapped lines and the label placement, either
 * inline beside the box or stacked above it. paintContent draws an optional gradient, the label,
 * the box and then the text or the hint. Editing takes place in a TextInputScreen opened by
 * notifyChanged, which reports back through onValue, and settings come from script property keys
 * or from binary fields given to applyField.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import dzebb.MainMidlet;

public final class EditField extends Widget implements ValueListener, PacketListener {
    private String label;
    private String caption;
    private String displayText;
    private TextItem2 primaryBox;
    private TextItem2 hintBox;
    private int flags;
    private int maxLength;
    private boolean inline;
    private int labelWidth;
    private int contentHeight;
    private int contentWidth;
    /**
     * A color of -1 means unset: paintContent then uses the theme's default label color or the
     * default box fill.
     */
    private int labelColor = -1;
    private int textColor = -1;
    /**
     * Bit 0x01 marks the field disabled, which locks the editor, and bit 0x02 marks it focused for
     * the profiler checks.
     */
    private int styleFlags = 0;
    /**
     * paintContent draws a background only when both gradient colors are 0 or more. Equal colors
     * take the single-color drawGradient.
     */
    private int gradientStart = -1;
    private int gradientEnd = -1;
    private String hint = null;
    private int rows;
    /** The editor offers the smiley picker (a chat's message field). */
    public boolean smileys;
    /**
     * Allocated only when a profiler is present. paintContent then stores the box x, y, width and
     * height here.
     */
    private int[] bounds = MainMidlet.profiler == null ? null : new int[4];

    public EditField(BaseScreen screen, String label, String caption, String def, int rows, int maxLength, int flags, boolean inline, int labelWidth) {
        super(screen, 3);
        primaryBox = new TextItem2(screen, def, style);
        hintBox = new TextItem2(screen, "", style);
        // setLabelText fills label and setLabel fills caption. caption falls back to label, so this
        // order matters.
        setLabelText(label);
        setLabel(caption);
        setMaxLength(maxLength);
        this.flags = flags;
        this.labelWidth = labelWidth;
        setInline(inline);
        // setValue runs after setMaxLength, so the default text is already cut to the chosen
        // limit.
        setValue(def);
        this.rows = rows;
    }

    public EditField(BaseScreen screen, String label, String caption, String def, int maxLength, int flags, boolean inline, int labelWidth) {
        this(screen, label, caption, def, 1, maxLength, flags, inline, labelWidth);
    }

    public final void setHint(String hint) {
        this.hint = hint;
        hintBox.setText(hint);
    }

    private void setMaxLength(int newLength) {
        // A zero or negative limit falls back to 4096 characters.
        maxLength = (newLength <= 0) ? 4096 : newLength;
    }

    private void setLabelText(String text) {
        this.label = StringUtil.nonNull(text);
    }

    public final void setLabel(String label) {
        this.caption = (null == label) ? this.label : label;
    }

    private void setInline(boolean useInline) {
        // Inline layout is refused for right-to-left text and for labels a third of the screen
        // wide or wider. For example, on a 240-pixel screen labelWidth must be under 80.
        this.inline = (useInline && !rtl && labelWidth < ScreenConfig.screenWidth / 3);
    }

    private boolean isDisabled() {
        return (styleFlags & 0x01) != 0;
    }

    public final void addStyleFlags(int styleFlags) {
        this.styleFlags |= styleFlags;
    }

    private boolean isLocked() {
        // A locked field still opens the editor, but read-only.
        return (isDisabled() || (container != null && container.isReadOnly()));
    }

    public final void setValue(String value) {
        value = StringUtil.truncate(StringUtil.nonNull(value), maxLength);
        // The PASSWORD flag masks the text: primaryBox shows stars, while displayText keeps the real
        // characters; both are cut to maxLength.
        String text = (flags & TextField.PASSWORD) != 0 // 密码
                ? StringUtil.repeat('*', value.length()) : value;
        primaryBox.setText(text);
        displayText = (value.length() > maxLength) ? value.substring(0, maxLength) : value;
        // The cached sizes are zeroed until the next placeContent measures the new text.
        contentHeight = contentWidth = 0;
    }

    public final String getValue() {
        return StringUtil.nonNull(displayText);
    }

    public final String getText() {
        return getValue();
    }

    public final void placeContent(Font font, short x, int y, short left, int lineBottom, short width, int[] size) {
        // size carries x, y and line bottom in and out. On return it points just below the field,
        // with x back at left, so the next widget starts on a new line.
        startX = x;
        size[0] = x;
        startY = y;
        size[1] = y;
        size[2] = y;
        // The hint is laid out from the same origin as the text, so size is restored between the two
        // passes.
        final int savedX = size[0];
        final int savedY = size[1];
        final int savedBottom = size[2];
        // Text starts 10 pixels in, plus the label column when the label sits on the same line.
        // Both boxes get the width minus that indent and 8 more pixels.
        final int indent = 10 + (inline ? labelWidth(font) : 0);

        hintBox.style = style;
        // The boxes are laid out at y 0 because paintContent passes the real y when it draws.
        hintBox.placeContent(font, (short) (x + indent), 0, (short) (left + indent), lineBottom,
                (short) (width - indent - 8), size);
        size[0] = savedX;
        size[1] = savedY;
        size[2] = savedBottom;

        primaryBox.style = style;
        primaryBox.placeContent(font, (short) (x + indent), 0, (short) (left + indent), lineBottom,
                (short) (width - indent - 8), size);
        // The height is 6 pixels of padding plus the text lines, plus one font line for a stacked
        // label. For example, 2 rows at a 16-pixel font with a stacked label give 6+32+16=54.
        contentHeight = 6 + measureHeight()
                + (// 上下排列时加上标签的高度
                        (!inline && !StringUtil.isEmpty(label)) ? font
                                .getHeight() : 0);
        contentWidth = width;
        // Both the y and the bottom entries move to the field's bottom edge.
        size[1] = size[2] = startY + contentHeight;
        size[0] = left;
    }

    private int measureHeight() {
        final Vector lines = primaryBox.lines;
        // Never counts fewer lines than rows, so a multi-row field keeps its height with short
        // text. With no lines laid out, or a count of 0, the height is one font line.
        final int lineCount = (lines == null) ? 0 : Math.max(this.rows, lines.size());
        return (0 == lineCount) ? getFont().getHeight() : lineCount * getFont().getHeight();
    }

    /** The widget convention: getContentWidth is the vertical extent, getContentHeight the horizontal. */
    public final int getContentHeight() {
        return contentWidth;
    }

    public final int getContentWidth() {
        return contentHeight;
    }

    private boolean isUneditable() {
        return (flags & TextField.UNEDITABLE) != 0;
    }

    public final boolean isEditable() {
        return (!isUneditable());
    }

    /** An editable field takes the focus like a link. */
    public final boolean hasUrl() {
        return isEditable();
    }

    private int labelWidth(Font f) {
        // The label column is at least labelWidth, and wider when the label text needs more.
        return Math.max(labelWidth, f.stringWidth(StringUtil.nonNull(label)));
    }

    private boolean isFocused() {
        return (styleFlags & 0x02) != 0;
    }

    public final void paintContent(Graphics g, int xOffset, int yOffset,
                                   int bottom, int baseY, boolean focused) {
        final short fullWidth = this.width;
        int x = xOffset + startX;
        int y = yOffset + baseY;
        
        // 背景
        if (gradientStart >= 0 && gradientEnd >= 0) {
	        if(gradientStart == gradientEnd) {
	        	// 如果起始颜色一致则直接目标颜色来填充；
	        	GradientBar.drawGradient(g, x, y, this.width - 1, contentHeight, gradientStart);
	        } else {
	        	GradientBar.drawGradient(g, x, y, this.width - 1, contentHeight, gradientStart, gradientEnd, false);
	        }
        }
        // Inner padding is 4 pixels on the left and 3 on top, with 4 pixels taken off each side of
        // the width.
        x += 4;
        y += 3;
        int width = fullWidth - 8;

        final int boxHeight = measureHeight();
        final int labelHeight = g.getFont().getHeight();

        if (!StringUtil.isEmpty(label)) {
            final int labelColor = this.labelColor < 0 ? Colors.defaultLabel : this.labelColor;

            final int labelSpace = labelWidth(g.getFont());
            if (inline) {
                g.setColor(labelColor);
                g.drawString(label, x, y + Theme.textOffset, 0);
                // An inline label pushes the box right by its column width plus 2 pixels of gap.
                x += labelSpace + 2;
                width -= labelSpace + 2;
            } else {
                int posX = x;
                // Style bit 8 right-aligns a stacked label inside the field.
                if ((style & 8) != 0) {
                    posX = x + width - labelSpace;
                }
                LayoutBox.drawText(g, label, 0, label.length(), labelSpace, posX, y, labelColor, -1, -1, -1, style);
				y += labelHeight;
            }
        }

        // When focusTopLeft is negative, the focus fill color takes its place as the last color.
        if (focused) {
            IoUtil.drawBox(g, x, y, width, boxHeight, Colors.focusTopLeft,
                    Colors.focusBottomRight,
                    Colors.focusFill, // 背景颜色
                    (Colors.focusTopLeft < 0 ? Colors.focusFill : Colors.focusTopLeft));
        } else {
            // When unfocused, a set textColor is used. Otherwise the color is white, or
            // Colors.uneditableFill for an uneditable field.
            IoUtil.drawBox(g, x, y, width, boxHeight, this.textColor < 0 ? this.isUneditable() ? Colors.uneditableFill : 16777215 : this.textColor, 13421772, Colors.borderColor, 16777215);
        }
        
        // Profiler mode records the box rectangle. x is shifted by the side panel width when the
        // owning screen has a side panel.
        if (MainMidlet.profiler != null && !isFocused()) {
			final BaseScreen owner = container;
			
			bounds[0] = x + ((owner != null && owner.hasSidePanel()) ? ScreenConfig.sidePanel.width
					: 0);
			bounds[1] = y;
			
			bounds[2] = width;
			bounds[3] = boxHeight;
		}
        
        // Real text wins over the hint, and the method returns after drawing it. The hint is drawn
        // only for an empty value.
        if (!StringUtil.isEmpty(displayText)) {
            primaryBox.paintClipped(g, xOffset, y, bottom, 0, focused);
            return;
        }
        final String hintText = this.hint;
        if (!StringUtil.isEmpty(hintText)) {
            g.setFont(Theme.smallFont);
            g.setColor(13421772); // 文字显示颜色
            // The hint's x comes from hintBox's layout in placeContent. Its y is the box top, not
            // a laid-out line.
            g.drawString(hintText, xOffset + hintBox.startX, 
                    y + Theme.textOffset, 0);
        }
    }

    public final void notifyChanged() {
		// With a profiler present, only a field whose focus bit is set opens the editor.
		if (MainMidlet.profiler == null || isFocused()) {
			new TextInputScreen(
					StringUtil.firstOf(
							caption,
							hint),
					displayText, maxLength,
					flags).setSmileysEnabled(smileys).setReadOnly(
					isLocked()).setCallback(
					this);
		}
	}

    public final void onValue(String value, Object data) {
        // A changed value forces a relayout, since its line count may change. An unchanged value
        // only repaints a focused field.
        if ((StringUtil.isEmpty(value) != StringUtil.isEmpty(displayText)) || !(StringUtil.equal(value, displayText))) {
            setValue(value); // 修改本地值；
            container.invalidateLayout();
            container.refresh(this);
        } else if (isFocused()) {
            container.refresh(this);
        }
    }

    public final void close() {
        container.closeWidget(this);
    }
    
    public final Widget createInstance(String name) {
        // The copy starts blank and takes its settings field by field. The box text copied from
        // primaryBox is already masked when PASSWORD is set, while displayText keeps the real
        // value.
        EditField copy = new EditField(this.container, null, null, null, 0, 0, false, 0);
        copy.styleFlags = this.styleFlags;
        copy.textColor = this.textColor;
        copy.flags = this.flags;
        copy.caption = this.caption;
        copy.contentHeight = this.contentHeight;
        copy.label = this.label;
        copy.labelColor = this.labelColor;
        copy.inline = this.inline;
        copy.maxLength = this.maxLength;
        copy.labelWidth = this.labelWidth;
        copy.rows = this.rows;
        copy.displayText = this.displayText;
        copy.primaryBox.setText(this.primaryBox.text);
        copy.contentWidth = this.contentWidth;
        copy.hint = this.hint;
        copy.gradientStart = this.gradientStart;
        copy.gradientEnd = this.gradientEnd;
        return copy;
    }

    public final String getProperty(String key) {
        // textOnEmpty is the script-side name for the hint.
        if (StringUtil.matches("textOnEmpty", key, true)) {
            return hint;
        } else {
            return super.getProperty(key);
        }
    }
    
    public final void setProperty(String key, String value) {
        if (StringUtil.matches("value", key, true)) {
            setValue(value);
            return;
        } else if (StringUtil.matches("textOnEmpty", key, true)) {
            setHint(value);
            BaseScreen.requestRelayout();
            return;
        } else if (StringUtil.matches("bgGradientStart", key, true)) {
            // The value is parsed as hexadecimal, with the current color passed as the fallback.
            gradientStart = StringUtil.parseInt(value, 16, gradientStart);
            BaseScreen.requestRelayout();
            return;
        } else if (StringUtil.matches("bgGradientEnd", key, true)) {
            gradientEnd = StringUtil.parseInt(value, 16, gradientEnd);
            BaseScreen.requestRelayout();
            return;
        }
        super.setProperty(key, value);
    }

    public final void setIntProperty(String key, int value) {
        if (StringUtil.matches("maxLength", key, true)) {
            // A lower limit also shortens the current value. For example, "abcdef" with maxLength
            // 4 becomes "abcd".
            setMaxLength(value);
            // Truncate if necessary
            String text = getValue();
            if (text.length() > maxLength) {
                setValue(text.substring(0, maxLength));
            }
            container.invalidateLayout();
            return;
        }
        super.setIntProperty(key, value);
    }

    public final int getIntProperty(String key) {
        if (StringUtil.matches("maxLength", key, true)) {
            return maxLength;
        }
        return super.getIntProperty(key);
    }

    
    public EditField(BaseScreen screen, InputStream in) {
        // Starts from defaults, drops the default style, and lets the stream set each field
        // through applyField.
        this(screen, null, null, null, 0, 0, false, 0);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readFields(in, this);
        // Re-applying the value cuts and masks it, so flags and a maxLength that came after the
        // value in the stream still take effect.
        setValue(this.getValue());
    }

    public final void applyField(byte fieldType, byte[] data) {
        // Codes 1 to 16 are handled here, and any other code goes to Widget.applyField.
        switch (fieldType) {
            case  1:
                setTitle(StringUtil.decode(data));
                return;
            case  2:
                setValue(StringUtil.decode(data));
                return;
            case  3:
                setLabelText(StringUtil.decode(data));
                return;
            case  4:
                setLabel(StringUtil.decode(data));
                return;
            case  5:
                setMaxLength(IoUtil.readInt(data));
                return;
            case  6:
                flags = IoUtil.readInt(data);
                return;
            case  7:
                // labelWidth should arrive before field 8, because setInline tests it against a
                // third of the screen width.
                labelWidth = IoUtil.readVarInt(data);
                return;
            case  8:
                // Inline is requested only when the first byte is 1, and setInline can still
                // refuse it.
                setInline(data != null && data[0] == 1);
                return;
            case  9:
                // rows comes from one signed byte. Missing data gives 0, which leaves no minimum
                // line count.
                rows = (data != null && data.length > 0) ? data[0] : 0;
                return;
            case  10:
                labelColor = IoUtil.readInt(data);
                return;
            case  11:
                textColor = IoUtil.readInt(data);
                return;
            case  12:
                // The style bits go straight to the text box.
                primaryBox.applyStyles(IoUtil.readInt(data));
                return;
            case  13:
                styleFlags = IoUtil.readInt(data);
                return;
            case 14:
            	hint = StringUtil.decode(data);
                return;
            case 15:
                gradientStart = IoUtil.readInt(data);
                return;
            case 16:
                gradientEnd = IoUtil.readInt(data);
                return;
            default:
                super.applyField(fieldType, data);
                return;
        }
    }

}
