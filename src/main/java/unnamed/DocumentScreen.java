/*
 * Fills a screen's widget list from a binary stream, resolves and caches the images those widgets
 * point to, and writes form submissions back out. loadBytes wraps the bytes in a buffered stream
 * and calls loadStream, which resets the screen, reads the header, then reads widgets. loadBytes
 * then tags the text items, scrolls to any anchor, hands the data to the controller, lays out and
 * starts any script VM on a new thread. Images take two passes: gatherImageKeys splits wanted URLs
 * into ImageCache hits and misses, ByteCache.fetch is asked for the misses, and resolveImages puts
 * the results onto the widgets, while resolvedKeys marks what is done. handleRequest records a
 * submit target in the submit fields, which writeSubmit reads and clears. Pointer and key input
 * and overlay painting go to the controller's page switcher first when one is set.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * loadStream and loadBytes synchronize on the instance, while onStart uses the separate lock
 * object, so the two do not block each other.
 */
public class DocumentScreen extends BaseScreen {
    public static final Command refreshCommand = new MenuCommand("Refresh", 1, 1);
    public static final Command exitCommand = new MenuCommand("Exit", 1, 10000);
    /**
     * The priority is one below the separator's and both come from anchorCommand, so the two keep
     * a fixed order next to it.
     */
    public static final Command homeCommand = new MenuCommand("Home Screen", 1, anchorCommand.getPriority() - 101);
    public static final Command separatorCommand = new MenuCommand("-", 1, anchorCommand.getPriority() - 100);
    /**
     * Loads, refreshes, submits and navigates for this screen; its pageSwitcher and busy state
     * also steer input handling and painting.
     */
    public HttpRequest controller;

    /**
     * Guards only the controller.setActive call in onStart.
     */
    private Object lock = new Object();

    /**
     * Set by markReloadPending and cleared by loadBytes only when widgets were read. onShow
     * refreshes only while it is set, the list is empty and the controller is idle.
     */
    private boolean reloadPending = false;
    
    /**
     * Image keys already handled by loadPendingImages, each stored as both key and value.
     * getUnloadedKey treats these as loaded, so collectImageRequests does not queue them again.
     * The table is cleared by reset and by onHide.
     */
    public Hashtable resolvedKeys = new Hashtable();
    /**
     * Set from the clicked item's caption in handleRequest and cleared in writeSubmit.
     */
    public String submitAction;
    /**
     * When set, writeSubmit writes this item instead of the screen's items and then clears it.
     */
    public ImageItem pendingForm;
    /**
     * Used together with binaryData: when both are present and no pendingForm is set, writeSubmit
     * sends a "mobinary:" name and a data block instead of the items.
     */
    public String binaryName;
    public byte[] binaryData;
    /**
     * Normalized subtext of the submit item. isSubmitTarget writes only items whose normalized
     * subtext contains it.
     */
    public String submitHash;
    /**
     * These three, along with submitItem, decide in handleRequest whether a submit goes out.
     * writeSubmit clears all four once they are written.
     */
    public String submitUrl;
    public String submitMethod;
    public Widget submitItem;

    /**
     * Looked up once when the class loads and drawn in paintStatus while loading.
     */
    private static final String loadingText = Strings.get("Loading");

    public static final Command handlerMenuCommand = new MenuCommand("Handler Menu", 1, 1);

    public DocumentScreen(HttpRequest controller) {
        super("", null, false);
        this.controller = controller;
    }

    public final String getTitle() {
        // A single space is the fallback passed to StringUtil.orDefault when there is no title of
        // its own.
        return StringUtil.orDefault(super.getTitle(), " ");
    }

    public void addCommands(Vector cmds) {
        // Embedded screens add no menu commands at all.
        if (embedded) return;

        // Commands are added in this order, but the menu order comes from their priorities:
        // handler menu and refresh share priority 1.
        addCommand(cmds, handlerMenuCommand);
        addCommand(cmds, refreshCommand);
        addCommand(cmds, separatorCommand);

        addCommand(cmds, homeCommand);
    }

    public final String getSubtitle() {
        return null;
    }

    public final boolean isSecure() {
        return false;
    }

    public void onStart() {
        synchronized (lock) {
            // The embedded "Back" action in handleFireKey ends up here.
            controller.setActive(false);
        }
    }

    public final String getFullUrl() {
        // The screen's own URL wins, and the base URL is the fallback.
        return StringUtil.orDefault(super.url, getBaseUrl());
    }

    /**
     * Drops the image from each image item and action item and releases its ImageCache entry,
     * recursing into action-item children. A null vector is ignored, and each vector is locked
     * while it is walked.
     */
    public static void releaseImages(Vector items) {
        if (items == null) return;

        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Widget item = (Widget)items.elementAt(i);
                if (item instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem)item;
                    imageItem.setImage(null);
                    ImageCache.release(imageItem.getImageUrl());
                } else if (item instanceof ActionItem) {
                    ActionItem actionItem = (ActionItem)item;
                    actionItem.setIconImage(null);
                    ImageCache.release(actionItem.getImageUrl());
                    releaseImages(actionItem.children);
                }
            }
        }
    }

    public final void onHide() {
        super.onHide();

        // Only an embedded screen with no page switcher frees its images. Clearing resolvedKeys
        // makes those URLs count as unloaded again, so they are requested again later.
        if (embedded && (controller.pageSwitcher == null)) {
            releaseImages(items);
            resolvedKeys.clear();
        }
    }

    public final void markReloadPending() {
        reloadPending = true;
    }

    public void onShow() {
        super.onShow();

        // All three conditions must hold: nothing loaded yet, the controller not busy, and a
        // reload marked.
        if (items.isEmpty() && !controller.isBusy() && reloadPending) {
            controller.refresh();
        }
        // A page switcher at the head of the list receives a zero key code each time the screen is
        // shown.
        if (getLeadingBlock() != null) {
            getLeadingBlock().handleKey((byte)0);
        }
        // Same condition as in onHide: an embedded screen with no page switcher asks the
        // controller to show it.
        if (embedded && (controller.pageSwitcher == null)) {
            controller.showScreen(this);
        }
    }

    /**
     * Returns the first item only when it is a PageSwitcher, and null for an empty list or any
     * other first item.
     */
    public final PageSwitcher getLeadingBlock() {
        synchronized (items) {
            if (items.isEmpty()) {
                return null;
            }

            Widget firstItem = (Widget)items.firstElement();
            if (!(firstItem instanceof PageSwitcher)) {
                return null;
            }

            return (PageSwitcher)firstItem;
        }
    }

    private void parseStream(InputStream stream) {
        // Reads the header into this screen. setUrl is then called with the unchanged URL, which
        // removes the Registry entry and puts it back, rebuilt from the current pendingUrl.
        IoUtil.readInto(stream, this);
        setUrl(super.url);
    }

    /**
     * Replaces the content from a stream: reset, parse the header, and return at once when
     * readWidgets is false, so only the header is read. Otherwise widgets are read until the
     * stream runs dry or loading is cleared.
     */
    public final synchronized void loadStream(InputStream stream, boolean readWidgets) {
        try {
            // Keeps the last MarqueeWidget read; only that one gets a VM below.
            MarqueeWidget script = null;

            // reset clears resolvedKeys and drops any cached record for the base URL before new
            // content is parsed.
            this.reset();
            parseStream(stream);

            if (!readWidgets) return;

            // When flag bit 0x4000 is set and no screen is active, MainMidlet.ensureScreen is
            // called before any widget is read.
            if ((MainMidlet.activeScreen == null) && (flags & 0x4000) != 0) {
                MainMidlet.ensureScreen();
            }

            // This flag is also the loop condition, so clearing it elsewhere stops the read at the
            // next widget.
            this.loading = true;

            // In legacy mode every non-empty text item goes through Phrase.appendWithSmileys, not
            // just bold ones or ones inside an open group.
            boolean legacyMode = this.shouldPreserveOrder();
            // While listItems is non-null, widgets after a group-start ActionItem go into that
            // item's children instead of the top-level list. insideList records whether the group
            // was open.
            boolean insideList = false;
            Vector listItems = null;

            // Reading stops when the stream reports nothing more available or when loading is
            // cleared.
            while ((stream.available() > 0) && this.loading) {
                Widget current = Widget.readWidget(this, stream);
                // A null widget is skipped, and the loop checks availability again.
                if (current == null) continue;

                // A PageSwitcher is added and ends the read, so nothing after it in the stream is
                // parsed.
                if (current instanceof PageSwitcher) {
                    this.addItem(current);
                    break;
                } else if (current instanceof TextItem2) {
                    TextItem2 textItem = (TextItem2)current;
                    // A negative fontColor means unset. Linked text takes defaultFontColor when
                    // that is set. Otherwise, including all unlinked text, it takes
                    // defaultSelectedColor when that is non-negative. For example, with
                    // defaultFontColor -1 and defaultSelectedColor 0x0000ff, a linked item gets
                    // 0x0000ff.
                    if (textItem.fontColor < 0) {
                        if ((defaultFontColor >= 0) && !StringUtil.isEmpty(current.getUrl())) {
                            textItem.fontColor = defaultFontColor;
                        } else if (defaultSelectedColor >= 0) {
                            textItem.fontColor = defaultSelectedColor;
                        }
                    }

                    // Text with an empty string never goes this way and is added whole below. The
                    // phrase pieces go into the open group's vector if there is one, otherwise
                    // into items.
                    if ((legacyMode || textItem.bold || ((listItems != null) && insideList)) &&
                        !StringUtil.isEmpty(textItem.text)) {
                        Phrase.appendWithSmileys(this,
                                   listItems == null ? items : listItems,
                                   textItem.text, -1, -1, textItem.style,
                                   textItem.fontColor, textItem.backgroundColor,
                                   textItem.getUrl(), false, textItem);
                    } else {
                        if (listItems == null) {
                            addItem(textItem);
                        } else {
                            // Group members bypass addItem, so refresh is called on them here.
                            listItems.addElement(textItem);
                            textItem.refresh();
                        }
                    }
                } else if (current instanceof ActionItem) {
                    ActionItem actionItem = (ActionItem)current;
                    // A group start always creates a new child vector, even while another group is
                    // open, and the group item itself is added to the top-level list.
                    if (actionItem.isGroupStart()) {
                        insideList = actionItem.isGroupOpen();
                        listItems = new Vector();
                        actionItem.setChildren(listItems);
                        addItem(actionItem);
                    } else if (listItems != null) {
                        insideList = false;
                        listItems = null;
                    } else {
                        addItem(actionItem);
                    }
                } else if (listItems == null) {
                    // Top-level image items are followed at once by the image items they detach;
                    // each detached element is cast to ImageItem.
                    if (current instanceof ImageItem) {
                        addItem(current);
                        Vector furtherItems = ((ImageItem)current).detachChildren();
                        if (furtherItems != null) {
                            for (int j = 0; j < furtherItems.size(); j++) {
                                ImageItem imageItem = (ImageItem)furtherItems.elementAt(j);
                                addItem(imageItem);
                            }
                        }
                    } else {
                        addItem(current);
                    }
                } else {
                    // Inside a group, other widgets are appended to the children and refreshed,
                    // since addItem is not used.
                    listItems.addElement(current);
                    current.refresh();
                }

                // Image buttons are deselected and queued in deferred wherever they were placed,
                // grouped or not.
                if (current instanceof ImageButtonWidget) {
                    ((ImageButtonWidget)current).setSelected(false);
                    deferred.addElement(current);
                } else if (current instanceof MarqueeWidget) {
                    script = (MarqueeWidget)current;
                }
            }

            // The VM is built from the script's data here but is started only in loadBytes, after
            // layout.
            if (script != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(script.data);

                this.scriptVm = new ScriptVm(this, bais);

                bais.close();
            }
        } catch (Throwable t) {
            // Any Throwable, checked or not, is rethrown unchanged through sneakyThrow, so the
            // method needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    public final synchronized void loadBytes(byte[] data, boolean readWidgets) {
        try {
            // Null or empty data does nothing, so reloadPending stays as it was.
            if ((data == null) || (data.length == 0)) return;

            long ts = System.currentTimeMillis();

            MainMidlet.trackBytes(data.length);

            InputStream input = IoUtil.buffered(new ByteArrayInputStream(data));

            // Busy is cleared before parsing; applyImages also clears busy before resolving
            // images.
            this.setBusy(false);
            
            loadStream(input, readWidgets);

            input.close();

            // When the controller keeps no body, storeResponse below receives null instead of the
            // bytes.
            if (controller.retainBody == null) {
                data = null;
            }

            synchronized (items) {
                // Bit 0x20 is set on top-level text items only; text inside group children is left
                // as it is.
                for (int i = 0; i < items.size(); i++) {
                    Widget item = (Widget)items.elementAt(i);
                    if (item instanceof TextItem2) {
                        ((TextItem2)item).style |= 0x20;
                    }
                }
            }

            // A fragment in the base URL scrolls to its anchor.
            if (StringUtil.normalize(getBaseUrl()).indexOf('#') >= 0) {
                // The whole base URL, fragment included, is passed to scrollToAnchor.
                scrollToAnchor(getBaseUrl());
            }

            // Logs the elapsed milliseconds, the item count and the base URL.
            MainMidlet.log((System.currentTimeMillis() - ts) + "ms. " + items.size() + " : " + getBaseUrl());

            // The order is response storage, screen refresh, then relayout, so the script thread
            // below starts on a screen that is laid out.
            controller.storeResponse(this, data);
            refreshScreen(true, false);
            super.relayout();

            // A header-only load leaves the reload mark set, so a later onShow can still refresh.
            if (readWidgets) {
                reloadPending = false;
            }

            startScriptThread();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Each call starts a new Thread on whatever scriptVm is set at that time; nothing happens when
     * it is null.
     */
    private void startScriptThread() {
        ScriptVm vm;
        if ((vm = this.scriptVm) != null) {
            Thread thread = new Thread(vm);

            thread.start();
        }
    }

    public final void requestLoad(boolean force, boolean background) {
        // The load uses the base URL together with the stored form data and pending state.
        this.controller.load(getBaseUrl(), super.formData, this, pendingState, force, background);
    }

    /**
     * Returns true when the command was handled. The fixed commands are matched by identity first.
     * A MenuCommand of type 2 whose target is an ActionList, ActionItem or TextItem2 goes to
     * handleRequest. Any other Widget target is notified of a change. Anything else returns false.
     */
    public boolean commandAction(Command cmd, Displayable displayable) {
        boolean handled = false;
        MenuCommand mc;
        if (cmd == refreshCommand) {
            // Marks the content stale, then forces a load in the background.
            controller.markStale();
            requestLoad(true, true);
        } else if (cmd == handlerMenuCommand) {
            UrlBuilder.instance.showHandlerMenu();
        } else if (cmd == exitCommand) {
            MainMidlet.instance.destroyApp(true);
        } else if (cmd == homeCommand) {
            homeScreen.goHome();
        } else if (cmd instanceof MenuCommand) {
            mc = (MenuCommand)cmd;
            if ((mc.type == 2) && (mc.target instanceof ActionList)) {
                handleRequest((ActionList)mc.target);
            } else if ((mc.type == 2) && (mc.target instanceof ActionItem)) {
                handleRequest((ActionItem)mc.target);
            } else if ((mc.type == 2) && (mc.target instanceof TextItem2)) {
                handleRequest((TextItem2)mc.target);
            } else if (!(mc.target instanceof Widget)) {
                return handled;
            } else {
                ((Widget)mc.target).notifyChanged();
            }
        } else {
            return handled;
        }
        return true;
    }

    /**
     * Local handling wins. An enabled Toggleable records the submit target, with the URL
     * defaulting to the base URL and the method to GET. A submit goes out whenever a submit item,
     * a URL and a method are all set.
     */
    public boolean handleRequest(Widget item) {
        // When handleLocally consumes the item, no submit fields are touched.
        if (handleLocally(item)) {
            return true;
        }

        if ((item instanceof Toggleable) && ((Toggleable)item).isEnabled()) {
            // The URL falls back to the base URL and the method falls back to "GET".
            this.submitUrl = StringUtil.orDefault(item.getUrl(), getBaseUrl());
            this.submitAction = item.getCaption();
            this.submitMethod = StringUtil.orDefault(((Toggleable)item).getLabel(), "GET");
            this.submitHash = StringUtil.normalize(item.getSubtext());
            this.submitItem = item;
        }

        // The check uses the stored fields, not only this item. A target recorded earlier and not
        // yet written by writeSubmit makes this branch submit for any later item that is not
        // handled locally. Once writeSubmit clears submitItem, such an item goes to handleWidget
        // instead.
        if ((submitItem != null) && (StringUtil.isEmpty(submitUrl) == false) && (StringUtil.isEmpty(submitMethod) == false)) {
            MainMidlet.log(submitUrl + " " + submitMethod);
            controller.submit(this);
            return true;
        }
        return super.handleWidget(item);
    }

    /**
     * A clicked submit button (an enabled Toggleable) sends the form.
     */
    public void activate(Widget w) {
        // Only enabled Toggleables go through the submit path; everything else is activated by the
        // base class.
        if ((w instanceof Toggleable) && ((Toggleable)w).isEnabled()) {
            handleRequest(w);
        } else {
            super.activate(w);
        }
    }

    public final boolean navigateTo(NavigationAction action) {
        // Any load in progress is cancelled before navigating.
        controller.cancel();
        return controller.navigate(this, action, true);
    }

    public void reset() {
        super.reset();

        resolvedKeys.clear();

        // A cached screen also loses its RecordCache entry for the base URL.
        if (super.isCached()) {
            RecordCache.remove(getBaseUrl());
        }
    }

    public void resetSilently() {
        this.reset();
    }

    /**
     * Returns the ImageCache entry for the key when there is one. Otherwise a byte[] source is
     * decoded from offset 4, skipping its first four bytes, and a String source is passed to
     * Image.createImage. Any other source gives null. Every error, including OutOfMemoryError, is
     * logged and returns null.
     */
    public static Image loadImage(String key, Object source, boolean cache) {
        Image result = null;
        try {
            Image cached = ImageCache.get(key);
            if (cached != null) {
                return cached;
            }

            if (source instanceof byte[]) {
                byte[] data = (byte[])source;
                if (data == null) return null;
                result = ImageLoader.loadImage(data, 4, data.length - 4);
            } else if (source instanceof String) {
                result = Image.createImage((String)source);
            }

            // The placeholder image is never cached, even when cache is true.
            if (result != Theme.placeholderImage && cache) {
                ImageCache.put(key, result);
            }

            return result;
        } catch (OutOfMemoryError e) {
            MainMidlet.log("DI: " + e + " " + key + " " + source);
            return null;
        } catch (Throwable t) {
            MainMidlet.log("DI1: " + t + " " + key + " " + source);
            return null;
        }
    }

    /**
     * The primary table wins over the secondary; a null key returns null.
     */
    private static Object lookupResource(Hashtable primary, Hashtable secondary, String key) {
        if (key == null) return null;

        Object resource = null;

        if (primary != null) {
            resource = primary.get(key);
        }

        if ((resource == null) && (secondary != null)) {
            resource = secondary.get(key);
        }

        return resource;
    }

    /**
     * Puts the fetched images onto the widgets: each URL is resolved and looked up, and only a
     * found image replaces the current one. Action items with children are invalidated and their
     * children handled recursively, with clearLayout called again at each level. Page slots map
     * urlA, urlB and urlC to images[0], [1] and [2].
     */
    private static void resolveImages(DocumentScreen doc, Hashtable primary, Hashtable secondary, Vector items) {
        synchronized (items) {
            ActionItem item = null;
            doc.clearLayout();

            for (int i = 0; i < items.size(); i++) {
                Object obj = items.elementAt(i);

                if (obj instanceof ActionItem) {
                    item = (ActionItem)obj;

                    String url = doc.resolveUrl(item.getImageUrl());
                    Image image = (Image)lookupResource(primary, secondary, url);
                    if (image != null) {
                        item.setIconImage(image);
                    }

                    url = doc.resolveUrl(item.iconUrl);
                    image = (Image)lookupResource(primary, secondary, url);
                    if (image != null) {
                        item.thumbnailImage = image;
                    }

                    url = doc.resolveUrl(item.getOverlayUrl());
                    image = (Image)lookupResource(primary, secondary, url);
                    if (image != null) {
                        item.setOverlayImage(image);
                    }

                    Vector children;
                    if ((children = item.children) != null) {
                        item.invalidate();
                        resolveImages(doc, primary, secondary, children);
                    }
                } else if (obj instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem)obj;

                    String url = doc.resolveUrl(imageItem.getImageUrl());
                    Image image = (Image)lookupResource(primary, secondary, url);
                    if (image != null) {
                        imageItem.setImage(image);
                    }

                    url = doc.resolveUrl(imageItem.value);
                    image = (Image)lookupResource(primary, secondary, url);
                    if (image != null) {
                        imageItem.badge = image;
                    }
                } else if (obj instanceof PageSwitcher) {
                    PageSwitcher switcher = (PageSwitcher)obj;

                    for (int k = 0; k < switcher.pages.size(); k++) {
                        Page slot = (Page)switcher.pages.elementAt(k);
                        String url = doc.resolveUrl(slot.urlA);
                        Image image = (Image)lookupResource(primary, secondary, url);
                        if (image != null) {
                            slot.images[0] = image;
                        }

                        url = doc.resolveUrl(slot.urlB);
                        image = (Image)lookupResource(primary, secondary, url);
                        if (image != null) {
                            slot.images[1] = image;
                        }

                        url = doc.resolveUrl(slot.urlC);
                        image = (Image)lookupResource(primary, secondary, url);
                        if (image != null) {
                            slot.images[2] = image;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolution runs with busy cleared, and busy is set again afterwards.
     */
    public final void applyImages(Hashtable primary, Hashtable secondary) {
        setBusy(false);
        resolveImages(this, primary, secondary, this.items);
        setBusy(true);
    }

    private String getUnloadedKey(String key) {
        // Returns null for a null key or for one already in resolvedKeys, so callers treat it as
        // nothing to load.
        return (key == null) || resolvedKeys.containsKey(key) ? null : key;
    }

    private static void queueImageRequest(String urlString, Image cached, DocumentScreen doc, Vector out, int targetWidth, int targetHeight) {
        String key;
        boolean needsLoad = false;

        // A load is needed when there is no image, when the image is the placeholder, or when a
        // positive target size differs from the current image. For example, target width 32 with a
        // current image 48 wide asks for it again at 32. A zero target is never compared.
        if ((cached == null) ||
            (cached == Theme.placeholderImage) ||
            ((targetWidth > 0) && (cached.getWidth() != targetWidth)) ||
            ((targetHeight > 0) && (cached.getHeight() != targetHeight))) {
            needsLoad = true;
        }

        // The request is keyed by the resolved URL and carries the target size; keys already in
        // resolvedKeys are left out.
        if (needsLoad && !StringUtil.isEmpty(urlString) &&
            !StringUtil.isEmpty(key = doc.getUnloadedKey(doc.resolveUrl(urlString)))) {
            NamedRef request = new NamedRef(key, targetWidth, targetHeight);
            out.addElement(request);
        }
    }

    /**
     * Walks the widgets and nested action children and adds image requests that are not already
     * queued and not in visited. Action items marked skipLoad and image items already loaded queue
     * nothing, but the children of a skipped action item are still walked.
     */
    private static void collectImageRequests(DocumentScreen doc, Vector items, Vector requests, Vector visited) {
        if (items == null) return;

        synchronized (items) {
            ActionItem actionItem = null;
            ImageItem imageItem = null;
            Vector local = new Vector();

            for (int i = 0; i < items.size(); i++) {
                Widget item = (Widget)items.elementAt(i);
                if ((item instanceof ActionItem) && !((ActionItem)item).skipLoad) {
                    actionItem = (ActionItem)item;

                    // The second argument is the image currently held for that URL, used to judge
                    // whether a load is needed.
                    queueImageRequest(actionItem.getImageUrl(), actionItem.getAltText(), doc, local, actionItem.iconWidth, actionItem.iconHeight);
                    queueImageRequest(actionItem.iconUrl, actionItem.getThumbAlt(), doc, local, 0, 0);
                    queueImageRequest(actionItem.getOverlayUrl(), actionItem.getOverlayAlt(), doc, local, actionItem.getOverlayWidth(), actionItem.overlayHeight);
                } else {
                    if ((item instanceof ImageItem) && !((ImageItem)item).loaded) {
                        imageItem = (ImageItem)item;

                        queueImageRequest(imageItem.getImageUrl(), imageItem.image, doc, local, imageItem.boxWidth, imageItem.boxHeight);
                        queueImageRequest(imageItem.value, imageItem.badge, doc, local, 0, 0);
                    } else if (item instanceof PageSwitcher) {
                        PageSwitcher switcher = (PageSwitcher)item;
                        for (int k = 0; k < switcher.pages.size(); k++) {
                            Page slot = (Page)switcher.pages.elementAt(k);
                            queueImageRequest(slot.urlA, slot.images[0], doc, local, 0, 0);
                            queueImageRequest(slot.urlB, slot.images[1], doc, local, 0, 0);
                            queueImageRequest(slot.urlC, slot.images[2], doc, local, 0, 0);
                        }
                    }
                }

                for (int j = 0; j < local.size(); j++) {
                    NamedRef ref = (NamedRef)local.elementAt(j);
                    if (ref == null) continue;
                    // A request with an empty label, or a label already in requests or visited, is
                    // dropped, so each URL is asked for at most once.
                    if (!StringUtil.isEmpty(ref.label) &&
                        !NamedRef.containsName(requests, ref.label) &&
                        !visited.contains(ref.label)) {
                        requests.addElement(ref);
                    }
                }

                // Emptied after each widget, so requests from one widget are not checked again for
                // the next.
                local.removeAllElements();

                // Children are walked after the parent's own requests are added, keeping the
                // parent first in the request order.
                if (item instanceof ActionItem) {
                    collectImageRequests(doc, ((ActionItem)item).children, requests, visited);
                }
            }
        }
    }

    /**
     * visited holds labels to leave out; requests collects the new NamedRef entries.
     */
    public final void collectRequests(Vector requests, Vector visited) {
        collectImageRequests(this, this.items, requests, visited);
    }

    /**
     * Gathers resolved URLs of missing images: ImageCache hits go into requests, the rest into
     * missing. Only when something is missing is ByteCache.fetch called with the full URL and both
     * tables. Every key that ends up in requests is marked resolved and dropped from missing
     * before images are applied. Returns true only when nothing is left missing. For example, with
     * three URLs, two cache hits and one fetched, it returns true; if the fetch fills nothing, it
     * returns false.
     */
    public final boolean loadPendingImages() {
        Hashtable requests = new Hashtable();
        Hashtable cached = new Hashtable();
        Vector missing = new Vector();

        gatherImageKeys(items, requests, missing);
        if (!missing.isEmpty()) {
            ByteCache.fetch(getFullUrl(), missing, requests, cached);
        }

        for (Enumeration e = requests.keys(); e.hasMoreElements(); ) {
            Object current = e.nextElement();
            resolvedKeys.put(current, current);
            missing.removeElement(current);
        }

        applyImages(requests, cached);
        updateLayout();

        boolean complete = missing.isEmpty();

        // The temporary tables are emptied, but resolvedKeys keeps the keys.
        requests.clear();
        missing.removeAllElements();

        return complete;
    }

    private static void fetchCachedImages(Vector keys, Hashtable out, Vector missing) {
        for (int i = 0; i < keys.size(); i++) {
            String key = (String)keys.elementAt(i);
            // Keys already found are skipped, and a miss is added to missing only once.
            if (out.containsKey(key)) continue;

            Image image;
            if ((image = ImageCache.get(key)) == null) {
                if (missing.contains(key) == false) {
                    missing.addElement(key);
                }
                continue;
            }

            out.put(key, image);
        }
    }

    private void addMissingImage(Vector keys, String urlString, Image image) {
        // Only a null or placeholder image with a non-empty URL adds a key. Unlike
        // queueImageRequest, there is no size check and resolvedKeys is not consulted.
        if (((image == null) || (image == Theme.placeholderImage)) &&
            !StringUtil.isEmpty(urlString)) {
            keys.addElement(resolveUrl(urlString));
        }
    }

    /**
     * keys is not emptied between widgets. fetchCachedImages sees every earlier key again on each
     * pass, and its containsKey and contains checks stop duplicates.
     */
    private void gatherImageKeys(Vector items, Hashtable out, Vector missing) {
        if (items == null) return;

        synchronized (items) {
            ActionItem actionItem = null;
            ImageItem imageItem = null;
            Vector keys = new Vector();

            for (int i = 0; i < items.size(); i++) {
                Widget item = (Widget)items.elementAt(i);

                if (item instanceof ActionItem) {
                    actionItem = (ActionItem)item;

                    addMissingImage(keys, actionItem.getImageUrl(), actionItem.getAltText());
                    addMissingImage(keys, actionItem.iconUrl, actionItem.getThumbAlt());
                    addMissingImage(keys, actionItem.getOverlayUrl(), actionItem.getOverlayAlt());
                } else if (item instanceof ImageItem) {
                    imageItem = (ImageItem)item;

                    addMissingImage(keys, imageItem.getImageUrl(), imageItem.image);
                    addMissingImage(keys, imageItem.value, imageItem.badge);
                } else if (item instanceof PageSwitcher) {
                    PageSwitcher switcher = (PageSwitcher)item;
                    for (int k = 0; k < switcher.pages.size(); k++) {
                        Page slot = (Page)switcher.pages.elementAt(k);
                        addMissingImage(keys, slot.urlA, slot.images[0]);
                        addMissingImage(keys, slot.urlB, slot.images[1]);
                        addMissingImage(keys, slot.urlC, slot.images[2]);
                    }
                }

                fetchCachedImages(keys, out, missing);

                if (item instanceof ActionItem) {
                    // Nested action children are gathered into the same out table and missing
                    // list.
                    gatherImageKeys(((ActionItem)item).children, out, missing);
                }
            }

            keys.removeAllElements();
        }
    }

    private boolean isSubmitTarget(Widget item) {
        // An item is written when its normalized subtext contains submitHash, unless it is a
        // Toggleable other than the submit item. So of two buttons in one form, only the clicked
        // one is sent.
        if ((StringUtil.normalize(item.getSubtext()).indexOf(this.submitHash) < 0) ||
            ((item != submitItem) && (item instanceof Toggleable))) {
            return false;
        }
        return true;
    }

    /**
     * Only the given vector is written; children of action items are not visited.
     */
    private void writeItems(Vector items, OutputStream output) throws IOException {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (isSubmitTarget((Widget)items.elementAt(i)) == false) continue;
                ((Widget)items.elementAt(i)).write(output);
            }
        }
    }

    /**
     * Writes the submit in this order: the resolved URL with a length prefix, the raw method, a
     * field count, and then tagged fields that each have a length prefix. The body comes last:
     * pendingForm, the filtered items, or a named binary block.
     */
    public final void writeSubmit(OutputStream output) {
        try {
            String resolved = resolveUrl(submitUrl);

            MainMidlet.log("Submit: " + resolved);
            IoUtil.writeLengthPrefixed(output, StringUtil.toBytes(resolved));
            IoUtil.writeRaw(output, StringUtil.toBytes(submitMethod));
            // The URL and method are cleared as soon as they are written. submitItem is cleared
            // only at the end.
            submitAction = null;
            submitMethod = null;
            submitUrl = null;

            // The count is 7 for the fields that are always written (4, 80, 81, 85, 87, 88, 89),
            // plus one each for extra and for extended mode, so it matches the tags that follow.
            output.write(7 + (StringUtil.isEmpty(extra) ? 0 : 1) + (MainMidlet.extendedMode ? 1 : 0));

            if (!StringUtil.isEmpty(extra)) {
                output.write(9);
                IoUtil.writeLengthPrefixed(output, StringUtil.toBytes(extra));
            }

            output.write(4);
            IoUtil.writeLengthPrefixed(output, StringUtil.toBytes(getBaseUrl()));

            output.write(80);
            // Four fifths of the pixel height, computed as an int and cast to short; for example,
            // a height of 320 gives 256.
            IoUtil.writeLengthPrefixed(output, IoUtil.encodeShort((short)(4 * BaseScreen.getPixelHeight() / 5)));

            output.write(81);
            // A single byte taken from MailService.versionBytes at index imageQuality.
            IoUtil.writeLengthPrefixed(output, new byte[]{MailService.versionBytes[MailService.imageQuality]});

            output.write(85);
            IoUtil.writeLengthPrefixed(output, IoUtil.encodeShort((short)BaseScreen.getPixelHeight()));

            if (MainMidlet.extendedMode) {
                output.write(86);
                IoUtil.writeLengthPrefixed(output, StringUtil.toBytes(MainMidlet.serverName));
            }

            output.write(87);
            IoUtil.writeLengthPrefixed(output, IoUtil.encodeShort((short)BaseScreen.getPixelWidth()));

            output.write(88);
            IoUtil.writeLengthPrefixed(output, IoUtil.encodeShort((short)BaseScreen.screenWidth));

            output.write(89);
            IoUtil.writeLengthPrefixed(output, IoUtil.encodeShort((short)BaseScreen.screenHeight));

            // pendingForm takes precedence over the binary upload, and both take precedence over
            // the screen's items; whichever is used is cleared after writing.
            if (pendingForm != null) {
                pendingForm.write(output);
                pendingForm = null;
            } else if ((binaryData == null) || StringUtil.isEmpty(binaryName)) {
                writeItems(items, output);
            } else {
                IoUtil.writeLengthPrefixed(output, StringUtil.toBytes("mobinary:" + binaryName));
                IoUtil.writeBlock(output, binaryData);
                binaryData = null;
                binaryName = null;
            }
            submitItem = null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void onPointerPressed(int x, int y) {
        PageSwitcher switcher;
        // The page switcher is offered the press first, and the base class handles it only when
        // the switcher declines or is absent.
        if (((switcher = controller.pageSwitcher) == null) || !switcher.handlePointer(x, y, true)) {
            super.onPointerPressed(x, y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        // Drags always go to the base class; the page switcher never sees them.
        super.onPointerDragged(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        PageSwitcher switcher;
        // Same as a press, but the switcher is told the pointer was released.
        if (((switcher = controller.pageSwitcher) == null) || !switcher.handlePointer(x, y, false)) {
            super.onPointerReleased(x, y);
        }
    }

    /**
     * With a page switcher and no active screen, LEFT and RIGHT first try to move focus.
     * They switch pages only when focus stayed put, and are consumed either way.
     */
    public final boolean onKey(int key) {
        int gameAction = toGameAction(key);
        if (controller.pageSwitcher != null) {
            if ((MainMidlet.activeScreen == null) && ((gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT))) {
                // The focus index is compared before and after the base handling to tell whether
                // focus moved.
                int savedFocus = focusIndex;
                super.onKey(key);
                if (focusIndex == savedFocus) {
                    controller.pageSwitcher.handleNavigation(gameAction);
                }
                return true;
            }
            // Other keys are offered to the switcher and consumed when it handles them; otherwise
            // the base class gets the key.
            if (controller.pageSwitcher.handleNavigation(gameAction)) {
                return true;
            }
        }

        return super.onKey(key);
    }

    public void paintStatus(Graphics g) {
        super.paintStatus(g);

        // The loading bar is drawn only while the controller is busy and its overlay is visible;
        // the spinner also needs showLoading.
        if (controller.isBusy() && controller.isOverlayVisible()) {
            if (controller.showLoading) {
                IoUtil.drawSpinner(g, this);
            }

            int barHeight = Theme.scrollImage.getHeight();
            // The bar sits above the overlay and the padding, and its second row is stacked
            // directly above. For example, screenHeight 320, overlay 40, bar 8 and padding 2 give
            // rows at y 270 and 262.
            int barY = screenHeight - getOverlayHeight() - barHeight - Metrics.getPadding();

            // The scroll image is drawn at every x from 0 to the screen width, forming two tiled
            // rows.
            for (int x = 0; x < BaseScreen.screenWidth; x++) {
                g.drawImage(Theme.scrollImage, x, barY, 0);
                g.drawImage(Theme.scrollImage, x, barY - barHeight, 0);
            }

            g.setFont(Theme.font);
            g.setColor(0xffffff);

            // "Loading" is shown only when the controller is ready or the session state is
            // non-zero; otherwise an empty string is drawn.
            String text = (controller.isReady() || ((MainMidlet.session != null && MainMidlet.session.state != 0))) ? loadingText : "";
            // Centered horizontally using the width of the theme font.
            int x = (screenWidth - g.getFont().stringWidth(text)) / 2;
            int y = barY + Theme.baselineOffset - barHeight / 2;

            g.drawString(text, x, y, 0);
        }
    }

    public final boolean hasOverlay() {
        return controller.pageSwitcher != null;
    }

    public final int getOverlayHeight() {
        // Zero without a switcher; paintStatus uses this value to place the loading bar.
        return controller.pageSwitcher != null ?
            controller.pageSwitcher.getPagesHeight() : 0;
    }

    public final void paintOverlay(Graphics g) {
        if (controller.pageSwitcher != null) {
            controller.pageSwitcher.paint(g);
        }
    }

    /**
     * Must stay in step with handleFireKey: "Back" restarts via onStart and "Hide" pauses. When
     * pausing is not allowed the key opens the menu (null shows "Menu").
     */
    public String getLeftSoftLabel() {
        // A widget being edited supplies its own value as the label, matching handleFireKey, which
        // notifies it first.
        if (activeWidget != null) return activeWidget.getValue();

        if (embedded) {
            if (controller.isReady() && controller.isLocal()) {
                return "Back";
            }
            return MainMidlet.canPause ? "Hide" : null;
        }

        return null;
    }

    /**
     * Returns false when the key is not handled, so the menu can open instead.
     */
    public boolean handleFireKey() {
        if (activeWidget != null) {
            activeWidget.notifyChanged();
            return true;
        }

        if (embedded) {
            if (controller.isReady() && controller.isLocal()) {
                onStart();
            } else if (MainMidlet.canPause) {
                MainMidlet.instance.pauseApp();
            } else {
                return false;
            }
            return true;
        }

        return false;
    }

    public void setItems(Vector items, CommandListener listener, boolean embedded) {
        // embedded is always overwritten, but a null items vector or a null listener leaves the
        // current one in place.
        this.embedded = embedded;

        if (items != null) {
            rootItems = items;
        }

        if (listener != null) {
            setCommandListener(listener);
        }
    }

    public final void setUrl(String newUrl) {
        // Keeps the Registry keyed by the current URL: the old entry is removed and a new
        // ScreenEntry is added with the resolved pendingUrl. Empty URLs are neither removed nor
        // added.
        String oldUrl = super.url;

        super.setUrl(newUrl);

        if (!StringUtil.isEmpty(oldUrl)) {
            Registry.getInstance().entries.remove(oldUrl);
        }

        if (!StringUtil.isEmpty(newUrl)) {
            Registry.getInstance().entries.put(newUrl, new ScreenEntry(newUrl, this, resolveUrl(pendingUrl)));
        }
    }

    public boolean shouldRefreshOnLoad() {
        return false;
    }

    public final boolean isVisible() {
        return true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception pass without a throws clause. The
        // RuntimeException return type lets callers write throw sneakyThrow(t), but the method
        // never returns.
        throw (T) thrown;
    }
}
