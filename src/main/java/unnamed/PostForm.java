/*
 * Holds one post: decodes its tagged fields into a VarStore and three part lists, builds its
 * widget, and writes the same fields back. The stream constructor has readInto call applyField per
 * field, then picks an ActionItem or a screen-wide ImageItem and calls rebuildForm. createTextPost
 * and createImagePost build a local placeholder with a visible status line, send the post and
 * schedule a follow-up task. setBusy, showPostFailed and showRetry swap the time item for the
 * status item. The textParts, links and notes vectors are locked while they are rebuilt or saved.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final public class PostForm implements ImageAttributes, PacketListener {
    public Widget view;

    public VarStore store = new VarStore(this);

    /**
     * Set by field 6 and written back by save; no layout step reads it.
     */
    public int typeCode;
    // display flags per part type, used when a text part carries none
    private static final byte[] TYPE_FLAGS = {
        0, 1, 10, 1, 10, 10, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Size per part style, used when a text part's size is -1; every entry is 0, so such parts get
     * size 0.
     */
    private static final int[] defaultSizes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    /**
     * Set by showPostFailed and showRetry; nothing here clears it.
     */
    public boolean failed = false;
    
    /**
     * postText, title, image and imageData are set only by the two create methods; the stream
     * constructor leaves them null.
     */
    public String postText = null;
    public String title = null;
    public Image image = null;
    public byte[] imageData = null;
    /**
     * These keep the decoded TextPart and LinkPart objects of fields 3, 16 and 4, so that save can
     * encode them again after the widgets are built.
     */
    private Vector textParts = new Vector();
    private Vector notes = new Vector();
    private Vector links = new Vector();
    /**
     * Stays null when flag 8 is set, because rebuildForm then skips the time item; setBusy and
     * refreshTime check for that.
     */
    private TextItem2 timeItem;
    private TextItem2 statusItem;
    
    /**
     * The six ImageAttributes getters return constants; no field of the post changes them.
     */
    public final byte getLayer() {
        return 3;
    }

    public final byte getAlignment() {
        return 3;
    }

    public final byte getScale() {
        return 2;
    }

    public final byte getRotation() {
        return 2;
    }

    public final byte getOpacity() {
        return 0;
    }

    public final byte getQuality() {
        return 5;
    }
        
    /**
     * Defaults come before any field is read: long slot 0, overwritten by field 1, starts at -1,
     * and byte slot 1, overwritten by field 17, starts at 32.
     */
    private PostForm() {
        store.setLong((byte) 0, -1L);
        store.setByte((byte) 1, (byte) 32);

        statusItem = new TextItem2(ScreenManager.getCurrent(), Strings.lookup("Posting") + "...", 0);
        // Hidden until setBusy(true), a failure message or a create method shows it.
        statusItem.setVisible(false);
        statusItem.fontColor = 0xBB00;
    }

    /**
     * The view whose data rebuildForm or a create method fills; its width is capped at 512 unless
     * field 14 gives another maximum.
     */
    private void initForm() {
        view = new ActionItem(ScreenManager.getCurrent());
        view.setIntProperty("xMargin", 0);
        ((ActionItem)view).setMaxWidth(512);
        ((ActionItem)view).setPadding((byte)AccountEntry.getAvatarSize());
        ((ActionItem)view).columns = 8;
        view.setUrl("sleep?ms=0");
        view.setOwner(this);
    }
    
    /**
     * The URL goes in as the item's text; the region is the screen width with height 0.
     */
    private void initImageView(String url) {
        view = new ImageItem(ScreenManager.getCurrent(), (Image) null);
        ((ImageItem)view).setWrap(false);
        ((ImageItem)view).setText(url);
        ((ImageItem)view).setRegion(0, 0, BaseScreen.screenWidth, 0);
        ((ImageItem)view).cropped = false;
        view.setUrl("sleep?ms=0");
        view.setOwner(this);
    }
    
    public PostForm(InputStream in) {
        this();
        // All fields are applied here, so the store and part lists are complete before the view is
        // chosen and the tag is set.
        IoUtil.readInto(in, this);

        // A non-empty string 2, an image URL, turns the post into one picture as wide as the
        // screen. rebuildForm then does nothing, since the view is not an ActionItem.
        if (StringUtil.isEmpty(store.getString((byte) 2))) {
            initForm();
        } else {
            initImageView(store.getString((byte) 2));
        }

        ((Sized)view).setTag(-(((long)store.getByte((byte) 1) << 56) | (store.getLong((byte) 1) / 1000L)));

        Vector files;
        // Object slot 2 holds the FileRecords of field 13; each runs initTitle only after every
        // field is in.
        if ((files = (Vector)store.getObject((byte) 2)) != null) {
            for (int i = 0; i < files.size(); i++) {
                ((FileRecord)files.elementAt(i)).initTitle();
            }
        }
        
        rebuildForm();
    }
    
    /**
     * Busy shows the status item and hides the time item; not busy does the reverse. Loading is
     * switched off around the relayout and on again afterwards.
     */
    public final void setBusy(boolean busy) {
        ScreenManager.getCurrent().setLoading(false);

        if (timeItem != null) {
            timeItem.setVisible(!busy);
        }
        
        if (statusItem != null) {
            statusItem.setVisible(busy);
        }
        
        view.invalidateLayout();
        ScreenManager.getCurrent().setLoading(true);
    }
    
    /**
     * Both failure paths mark the post failed and show the status line, each with its own message.
     */
    public final void showPostFailed() {
        failed = true;
        statusItem.setText(Strings.lookup("Posting failed"));
        setBusy(true);
    }
    
    public final void showRetry() {
        failed = true;
        statusItem.setText(Strings.lookup("Please try again"));
        setBusy(true);
    }
    
    /**
     * Routes each tag to a store slot. Longs: 1 to slot 0, 127 and 9 to slot 1. Strings: 2, 5 and
     * 15 to slots 0, 1 and 2. Ints: 7 to 0, 11 to 1, 14 to 2. Bytes: 12 to 0, 17 to 1. Objects: 3,
     * 4 and 16 become widget vectors in slots 0, 1 and 4, 13 becomes FileRecords in slot 2, and 10
     * is kept raw in slot 3. Any other tag is ignored.
     */
    public final void applyField(byte tag, byte[] data) throws IOException {
        ByteArrayInputStream din;
        switch (tag) {
        case 1:
            store.setLong((byte) 0, IoUtil.decodeLong(data));
            break;
        case 127:
            // Field 127 carries absolute seconds, stored as milliseconds, so 1000 becomes 1000000.
            store.setLong((byte) 1, 1000L * IoUtil.decodeSeconds(data));
            break;
        case 9:
            // Field 9 carries an age in seconds. 60 stores the current time minus 60000 ms. It
            // shares slot 1 with field 127, so whichever comes later in the stream wins.
            store.setLong((byte) 1, System.currentTimeMillis() - 1000L * IoUtil.decodeSeconds(data));
            break;
        case 2:
            store.setString((byte) 0, StringUtil.decode(data));
            break;
        case 5:
            store.setString((byte) 1, StringUtil.decode(data));
            break;
        case 3:
            din = new ByteArrayInputStream(data);
            store.setObject((byte) 0, readItems(din, textParts));
            din.close();
            break;
        case 4:
            din = new ByteArrayInputStream(data);
            store.setObject((byte) 1, readLinks(din));
            din.close();
            break;
        case 6:
            typeCode = IoUtil.decodeInt(data);
            break;
        case 12:
            // Only the first byte is kept; an empty payload throws ArrayIndexOutOfBoundsException.
            store.setByte((byte) 0, data[0]);
            break;
        case 17:
            store.setByte((byte) 1, data[0]);
            break;
        case 7:
            store.setInt((byte) 0, IoUtil.decodeInt(data));
            break;
        case 11:
            store.setInt((byte) 1, IoUtil.decodeInt(data));
            break;
        case 15:
            store.setString((byte) 2, StringUtil.decode(data));
            break;
        case 16:
            din = new ByteArrayInputStream(data);
            store.setObject((byte) 4, readItems(din, notes));
            din.close();
            break;
        case 14:
            store.setInt((byte) 2, IoUtil.decodeInt(data));
            break;
        case 10:
            store.setObject((byte) 3, data);
            break;
        case 13:
            // The first byte is the record count, 0 to 255; an empty payload reads -1, so no
            // records are made.
            int count = (din = new ByteArrayInputStream(data)).read();
            Vector fileCache = new Vector();
            // The vector goes into the store before it is filled, so an exception from a
            // FileRecord leaves the records read so far in place.
            store.setObject((byte) 2, fileCache);
            for (int i = 0; i < count; i++) {
                fileCache.addElement(new FileRecord(this, din));
            }
            din.close();
            break;
        }
    }
    
    /**
     * Only bits 1 and 4 change the style: bit 1 adds 0x10 and bit 4 adds 1 and 2 to defaultStyle.
     * Flags 10, which are 8 plus 2, leave defaultStyle unchanged.
     */
    private static int mapFlags(byte flags) {
        int style = Widget.defaultStyle;
        if ((flags & 1) != 0) {
            style |= 0x10;
        }
        if ((flags & 4) != 0) {
            style |= 1 | 2;
        }
        return style;
    }
    
    // returns a vector of Widgets
    private static Vector readItems(InputStream in, Vector out) {
        // The parts replace out's contents while out is locked, so save never sees a half-read
        // list. One TextItem2 is made per part.
        Vector widgets = new Vector();
        int count = IoUtil.readCount(in);
        synchronized (out) {
            out.removeAllElements();
            for (int i = 0; i < count; i++) {
                TextPart part = new TextPart(in);
                out.addElement(part);

                byte flags = part.flags;
                        
                // The table is used only when the part's own flags are 0 and its style indexes it.
                // Style 2 gets flags 10, so its text is quoted below and its widget style stays
                // the default.
                if (flags == 0 && part.style >= 0 && part.style < TYPE_FLAGS.length) {
                    flags = TYPE_FLAGS[part.style];
                }
                
                int style = mapFlags(flags);

                int size = part.size;
                // -1 means no size given; a style outside the table keeps -1.
                if (size == -1 && part.style >= 0 && part.style < defaultSizes.length) {
                    size = defaultSizes[part.style];
                }

                String text = part.text;
                // The 0x10 bit prefixes a space; otherwise the 8 bit wraps the text in quotes
                // after a space, so hi becomes " "hi"".
                if ((flags & 0x10) != 0) {
                    text = " " + text;
                } else if ((flags & 8) != 0) {
                    text = " \"" + text + "\"";
                }
                // Empty URLs pass through unchanged; any other URL gets the "moapp:" prefix.
                TextItem2 item = new TextItem2(ScreenManager.getCurrent(), text, style, size, -1,
                    StringUtil.isEmpty(part.url) ? part.url : "moapp:" + part.url);
                widgets.addElement(item);
            }
        }
        // The last widget gets style bit 2; with no parts, nothing is marked.
        if (!widgets.isEmpty()) {
            ((Widget)widgets.lastElement()).addStyle(2);
        }

        return widgets;
    }
    
    /**
     * Replaces the links list with decoded LinkParts and returns one ImageItem per link, all under
     * the links lock.
     */
    private Vector readLinks(InputStream in) {
        Vector widgets = new Vector();
        short lineHeight = BaseScreen.scale(20);
        ImageItem lastItem = null;
        LinkPart part = null;
        int count = IoUtil.readCount(in);
        synchronized (links) {
            links.removeAllElements();
            // Computed once and used as the full width that proportional links share.
            int width = ActionItem.computeWidth(BaseScreen.screenWidth, BaseScreen.scale(10), Theme.get(Theme.FONT_SMALL));

            for (int i = 0; i < count; i++) {
                LinkPart link = new LinkPart(in);
                links.addElement(link);
                // The prefix is added only when missing and is written back into the LinkPart, so
                // save writes the prefixed URL.
                if (link.url != null && !(StringUtil.startsWith(link.url, "moapp:"))) {
                    link.url = "moapp:" + link.url;
                }

                ImageItem item = new ImageItem(ScreenManager.getCurrent(), (Image) null).setText(link.text);
                item = (ImageItem)item.setUrl(link.url);
                // Only the first link gets style bit 1.
                item.style = i == 0 ? (1 | Widget.defaultStyle) : Widget.defaultStyle;
                item.setWrap(false);
                
                // Kind 0 gives a fixed height of 20 scaled and no set width. Any other kind is a
                // share of the width in ten-thousandths, minus 6: kind 5000 with width 200 gives
                // 94.
                if (link.kind == 0) {
                    item.setRegion(0, 0, 0, lineHeight);
                } else {
                    item.setRegion(0, 0, width * link.kind / 10000 - 6, 0);
                }
                
                item.noBorder = true;
                widgets.addElement(item);
                lastItem = item;
                part = link;
                
            }
            
            // A lone link with nonzero flags also gets style bit 4.
            if (links.size() == 1 && part != null && lastItem != null &&
                part.flags != 0) {
                lastItem.addStyle(4);
            }
        }
        if (!widgets.isEmpty()) {
            ((Widget)widgets.lastElement()).addStyle(2);
        }
        return widgets;
    }

    public final boolean hasPostText() {
        return !StringUtil.isEmpty(postText);
    }
    
    public final boolean hasImageData() {
        return imageData != null;
    }
   
    /**
     * Tests bits of byte slot 0, which field 12 sets; the constructor never sets it, so every flag
     * starts clear.
     */
    public final boolean hasFlag(byte flag) {
        return (store.getByte((byte) 0) & flag) != 0;
    }

    /**
     * Nothing happens when flag 8 hides the time; otherwise the item is re-formatted from long
     * slot 1, then laid out and redrawn.
     */
    public final void refreshTime() {
        if (hasFlag((byte) 8)) {
            return;
        }
        if (timeItem != null) {
            timeItem.setText(TimeUtil.formatTime(store.getLong((byte) 1)));
            view.invalidateLayout();
            ScreenManager.getCurrent().redraw();
        }
    }
    
    /**
     * Writes a field count, then tag and length-prefixed bytes per field. The 15 fixed fields are
     * 1 to 7, 10 to 13, 15 to 17 and 127; field 14 is added when int slot 2 is set. Field 9 is
     * never written, so a relative time comes back as absolute field 127.
     */
    public final void save(OutputStream out) throws IOException {
        boolean hasWidth = store.hasInt((byte) 2);
        int fieldCount = 15 + (hasWidth ? 1 : 0);
        out.write(fieldCount);

        out.write(1);
        IoUtil.writeBytes(out, IoUtil.encodeLong(store.getLong((byte) 0)));

        out.write(2);
        IoUtil.writeBytes(out, StringUtil.toBytes(store.getString((byte) 0)));

        // text parts
        out.write(3);
        synchronized (textParts) {
            ByteArrayOutputStream bout;
            // Count first and then each part, the layout readItems reads back with readCount.
            IoUtil.writeCount(bout = new ByteArrayOutputStream(), textParts.size());
            for (int i = 0; i < textParts.size(); i++) {
                ((TextPart)textParts.elementAt(i)).writeTo(bout);
            }
            IoUtil.writeBytes(out, IoUtil.toBytes(bout));
        }
        
        // links
        out.write(4);
        synchronized (links) {
            ByteArrayOutputStream bout;
            IoUtil.writeCount(bout = new ByteArrayOutputStream(), links.size());
            for (int i = 0; i < links.size(); i++) {
                ((LinkPart)links.elementAt(i)).writeTo(bout);
            }
            IoUtil.writeBytes(out, IoUtil.toBytes(bout));
        }
        
        out.write(5);
        IoUtil.writeBytes(out, StringUtil.toBytes(store.getString((byte) 1)));
        
        // type
        out.write(6);
        IoUtil.writeBytes(out, IoUtil.encodeInt(typeCode));
        
        // comments
        out.write(7);
        IoUtil.writeBytes(out, IoUtil.encodeInt(store.getInt((byte) 0)));
        
        // likes
        out.write(11);
        IoUtil.writeBytes(out, IoUtil.encodeInt(store.getInt((byte) 1)));
        
        // files
        out.write(13);
        // With no file slot, a count of 0 is written; the count is one byte, matching the single
        // read in applyField.
        Vector files = store.getObject((byte) 2) == null ? new Vector() : (Vector)store.getObject((byte) 2);
        ByteArrayOutputStream bout;
        (bout = new ByteArrayOutputStream()).write(files.size());
        for (int i = 0; i < files.size(); i++) {
            ((FileRecord)files.elementAt(i)).writeTo(bout);
        }

        IoUtil.writeBytes(out, IoUtil.toBytes(bout));
        
        // time 
        out.write(127);
        // Milliseconds become whole seconds cast to int, the reverse of field 127's
        // multiplication.
        IoUtil.writeBytes(out, IoUtil.encodeInt((int)(store.getLong((byte) 1) / 1000L)));
        
        out.write(10);
        // The raw bytes of field 10 go out unchanged.
        IoUtil.writeBytes(out, (byte[])store.getObject((byte) 3));
        
        // flags
        out.write(12);
        IoUtil.writeBytes(out, new byte[] {store.getByte((byte) 0)});
        
        // width
        if (hasWidth) {
            out.write(14);
            IoUtil.writeBytes(out, IoUtil.encodeInt(store.getInt((byte) 2)));
        }

        out.write(15);
        IoUtil.writeBytes(out, StringUtil.toBytes(store.getString((byte) 2)));

        // notes
        out.write(16);
        synchronized (notes) {
            ByteArrayOutputStream noteBytes;
            IoUtil.writeCount(noteBytes = new ByteArrayOutputStream(), notes.size());
            for (int i = 0; i < notes.size(); i++) {
                ((TextPart)notes.elementAt(i)).writeTo(noteBytes);
            }
            IoUtil.writeBytes(out, IoUtil.toBytes(noteBytes));
        }
        
        out.write(17);
        IoUtil.writeBytes(out, new byte[] {store.getByte((byte) 1)});
    }
    
    /**
     * Returns at once for the image view. Otherwise it rebuilds the data in order: text parts,
     * links and notes, then the optional icon and time, the like and comment counters, and finally
     * the status item.
     */
    public final void rebuildForm() {
        if (!(view instanceof ActionItem)) {
            return;
        }

        ActionItem actionView = (ActionItem)view;

        Vector data;
        DocumentScreen screen;
        ImageItem item;
        TextItem2 text;

        Image likeIcon = Theme.get(Theme.ICON_PHOTO);
        Image commentIcon = Theme.get(Theme.ICON_CONTACT);

        (screen = ScreenManager.getCurrent()).setLoading(false);

        // String slot 0, from field 2, is the view's label.
        actionView.setLabel(store.getString((byte) 0));

        IoUtil.appendAll(data = new Vector(), (Vector)store.getObject((byte) 0));
        IoUtil.appendAll(data, (Vector)store.getObject((byte) 1));
        IoUtil.appendAll(data, (Vector)store.getObject((byte) 4));

        // Flag 4 hides the string-1 icon (an image URL). Flag 8 hides the time, and timeItem is
        // then left unset.
        if (!hasFlag((byte) 4)) {
            // Sized as a square as wide as the like icon and kept out of layout.
            item = new ImageItem(screen, null, 1);
            item.minLineHeight = (byte)Theme.LINE_HEIGHT;
            item.setText(store.getString((byte) 1));
            item.style = 1 | Widget.defaultStyle;
            item.setWrap(false);
            item.ignoreLayout = true;
            int w = likeIcon.getWidth();
            item.setRegion(0, 0, w, w);
            data.addElement(item);
            data.addElement(new TextItem2(screen, " ", 0));
        }

        if (!hasFlag((byte) 8)) {
            text = new TextItem2(screen, TimeUtil.formatTime(store.getLong((byte) 1)), 0);
            text.fontColor = 0x808080;
            data.addElement(text);
            timeItem = text;
        }

        // Items from here on are built with style 8.
        data.addElement(new TextItem2(screen, " ", 8));

        int likeCount = store.getInt((byte) 1);
        // Shown only when flag 1 is set and there are likes or flag 2 is set. 3 likes with flag 2
        // give "3+" followed by the "me" text; 0 likes with flag 2 give just the "me" text.
        if (hasFlag((byte) 1) && (likeCount > 0 || hasFlag((byte) 2))) {
            StringBuffer buf = new StringBuffer();
            if (likeCount > 0) {
                buf.append(likeCount);
                if (hasFlag((byte) 2)) {
                    buf.append('+');
                }
            }
            if (hasFlag((byte) 2)) {
                buf.append(Strings.lookup("me"));
            }
            text = new TextItem2(screen, buf.toString(), 8);
            text.fontColor = 0x3b5998;
            data.addElement(text);
            data.addElement(new TextItem2(screen, " ", 8));
            item = new ImageItem(screen, likeIcon, 8).setWrap(false);
            item.minLineHeight = (byte)Theme.LINE_HEIGHT;
            item.ignoreLayout = true;
            data.addElement(item);
            data.addElement(new TextItem2(screen, "  ", 8));
        }

        int commentCount = store.getInt((byte) 0);
        // Comment count from int slot 0 appears only when positive.
        if (commentCount > 0) {
            text = new TextItem2(screen, String.valueOf(commentCount), 8);
            text.fontColor = 0x3b5998;
            data.addElement(text);
            data.addElement(new TextItem2(screen, " ", 8));
            item = new ImageItem(screen, commentIcon, 8).setWrap(false);
            item.minLineHeight = (byte)Theme.LINE_HEIGHT;
            item.ignoreLayout = true;
            data.addElement(item);
        }

        // The status item is always added last, so setBusy can toggle it in place.
        data.addElement(statusItem);
        actionView.setData(data);

        // Int slot 2, from field 14, replaces the 512 maximum set in initForm.
        if (store.hasInt((byte) 2)) {
            actionView.maxWidth = store.getInt((byte) 2);
        }
        screen.setLoading(true);
        screen.controller.render(screen);
    }

    /**
     * Shows "Me" and the quoted text with a visible status line at once, sends the text as post
     * type 11 and schedules a PostTimeout for 30 seconds later.
     */
    final public static PostForm createTextPost(String postText) {
        PostForm form = new PostForm();
        form.postText = postText;

        form.initForm();
        // Long slot 0 becomes Long.MIN_VALUE and byte slot 1 becomes 64, so the tag set next is
        // -(2^62 plus the current seconds).
        form.store.setLong((byte) 0, (long)-1 << 63);
        form.store.setByte((byte) 1, (byte)(1 << 6));
        ((Sized)form.view).setTag(-(((long)form.store.getByte((byte) 1) << 56) | (System.currentTimeMillis() / 1000L)));

        ((ActionItem)form.view).setUrl(AppState.getInstance().account.getUserId());
        Vector items = new Vector();
        // defaultSizes[1] is 0.
        items.addElement(new TextItem2(ScreenManager.getCurrent(), Strings.lookup("Me"), 16, defaultSizes[1], -1));
        items.addElement(new TextItem2(ScreenManager.getCurrent(), " \"" + postText + "\"", 0, 0, -1));
        items.addElement(form.statusItem);
        form.statusItem.addStyle(3);
        form.statusItem.setVisible(true);
        ((ActionItem)form.view).setData(items);
        ScreenManager.getCurrent().setContent((Sized)form.view, false);

        Vector payload;
        (payload = new Vector()).addElement(postText);
        ScreenManager.getCurrent();
        ScreenManager.sendPost((byte) 11, payload, form);

        MainMidlet.core.settings.timer.schedule(new PostTimeout(form), 30 * 1000);
        return form;
    }

    /**
     * Like createTextPost, but shows a square thumbnail 20 scaled wide. It sends title, an empty
     * string and the bytes as post type 12, and schedules a PostRetry for 60 seconds later.
     */
    final public static PostForm createImagePost(byte[] data, Image img, String title) {
        final PostForm form = new PostForm();
        form.image = img;
        form.imageData = data;
        form.title = title;
        
        form.initForm();
        form.store.setLong((byte) 0, (long)-1 << 63);
        form.store.setByte((byte) 1, (byte)(1 << 6));
        ((Sized)form.view).setTag(-(((long)form.store.getByte((byte) 1) << 56) | (System.currentTimeMillis() / 1000L)));

        ((ActionItem)form.view).setUrl(AppState.getInstance().account.getUserId());
        Vector items;
        (items = new Vector()).addElement(new TextItem2(ScreenManager.getCurrent(), Strings.lookup("Me"), 16, defaultSizes[1], -1));
        
        short size = BaseScreen.scale(20);
        ImageItem imageItem;
        (imageItem = new ImageItem(ScreenManager.getCurrent(), img, 0, "sleep(0)", size)).addStyle(3);
        imageItem.setWrap(false);
        imageItem.setRegion(0, 0, size, size);
        imageItem.noBorder = true;
        items.addElement(imageItem);
        items.addElement(form.statusItem);
        form.statusItem.addStyle(3);
        form.statusItem.setVisible(true);
        ((ActionItem)form.view).setData(items);
        ScreenManager.getCurrent().setContent((Sized)form.view, false);

        Vector payload;
        (payload = new Vector()).addElement(title);
        payload.addElement("");
        payload.addElement(data);
        ScreenManager.getCurrent();
        ScreenManager.sendPost((byte) 12, payload, form);

        MainMidlet.core.settings.timer.schedule(new PostRetry(form), 60 * 1000);
        return form;
    }
}
