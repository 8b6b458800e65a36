package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-width row: icon, label with a status line, value at the right, an overlay icon and an
 * optional status icon. A group-start row holds the following page widgets as children, shown
 * below it while the group is open.
 *
 * Fields (type 3): 1 label, 2 value, 3 icon URL, 4 thumbnail URL, 5 overlay URL, 6 icon width and
 * height (two shorts), 7 overlay width and height, 8 flags, 9 text colour, 10 status,
 * 11 timestamp, 12 background gradient start, 13 gradient end, 14 columns.
 */
public class ActionItem extends Widget implements PacketListener, Sized {
    /** Toggle row: FIRE flips checked. */
    public static final int FLAG_TOGGLE = 256;
    /** The row opens a group of the following widgets. */
    public static final int FLAG_GROUP = 0x1000;
    /** The group starts open. */
    public static final int FLAG_GROUP_OPEN = 0x2000;
    private static final int PAD = 3;

    public Vector children;
    public int columns = 1;
    public boolean selectable = true;
    public int iconWidth, iconHeight;
    public int overlayHeight;
    private int overlayWidth;
    public String iconUrl;
    private String imageUrl, overlayUrl;
    public Image thumbnailImage;
    public Image statusIcon;
    private Image iconImage, overlayImage;
    public int maxWidth;
    public boolean skipLoad;
    private byte padding = PAD;
    private int flags;
    private boolean checked, open;
    private String label, value, status, timestamp;
    private int color = -1, gradientStart = -1, gradientEnd = -1;
    private int rowHeight, childrenHeight;
    private boolean linkStyle;

    public ActionItem(BaseScreen screen) {
        super(screen, 2);
    }

    public ActionItem(BaseScreen screen, String label, Object icon, Object overlay, String url, int style, Object value, Object data) {
        super(screen, style);
        this.label = label;
        setUrl(url);
        if (icon instanceof Image) {
            iconImage = (Image) icon;
        }
        if (overlay instanceof Image) {
            overlayImage = (Image) overlay;
        }
        if (value instanceof String) {
            this.value = (String) value;
        }
        setData(data);
    }

    public ActionItem(BaseScreen screen, InputStream in) {
        this(screen);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readInto(in, this);
    }

    public void applyField(byte field, byte[] data) {
        switch (field) {
            case 1:
                label = StringUtil.fromBytes(data);
                break;
            case 2:
                value = StringUtil.fromBytes(data);
                break;
            case 3:
                imageUrl = StringUtil.fromBytes(data);
                break;
            case 4:
                iconUrl = StringUtil.fromBytes(data);
                break;
            case 5:
                overlayUrl = StringUtil.fromBytes(data);
                break;
            case 6:
                iconWidth = IoUtil.readShort(data, 0);
                iconHeight = IoUtil.readShort(data, 2);
                break;
            case 7:
                overlayWidth = IoUtil.readShort(data, 0);
                overlayHeight = IoUtil.readShort(data, 2);
                break;
            case 8:
                setFlags(IoUtil.decodeFlags(data));
                break;
            case 9:
                color = IoUtil.toInt(data);
                break;
            case 10:
                status = StringUtil.fromBytes(data);
                break;
            case 11:
                timestamp = StringUtil.fromBytes(data);
                break;
            case 12:
                gradientStart = IoUtil.toInt(data);
                break;
            case 13:
                gradientEnd = IoUtil.toInt(data);
                break;
            case 14:
                columns = IoUtil.toInt(data);
                break;
            default:
                super.applyField(field, data);
        }
    }

    /**
     * Text width left in a row of the given width once the margins and an icon are taken off.
     */
    public static int computeWidth(int width, int margin, Object icon) {
        int w = width - 2 * margin;
        if (icon instanceof Image) {
            w -= ((Image) icon).getWidth() + margin;
        }
        return Math.max(0, w);
    }

    public final void setFlags(int flags) {
        this.flags = flags;
        open = (flags & FLAG_GROUP_OPEN) != 0;
        invalidate();
    }

    /** Sets the state of a toggle row (FLAG_TOGGLE). */
    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final boolean isGroupStart() {
        return (flags & FLAG_GROUP) != 0;
    }

    public final boolean isGroupOpen() {
        return open;
    }

    /**
     * The group's children; the vector may still be filled after this call.
     */
    public final void setChildren(Vector children) {
        this.children = children;
        invalidate();
    }

    /**
     * A feed post's widgets (PostForm): shown below the row, which stays open.
     */
    public final void setData(Vector items) {
        children = items;
        open = true;
        invalidate();
    }

    /** The feed order of a post row (PostForm): the negated time, so newer posts sort first. */
    public long tag;

    public final void setTag(long tag) {
        this.tag = tag;
    }

    public final ActionItem setAction(String url) {
        setUrl(url);
        return this;
    }

    public final void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public final void setValue(String value) {
        this.value = value;
        invalidate();
    }

    public final void setStatus(String status) {
        this.status = status;
        invalidate();
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        invalidate();
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public final void setPadding(byte padding) {
        this.padding = padding;
        invalidate();
    }

    /**
     * "url" draws the label as a link.
     */
    public final void setStyle(String name) {
        linkStyle = "url".equals(name);
    }

    /**
     * bgGradientStart / bgGradientEnd take hex colours.
     */
    public final void setStyle(String name, String hex) {
        int c = StringUtil.parseInt(hex, 16, -1);
        if ("bgGradientStart".equals(name)) {
            gradientStart = c;
        } else if ("bgGradientEnd".equals(name)) {
            gradientEnd = c;
        }
    }

    /**
     * Name used to find the row again; one is made up if the page gave none.
     */
    public final String getId() {
        if (StringUtil.isEmpty(name)) {
            name = "ai" + Integer.toHexString(hashCode());
        }
        return name;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getOverlayUrl() {
        return overlayUrl;
    }

    public final int getOverlayWidth() {
        return overlayWidth;
    }

    public final Image getAltText() {
        return iconImage;
    }

    public final Image getThumbAlt() {
        return thumbnailImage;
    }

    public final Image getOverlayAlt() {
        return overlayImage;
    }

    public final void setIconImage(Image image) {
        iconImage = image;
        invalidate();
    }

    public final void setOverlayImage(Image image) {
        overlayImage = image;
        invalidate();
    }

    /**
     * Drops the measured size so the next layout measures again.
     */
    public final void invalidate() {
        rowHeight = 0;
        if (container != null) {
            container.invalidateLayout();
        }
    }

    public void invalidateLayout() {
        rowHeight = 0;
    }

    public String getValue() {
        if ((flags & FLAG_TOGGLE) != 0) {
            return checked ? "1" : "0";
        }
        return StringUtil.nonNull(value);
    }

    public boolean hasUrl() {
        return selectable && (super.hasUrl() || isGroupStart() || (flags & FLAG_TOGGLE) != 0);
    }

    public void setIntProperty(String key, int v) {
        if (StringUtil.textEquals("xMargin", key, true)) {
            padding = (byte) v;
            invalidate();
        } else {
            super.setIntProperty(key, v);
        }
    }

    public void notifyChanged() {
        if (isGroupStart()) {
            open = !open;
            if (container != null) {
                container.relayout();
            }
            return;
        }
        if ((flags & FLAG_TOGGLE) != 0) {
            checked = !checked;
            BaseScreen.requestRepaint();
        }
        super.notifyChanged();
    }

    private Image leftImage() {
        return iconImage != null ? iconImage : thumbnailImage;
    }

    private int measure(Font font, int width) {
        Image icon = leftImage();
        int text = font.getHeight() + ((StringUtil.isEmpty(status) && StringUtil.isEmpty(timestamp)) ? 0 : Theme.smallFont.getHeight());
        int h = Math.max(text, Math.max(icon == null ? 0 : icon.getHeight(), Math.max(iconHeight, overlayImage == null ? 0 : overlayImage.getHeight())));
        return h + 2 * padding;
    }

    public void placeContent(Font font, short x, int y, short left, int bottom, short width, int[] out) {
        int w = maxWidth > 0 ? Math.min(maxWidth, width) : width;
        this.startX = x;
        this.startY = y;
        rowHeight = measure(font, w);
        int childY = y + rowHeight;
        Vector kids = children;
        if (open && kids != null) {
            int[] dims = new int[3];
            // the children flow as the page's widgets do (BaseScreen.layout), from the row's left
            int cx = x + padding, cy = childY;
            synchronized (kids) {
                for (int i = 0; i < kids.size(); i++) {
                    Widget child = (Widget) kids.elementAt(i);
                    child.parent = this;
                    child.layout(cx, cy, x + padding, childY, w - padding, dims);
                    cx = dims[0];
                    cy = dims[1];
                    childY = Math.max(childY, dims[2]);
                }
            }
        }
        childrenHeight = childY - y - rowHeight;
        out[0] = x;
        out[1] = out[2] = childY;
    }

    /**
     * Vertical extent (the widget convention).
     */
    public int getContentWidth() {
        return rowHeight + childrenHeight;
    }

    public int getContentHeight() {
        return width > 0 ? width : BaseScreen.screenWidth;
    }

    public void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        int left = x + startX;
        int top = y + startY;
        int w = getContentHeight() - startX;
        if (gradientStart >= 0 && gradientEnd >= 0) {
            GraphicsUtil.fillRect(g, left, top, w, rowHeight, gradientStart);
        }
        if (focused && hasUrl()) {
            g.setColor(Colors.focusFill);
            g.fillRect(left, top, w, rowHeight);
            g.setColor(Colors.focusBorder);
            g.drawRect(left, top, w - 1, rowHeight - 1);
        }
        int tx = left + padding;
        Image icon = leftImage();
        if ((flags & FLAG_TOGGLE) != 0) {
            icon = Theme.image(checked ? Theme.checkedId : Theme.uncheckedId);
        }
        if (icon != null) {
            g.drawImage(icon, tx, top + (rowHeight - icon.getHeight()) / 2, 0);
            tx += Math.max(icon.getWidth(), iconWidth) + padding;
        }
        int right = left + w - padding;
        if (statusIcon != null) {
            right -= statusIcon.getWidth();
            g.drawImage(statusIcon, right, top + (rowHeight - statusIcon.getHeight()) / 2, 0);
            right -= padding;
        }
        if (overlayImage != null) {
            right -= overlayImage.getWidth();
            g.drawImage(overlayImage, right, top + (rowHeight - overlayImage.getHeight()) / 2, 0);
            right -= padding;
        }
        Font font = getFont();
        g.setFont(font);
        g.setColor(focused ? Colors.SELECTED_TEXT : color >= 0 ? color : linkStyle ? 255 : Colors.DEFAULT_TEXT);
        if (!StringUtil.isEmpty(value)) {
            right -= font.stringWidth(value);
            g.drawString(value, right, top + padding, 0);
            right -= padding;
        }
        String text = StringUtil.nonNull(label);
        g.drawString(text.substring(0, StringUtil.fitChars(text, 0, text.length(), font, Math.max(0, right - tx), null)), tx, top + padding, 0);
        String second = StringUtil.isEmpty(timestamp) ? status : StringUtil.isEmpty(status) ? timestamp : timestamp + " " + status;
        if (!StringUtil.isEmpty(second)) {
            g.setFont(Theme.smallFont);
            g.drawString(second, tx, top + padding + font.getHeight(), 0);
        }
        Vector kids = children;
        if (open && kids != null) {
            synchronized (kids) {
                for (int i = 0; i < kids.size(); i++) {
                    // a hidden child (a post's status line) keeps its last layout but is not drawn
                    if (((Widget) kids.elementAt(i)).isEffectivelyVisible()) {
                        ((Widget) kids.elementAt(i)).paintClipped(g, x, y, phase, ((Widget) kids.elementAt(i)).startY, false);
                    }
                }
            }
        }
    }

    public Widget createInstance(String newName) {
        ActionItem copy = new ActionItem(container);
        copy.label = label;
        copy.value = value;
        copy.flags = flags;
        copy.imageUrl = imageUrl;
        copy.iconUrl = iconUrl;
        copy.overlayUrl = overlayUrl;
        copy.iconImage = iconImage;
        copy.overlayImage = overlayImage;
        return copy;
    }
}
