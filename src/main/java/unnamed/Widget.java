package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import dzebb.MainMidlet;

/**
 * Base class for laying out and painting an element of a page
 * in a layout pass followed by a paint pass.
 */

public class Widget {

    /**
     * X of top left
     */
    public short absoluteX = UNDEFINED;
    /**
     * Y of top left
     */
    public short absoluteY = UNDEFINED;
    /**
     * X of top left as laid out
     */
    public short startX;
    /**
     * Y of top left as laid out
     */
    public int startY;
    /**
     * Reference to parent
     */
    public Widget parent;
    public boolean editable = false;
    public boolean absoluteXYMode = false;
    /**
     * Style flags for the whole widget
     */
    public int style;
    /**
     * Marker for an unset position or offset
     */
    protected static final short UNDEFINED = (short) 0x8000;
    /**
     * Style flag selecting the alternative font
     */
    protected static final int ALT_FONT_STYLE = 0x10;
    /**
     * Style flag selecting the bold font
     */
    protected static final int BOLD_STYLE = 0x80;
    /**
     * Containing view
     */
    public BaseScreen container;

    /**
     * A clip size of 0 or less leaves that axis unclipped in paintClipped.
     */
    private short clipWidth;
    private short clipHeight;
    /**
     * Offsets start at the unset marker (0x8000, which is -32768 as a short), and paint treats
     * that as 0. An offset actually set to -32768 also reads as unset.
     */
    private short xOffset = UNDEFINED;
    private short yOffset = UNDEFINED;
    /**
     * Lazily created properties (URL, texts, data)
     */
    public TransferInfo props;
    /**
     * Name under which the widget is registered in its container
     */
    public String name;
    public short width;
    public short height;
    /**
     * When positive, this replaces the box width passed to layout.
     */
    private short wrapWidth;
    /**
     * While false, paintClipped draws nothing.
     */
    public boolean laidOut = false;
    /**
     * Style added to new widgets by default (right alignment for RTL languages)
     */
    public static int defaultStyle = 0;
    /**
     * True if the current language is written right to left
     */
    public static boolean rtl = false;

    /**
     * Emptied for all widgets through flushShared.
     */
    public static final SharedState sharedState = new SharedState();
    public boolean visible = true;
    /**
     * The object this widget belongs to (a feed post, an ActionItem row), told of image changes.
     */
    public Object owner;
    public Widget(BaseScreen view, int initialStyle) {
        this(view, initialStyle, true);
    }

    /**
     * With addDefaultStyle false the style is kept exactly as given, without the right-alignment
     * bit for right-to-left languages.
     */
    public Widget(BaseScreen view, int initialStyle, boolean addDefaultStyle) {
        container = view;
        style = initialStyle;
        if (addDefaultStyle) {
            style |= defaultStyle;
        }
    }

    /**
     * Sets the widget's container. Also re-inserts into container's hashtable
     */
    public final void setContainer(BaseScreen cont) {
        // Moves the name-table entry from the old container to the new one. Unnamed widgets only
        // get the new container reference.
        String key;
        if (!StringUtil.isEmpty(key = name)) {
            if (container != null) {
                container.namedWidgets.remove(key);
            }
            if (cont != null) {
                cont.namedWidgets.put(key, this);
            }
        }
        container = cont;
    }

    /**
     * Update visibility and repaint
     */
    public final void setVisible(boolean flag) {
        setVisibleAndRefresh(flag, true);
    }

    /**
     * Update visibility and (optional) repaint
     */
    public void setVisibleAndRefresh(boolean flag, boolean refresh) {
        visible = flag;
        if (refresh && container != null) {
            container.refresh();
        }
    }

    /**
     * Attributed widgets always report invisible, so layout skips them and they never take focus.
     */
    public boolean isEffectivelyVisible() {
        if (this instanceof Attributed) {
            return false;
        }
        return isVisibleUpChain(visible);
    }

    /**
     * Walks up the parents and stops at the first hidden or non-showable ancestor. It also stops
     * if the walk comes back to this widget.
     */
    public final boolean isVisibleUpChain(boolean visible) {
        boolean result = visible;
        Widget current = this;
        Widget up;
        while ((up = current.parent) != null && up != this && result) {
            result = result && up.visible && up.canShow();
            current = up;
        }
        return result;
    }

    /**
     * Enable this item for canvas to show and focus on. Default: true.
     */
    public boolean canShow() {
        return true;
    }

    final public Widget addStyle(int flags) {
        style |= flags;
        return this;
    }

    final public Widget removeStyle(int flags) {
        style &= ~flags;
        return this;
    }

    /**
     * Creates the content properties field, if needed.
     */
    private synchronized void ensureProps() {
        // Synchronized so concurrent callers create only one TransferInfo.
        if (props == null) {
            props = new TransferInfo();
        }
    }

    /**
     * Sets the mode into the properties field.
     */
    public final void setMode(byte flag) {
        // Don't waste memory if default value
        if (props != null || flag != 1) {
            ensureProps();
            props.kind = flag;
        }
    }

    /**
     * Retrieves URL from properties field
     */
    public final String getUrl() {
        return props == null ? null : props.title;
    }

    /**
     * Sets URL into properties field
     */
    public final Widget setUrl(final String url) {
        // A props object is only created for a non-empty value. Once props exist, an empty or null
        // value is stored too, which clears the field.
        if (props != null || !StringUtil.isEmpty(url)) {
            ensureProps();
            props.title = url;
        }
        return this;
    }

    /**
     * Register this element in container's name table
     */
    public final void register() {
        BaseScreen screen = container;
        String key = name;
        if (screen != null && !StringUtil.isEmpty(key)) {
            screen.namedWidgets.put(key, this);
        }
    }

    public final void setOwner(Object owner) {
        this.owner = owner;
    }

    /**
     * Readies a widget that was added outside addItem: registers its name and drops the old
     * layout.
     */
    public void refresh() {
        register();
        invalidateLayout();
    }

    /**
     * Unregister this element in container's name table
     */
    public final void unregister() {
        BaseScreen screen = container;
        String key = name;
        if (screen != null && !StringUtil.isEmpty(key)) {
            screen.namedWidgets.remove(key);
        }
    }

    /**
     * Retrieves the value of this widget
     */
    public String getValue() {
        return "";
    }

    /**
     * Retrieves text from properties field
     */
    public final String getTitle() {
        return StringUtil.nonNull(props == null ? null : props.path);
    }

    /**
     * Sets text into properties field
     */
    public void setTitle(final String text) {
        if (props != null || !StringUtil.isEmpty(text)) {
            ensureProps();
            props.path = text;
        }
    }

    /**
     * Retrieves subtext from properties field
     */
    public final String getSubtext() {
        return props == null ? null : props.mimeType;
    }

    /**
     * Sets subtext into properties field
     */
    public final void setSubtext(final String text) {
        if (props != null || !StringUtil.isEmpty(text)) {
            ensureProps();
            props.mimeType = text;
        }
    }

    /**
     * Sets motip into properties field, shortened with "..." if it doesn't fit
     */
    public final void setMotip(final String text) {
        if (props != null || !StringUtil.isEmpty(text)) {
            ensureProps();
            props.description = text;
            // Check if motip is blank
            if (!StringUtil.isEmpty(text)) {
                // fitChars returns how many characters fit in the available width. For example, if
                // 25 of 40 characters fit, the first 25 are kept and "..." is appended after them.
                int lastChar = StringUtil.fitChars(text, 0, text.length(), Theme.defaultFont, BaseScreen.getViewWidth() - Colors.palette.length - 4 - StringUtil.textMargin, null);
                if (lastChar < text.length()) {
                    props.description = text.substring(0, lastChar) + "...";
                }
            }
        }
    }

    /**
     * Retrieves motip from properties field
     */
    public final String getMotip() {
        return props == null ? null : props.description;
    }

    /**
     * Retrieves caption from properties field
     */
    public final String getCaption() {
        return props == null ? null : props.sender;
    }

    /**
     * Sets caption into properties field
     */
    public final void setCaption(String text) {
        if (props != null || !StringUtil.isEmpty(text)) {
            ensureProps();
            props.sender = text;
        }
    }

    /**
     * Retrieves data from properties field
     */
    public final Object getData() {
        return props == null ? null : props.payload;
    }

    /**
     * Sets data into properties field
     */
    public final Widget setData(Object data) {
        if (props != null || data != null) {
            ensureProps();
            props.payload = data;
        }
        return this;
    }

    /**
     * Retrieves Font based on style flags.
     */
    public final Font getFont() {
        return ((style & BOLD_STYLE) != 0) ? Theme.boldFont : ((style & ALT_FONT_STYLE) != 0) ? Theme.altFont : Theme.defaultFont;
    }

    /**
     * Lays out this widget and stores the resulting positions into dimensions
     */
    public final void layout(int x, int y, int left, int lineBottom, int boxWidth, int[] dimensions) {

        // Speed up by not laying out elements that are not visible
        if (!isEffectivelyVisible()) {
            // An invisible widget takes no space: the incoming position is reported back so the
            // caller continues from it.
            dimensions[0] = x;
            dimensions[1] = y;
            dimensions[2] = lineBottom;
            return;
        }
        laidOut = false;
        // A set wrapWidth wins over the box width passed in by the caller.
        int realWidth = (wrapWidth > 0) ? wrapWidth : boxWidth;
        width = (short) realWidth;
        height = (short) left;
        placeContent(getFont(), (short) x, y, (short) left, lineBottom, (short) realWidth, dimensions);
        // A set clip height overrides the computed bottom
        if (clipHeight > 0) {
            // For example, with y 100 and clipHeight 30, both bottom values become 130, whatever
            // the content measured.
            dimensions[1] = dimensions[2] = y + clipHeight;
        }
        // Set before the absolute override below, so an absolutely placed widget still counts as
        // laid out and gets painted.
        laidOut = true;
        if (hasAbsolutePosition()) {
            // Absolute position overrides the computed values
            startX = absoluteX;
            startY = absoluteY;
            // An absolutely placed widget takes no space in the flow: the outputs go back to the
            // incoming x and y.
            dimensions[0] = x;
            dimensions[1] = dimensions[2] = y;
        }
    }

    /**
     * Places the content at the given start position
     */
    public void placeContent(Font font, short startX, int startY, short left, int lineBottom, short boxWidth, int[] dimensions) {
        this.startX = startX;
        this.startY = startY;
        dimensions[0] = startX;
        dimensions[1] = dimensions[2] = startY + getContentWidth();
    }

    /**
     * Invalidate content width/height from last layout call
     */
    public void invalidateLayout() {
    }

    /**
     * Does this point fall inside widget x and y ranges?
     */
    public final boolean containsPoint(int x, int y, int screenY) {
        // For the scrolled widget the top is shifted up by the scroll offset and clamped at 0. For
        // example, startY 50 with scrollOffset 80 tests from 0. In absoluteXYMode the screenY
        // coordinate is tested instead of y.
        return IoUtil.contains(x, absoluteXYMode ? screenY : y, startX, this == container.scrollWidget ? Math.max(0, startY - container.scrollOffset) : startY, getContentHeight(), getContentWidth());
    }

    public static void flushShared() {
        sharedState.flush();
    }

    /**
     * Returns dir if the key moves out of this widget, else -1
     */
    public final int handleKey(int gameAction, int focusedDim, int maxDim, int dir) {

        // DOWN leaves when the focused position plus this widget's width passes maxDim. UP
        // leaves when the position is above 0.
        if (gameAction == Canvas.DOWN && (focusedDim + getVisibleWidth() > maxDim) ||
                gameAction == Canvas.UP && focusedDim < 0) {
            return dir;
        }
        return -1;
    }

    /**
     * Is this widget visible and has a URL attached?
     */
    public final boolean isFocusable() {
        return isEffectivelyVisible() && hasUrl();
    }

    /**
     * Invisible widgets measure 0.
     */
    public final int getVisibleWidth() {
        return isEffectivelyVisible() ? getContentWidth() : 0;
    }

    public final int getVisibleHeight() {
        return isEffectivelyVisible() ? getContentHeight() : 0;
    }

    public void notifyChanged() {
        if (!StringUtil.isEmpty(getUrl())) {
            container.addLink(this);
        }
    }

    public final boolean isFocusedAt(int x, int y, int screenY) {
        return isFocusable() && containsPoint(x, y, screenY);
    }

    public final void paintClipped(Graphics g, int clipOrigX, int clipOrigY, int bottom, int baseY, boolean focused) {
        if (!laidOut) {
            return;
        }
        g.setFont(getFont());
        // Unset offsets paint at 0.
        short x = this.xOffset == Widget.UNDEFINED ? 0 : xOffset;
        short y = this.yOffset == Widget.UNDEFINED ? 0 : yOffset;
        // Save old image clipping region and tighten within ours
        int oldClipX = g.getClipX(), oldClipY = g.getClipY(),
                oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
        // Only positive clip sizes tighten the clip, and the current translation is subtracted
        // from each size. An axis without a clip size keeps the previous clip's size.
        if (clipWidth > 0 && clipHeight > 0) {
            g.setClip(clipOrigX + startX, clipOrigY + startY,
                    clipWidth - g.getTranslateX(), clipHeight - g.getTranslateY());
        }
        else if (clipWidth > 0) {
            g.setClip(clipOrigX + startX, clipOrigY + startY,
                            clipWidth - g.getTranslateX(), oldClipHeight);
        }
        else if (clipHeight > 0) {
            g.setClip(clipOrigX + startX, clipOrigY + startY,
                            oldClipWidth, clipHeight - g.getTranslateY());
        }
        // Throwable is caught so one failing widget cannot stop the paint pass, and the clip
        // restore below always runs.
        try {
            // In absoluteXYMode the widget's own startY replaces the caller's offset as the base.
            paintContent(g, clipOrigX + x, clipOrigY + y, bottom, absoluteXYMode ? startY : baseY, focused);
        }
        catch (Throwable t) {
            MainMidlet.log("SIDP: " + t);
        }
        // Reset image clipping region
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Paints this element's content.
     */
    public void paintContent(Graphics g, int x, int y, int bottom, int baseY, boolean focused) {
    }

    /**
     * Are all images in this widget loaded and ready?
     */
    public boolean imagesReady() {
        return true;
    }

    /**
     * Content size; 0 by default.
     */
    public int getContentHeight() {
        return 0;
    }

    /**
     * Content size; 0 by default.
     */
    public int getContentWidth() {
        return 0;
    }

    public boolean hasUrl() {
        return !StringUtil.isEmpty(getUrl());
    }

    /**
     * Does this view have both defined absolute X and Y?
     */
    public final boolean hasAbsolutePosition() {
        // Both coordinates must be set. If either one still holds the marker, the widget is placed
        // by the flow layout.
        return absoluteX != UNDEFINED && absoluteY != UNDEFINED;
    }

    public final void setAbsolutePosition(short startX, short startY) {
        this.absoluteX = startX;
        this.absoluteY = startY;
    }

    /**
     * Creates an empty instance of this widget subclass
     */
    public Widget createInstance(String name) {
        return null;
    }

    /**
     * Returns a copy of this widget under a new name.
     */
    public final Widget copyAs(String newName) {
        // The base createInstance returns null, so copyAs only works on subclasses that override
        // it.
        Widget newWidget = createInstance(newName);
        newWidget.absoluteX = absoluteX;
        newWidget.absoluteY = absoluteY;
        newWidget.width = width;
        newWidget.height = height;
        newWidget.name = newName;
        newWidget.visible = visible;
        // Parent, editable, absoluteXYMode and laidOut are not copied. The copy stays unpainted
        // until it is laid out.
        newWidget.props = new TransferInfo(props);
        newWidget.container = container;
        newWidget.startX = startX;
        newWidget.startY = startY;
        newWidget.style = style;
        newWidget.xOffset = xOffset;
        newWidget.yOffset = yOffset;
        newWidget.wrapWidth = wrapWidth;
        newWidget.clipWidth = clipWidth;
        newWidget.clipHeight = clipHeight;
        return newWidget;
    }

    /**
     * GET value by name
     */
    public String getProperty(String prop) {
        return StringUtil.textEquals("motip", prop, true) ? getMotip()
                : StringUtil.textEquals("value", prop, true) ? getValue()
                : StringUtil.textEquals("url", prop, true) ? getUrl()
                : "";
    }

    /**
     * SET value by name
     */
    public void setProperty(String key, String value) {
        if (StringUtil.textEquals("url", key, true)) {
            setUrl(value);
        }
        else if (StringUtil.textEquals("motip", key, true)) {
            setMotip(value);
        }
    }

    /**
     * GET int value by name
     */
    public int getIntProperty(String key) {
        // Unknown names give 0. Unset absolute coordinates read back as -32768.
        return StringUtil.textEquals("absoluteX", key, true) ? absoluteX
                : StringUtil.textEquals("absoluteY", key, true) ? absoluteY
                : StringUtil.textEquals("absoluteXYMode", key, true) ? (absoluteXYMode ? 1 : 0)
                : StringUtil.textEquals("startX", key, true) ? startX
                : StringUtil.textEquals("startY", key, true) ? startY
                : StringUtil.textEquals("isVisible", key, true) ? (isEffectivelyVisible() ? 1 : 0)
                : StringUtil.textEquals("style", key, true) ? style
                : StringUtil.textEquals("wrapWidth", key, true) ? wrapWidth
                : StringUtil.textEquals("clipWidth", key, true) ? clipWidth
                : StringUtil.textEquals("clipHeight", key, true) ? clipHeight
                : StringUtil.textEquals("xOffset", key, true) ? xOffset
                : StringUtil.textEquals("yOffset", key, true) ? yOffset
                : StringUtil.textEquals("height", key, true) ? getContentWidth()
                : StringUtil.textEquals("areAllImagesReady", key, true) ? (imagesReady() ? 1 : 0)
                : 0;
    }

    /**
     * SET int value by name. Will repaint.
     */
    public void setIntProperty(String key, int value) {
        // Values stored into short fields are truncated; for example, 40000 becomes -25536. The XY
        // mode and offsets repaint everything, visibility goes through setVisible, other known
        // keys refresh the container, and unknown keys do nothing.
        if (StringUtil.textEquals("absoluteX", key, true)) {
            absoluteX = (short) value;
        }
        else if (StringUtil.textEquals("absoluteY", key, true)) {
            absoluteY = (short) value;
        }
        else if (StringUtil.textEquals("absoluteXYMode", key, true)) {
            absoluteXYMode = value == 1;
            BaseScreen.repaintAll();
            return;
        }
        else if (StringUtil.textEquals("startX", key, true)) {
            startX = (short) value;
        }
        else if (StringUtil.textEquals("startY", key, true)) {
            startY = value;
        }
        else if (StringUtil.textEquals("isVisible", key, true)) {
            setVisible(value == 1);
            return;
        }
        else if (StringUtil.textEquals("style", key, true)) {
            style = value;
        }
        else if (StringUtil.textEquals("wrapWidth", key, true)) {
            wrapWidth = (short) value;
            invalidateLayout();
        }
        else if (StringUtil.textEquals("clipWidth", key, true)) {
            clipWidth = (short) value;
        }
        else if (StringUtil.textEquals("clipHeight", key, true)) {
            clipHeight = (short) value;
        }
        else if (StringUtil.textEquals("xOffset", key, true)) {
            xOffset = (short) value;
            BaseScreen.repaintAll();
            return;
        }
        else if (StringUtil.textEquals("yOffset", key, true)) {
            yOffset = (short) value;
            BaseScreen.repaintAll();
            return;
        }
        else if (StringUtil.textEquals("align", key, true)) {
            // The value is ORed in at bit 2, so it can add alignment bits but never clear earlier
            // ones.
            style |= (value) << 2;
        }
        else {
            return;
        }
        container.refresh();
    }

    /**
     * Reads a type byte from the stream and creates the matching widget from the rest.
     */
    public static Widget readWidget(BaseScreen context, InputStream in) {
        // The first byte selects the widget type. An unknown type, including -1 at the end of the
        // stream, skips one block and returns null. If a constructor throws, the error is logged
        // and null is returned.
        int tagIndex = 0;
        Widget w = null;
        try {
            switch (tagIndex = in.read()) {
                case 1:
                    w = new ItemBase(context, in);
                    break;
                case 2:
                    w = new ImageItem(context, in);
                    break;
                case 3:
                    w = new ActionItem(context, in);
                    break;
                case 4:
                    w = new InputWidget(context, in);
                    break;
                case 5:
                    w = new TickerWidget(context, in);
                    break;
                case 6:
                    w = new TextItem2(context, in);
                    break;
                case 7:
                    w = new MarqueeWidget(context, in);
                    break;
                case 8:
                    w = new ActionList(context, in);
                    break;
                case 101:
                    w = new CheckBoxItem(context, in);
                    break;
                case 102:
                    w = new PageSwitcher(context, in);
                    break;
                case 103:
                    w = new EditField(context, in);
                    break;
                case 104:
                    w = new TabWidget(context, in);
                    break;
                case 107:
                    w = new BoxWidget(context, in);
                    break;
                case 109:
                    w = new AttributedText(context, in);
                    break;
                case 110:
                    w = new ImageButtonWidget(context, in);
                    break;
                case 111:
                    w = new ColorBar(context, in);
                    break;
                default:
                    IoUtil.skipBlock(in, null);
            }
        }
        catch (Exception e) {
            MainMidlet.log("SIFB: " + e);
        }
        return w;
    }

    /**
     * Writes the title block and then the value block. Nothing is written when the title is empty,
     * so the reader must handle both cases.
     */
    public void write(OutputStream os) throws IOException {
        String title;
        if (!StringUtil.isEmpty(title = getTitle())) {
            IoUtil.writeBlock(os, StringUtil.toBytes(title));
            IoUtil.writeBlock(os, StringUtil.toBytes(getValue()));
        }
    }

    public void applyField(byte fieldID, final byte[] data) {
        switch (fieldID) {
            case 80:
                name = StringUtil.fromBytes(data);
                break;
            case 81:
                style |= data[0];
                break;
            case 82:
                style |= data[0] << 2;
                break;
            case 83:
                style |= data[0] << 4;
                break;
            case 86:
                setUrl(StringUtil.fromBytes(data));
                break;
            case 87:
                setSubtext(StringUtil.fromBytes(data));
                break;
            case 88:
                wrapWidth = (short) IoUtil.bytesToInt(data);
                break;
            case 89:
                clipWidth = (short) IoUtil.bytesToInt(data);
                break;
            case 90:
                clipHeight = (short) IoUtil.bytesToInt(data);
                break;
            case 91:
                xOffset = (short) IoUtil.bytesToInt(data);
                break;
            case 92:
                yOffset = (short) IoUtil.bytesToInt(data);
                break;
            case 101:
                setCaption(StringUtil.fromBytes(data));
                break;
            case 103:
                setMotip(StringUtil.fromBytes(data));
                break;
            case 104:
                // Field 104 carries absolute X and Y together, read from offsets 0 and 2.
                absoluteX = (short) IoUtil.bytesToIntAt(data, 0);
                absoluteY = (short) IoUtil.bytesToIntAt(data, 2);
                break;
            case 105:
                // The container is not refreshed while fields are being loaded.
                setVisibleAndRefresh(data[0] == 1, false);
                break;
            case 106:
                setMode(data[0]);
                break;
            case 107:
                absoluteXYMode = (data[0]) == 1;
        }
    }

    /**
     * For Arabic or Hebrew, new widgets get style bit 8 ORed in. Widgets that already exist keep
     * their style.
     */
    public static void updateRtlStyle() {
        rtl = "ar".equals(StringUtil.language) || "he".equals(StringUtil.language);
        Widget.defaultStyle = rtl ? 8 : 0;
    }

}
