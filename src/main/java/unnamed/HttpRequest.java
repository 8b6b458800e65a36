package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

import dzebb.MainMidlet;

/**
 * Loads server pages into its document and sends the page-related requests (RecordSetCodec
 * types 1 open, 2 submit, 5 data, 9 images, 11 reply, 12/14 file write/read, 15 submit with a
 * text reply). Each request goes out under a fresh tag; MailService hands the reply back to the
 * deliver and dispatch methods below.
 */
public class HttpRequest extends Request {
    /**
     * Last-seen times (seconds) by contact key.
     */
    public static Hashtable lastSeen = new Hashtable();
    private static int tagCounter;

    /**
     * The screen this request loads pages into.
     */
    public DocumentScreen document;
    /**
     * Set when the document's page (or the tab page it belongs to) has a tab strip.
     */
    public PageSwitcher pageSwitcher;
    public boolean active = true;
    public boolean loading;
    public boolean showLoading = true;
    /**
     * Only the page, without its images.
     */
    public boolean isPageOnly;
    public boolean cacheable = true;
    public boolean keepAlive;
    /**
     * HTTP endpoint used while there is no connected session.
     */
    public String serverUrl;
    /**
     * URL the last page body is cached under, or null when it is not kept.
     */
    public String retainBody;
    public byte defaultMode = 1;
    private byte mode = 1;
    private boolean background;
    private ScriptVm callback;
    private Object listener;
    /**
     * Where a script host of send resumes once its data is delivered (photo.save's callback).
     */
    private int hostPc = -1;

    public HttpRequest() {
        document = new DocumentScreen(this);
    }

    public static HttpRequest create(boolean showLoading) {
        HttpRequest request = new HttpRequest();
        request.showLoading = showLoading;
        return request;
    }

    /**
     * Opens url in a new request and shows it ("_:" links).
     */
    public static void open(String url, boolean showLoading) {
        create(showLoading).open(null, url, 0, null);
    }

    /**
     * Opens an http(s) url in a new request and shows it.
     */
    public static void openUrl(String url, boolean showLoading) {
        open(url, showLoading);
    }

    public static void release(HttpRequest request) {
        if (request != null) {
            request.close(false);
        }
    }

    public final DocumentScreen newDocument() {
        return new DocumentScreen(this);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void setCallback(ScriptVm callback) {
        this.callback = callback;
    }

    public final void setDocument(DocumentScreen document) {
        this.document = document;
    }

    public final void setListener(Object listener) {
        this.listener = listener;
    }

    public final void setItems(Vector items, CommandListener listener, boolean embedded) {
        document.setItems(items, listener, embedded);
    }

    public final boolean isBusy() {
        return loading;
    }

    /**
     * The loading bar shows only for foreground loads.
     */
    public final boolean isOverlayVisible() {
        return !background;
    }

    public final boolean isReady() {
        return MainMidlet.session != null;
    }

    /**
     * True for local (setting) pages, which the left soft key leaves with Back.
     */
    public final boolean isLocal() {
        return StringUtil.startsWith(document.getBaseUrl(), "setting:");
    }

    // ---- sending

    private static synchronized String nextTag() {
        return "wr" + (++tagCounter);
    }

    /**
     * Sends one packet; its reply comes back to this request with context as the second object.
     */
    private void send(byte type, Vector fields, Object context, String url) {
        String tag = nextTag();
        MailService.getInstance().registerHandler(tag, this);
        if (MainMidlet.current.connection == null && !StringUtil.isEmpty(serverUrl)) {
            MailService.postMessage(serverUrl, null, type, fields, tag, context);
        } else {
            MailService.sendPacketWithLog(url, type, fields, tag, 1, context, true);
        }
    }

    /**
     * Loads url into screen: from the page cache unless force, else from the server (type 1).
     * A background load shows no loading bar.
     */
    public final void load(String url, Object form, DocumentScreen screen, Object state, boolean force, boolean background) {
        if (StringUtil.isEmpty(url) || screen == null) {
            return;
        }
        this.document = screen;
        this.background = background;
        retainBody = cacheable ? url : null;
        if (!force && cacheable && RecordCache.contains(url)) {
            byte[] data = RecordCache.load(url);
            if (data != null) {
                screen.setUrl(url);
                screen.loadBytes(data, true);
                return;
            }
        }
        loading = true;
        screen.setBusy(true);
        Vector fields = new Vector();
        fields.addElement(url);
        fields.addElement(form instanceof String ? (String) form : null);
        fields.addElement(new Byte(mode));
        fields.addElement(new Short((short) 0));
        fields.addElement(state instanceof byte[] ? (byte[]) state : new byte[0]);
        fields.addElement(new byte[0]);
        send((byte) 1, fields, screen, url);
        BaseScreen.repaintAll();
    }

    public final void refresh() {
        load(document.getBaseUrl(), null, document, null, true, false);
    }

    /**
     * Drops the cached copy of the current page.
     */
    public final void markStale() {
        RecordCache.remove(document.getBaseUrl());
    }

    /**
     * Opens url in the document and shows it.
     */
    public final void open(String base, String url, int flags, String form) {
        if (!StringUtil.isEmpty(base)) {
            document.setBase(base);
        }
        document.setUrl(url);
        load(url, form, document, null, false, false);
        BaseScreen.navigator.show(document, flags);
    }

    /**
     * Loads the url the document was given (setUrl) and shows it.
     */
    public final void start() {
        open(null, document.url, 0, null);
    }

    public final void close(boolean show) {
        cancel();
        setActive(false);
        WebUrlHandler.getInstance().unregisterHandle(this);
        if (show) {
            BaseScreen.player.show(document, 0);
        }
    }

    public final void cancel() {
        MailService.getInstance().removeHandlersFor(this);
        loading = false;
    }

    /**
     * Follows a link: a registered scheme goes to its handler, kind 2 opens a new request,
     * anything else loads into screen.
     */
    public final void openUrl(DocumentScreen screen, TransferInfo info, boolean show) {
        if (StringUtil.startsWith(info.title, "sendSMS?")) {
            new SmsSender(this).parseParams(info.title);
            return;
        }
        String url = screen.resolveUrl(info.title);
        Identifiable handler;
        if (StringUtil.isEmpty(url) || ((handler = BaseScreen.getHandler(url)) != null && handler.handleUrl(url))) {
            return;
        }
        if (info.kind == 2) {
            create(showLoading).open(null, url, 0, null);
            return;
        }
        screen.setUrl(url);
        load(url, null, screen, null, true, !show);
    }

    public final boolean navigate(DocumentScreen screen, NavigationAction action, boolean show) {
        if (action == null || StringUtil.isEmpty(action.url)) {
            return false;
        }
        TransferInfo info = new TransferInfo();
        info.title = action.url;
        info.kind = action.kind;
        openUrl(screen, info, show);
        return true;
    }

    /**
     * Sends the screen's form (type 2); the reply is a new page for it.
     */
    public final void submit(DocumentScreen screen) {
        this.document = screen;
        retainBody = null; // the reply is not kept as the page of the form's URL
        loading = true;
        screen.setBusy(true);
        Vector fields = new Vector();
        fields.addElement(screen);
        send((byte) 2, fields, screen, screen.submitUrl);
    }

    /**
     * Sends the screen's form (type 15); the reply text goes to handler.
     */
    public final void enqueue(DocumentScreen screen, ResultHandler2 handler) {
        Vector fields = new Vector();
        fields.addElement(screen);
        send((byte) 15, fields, handler, screen.submitUrl);
    }

    public final void enqueue(Reply reply) {
        Vector fields = new Vector();
        fields.addElement(reply.url);
        fields.addElement(StringUtil.nonNull(reply.data));
        send((byte) 11, fields, reply, reply.url);
    }

    public final void enqueueRead(UploadRequest request) {
        send((byte) 14, request.fields, request, request.url);
    }

    public final void enqueueWrite(UploadRequest request) {
        send((byte) 12, request.fields, request, request.url);
    }

    /**
     * Fetches url relative to base (type 5); the data goes to host.loadData, then a script host
     * resumes at pc.
     */
    public final void send(String base, String url, int pc, Host host) {
        hostPc = pc;
        Vector fields = new Vector();
        fields.addElement(StringUtil.nonNull(base));
        fields.addElement(url);
        fields.addElement(new Short((short) 0));
        send((byte) 5, fields, host, url);
    }

    /**
     * Requests the images of screen that are neither cached nor loaded (type 9).
     */
    public final void loadImages(DocumentScreen screen) {
        if (screen.loadPendingImages()) {
            imagesLoaded(screen);
            return;
        }
        Vector refs = new Vector();
        screen.collectRequests(refs, new Vector());
        if (refs.isEmpty()) {
            imagesLoaded(screen);
            return;
        }
        String contentId = nextTag();
        synchronized (RecordSetCodec.pendingValues) {
            RecordSetCodec.pendingValues.addElement(contentId);
            RecordSetCodec.pendingValues.addElement(screen.getFullUrl());
            RecordSetCodec.pendingValues.addElement(new Boolean(true));
        }
        Vector fields = new Vector();
        fields.addElement(contentId);
        fields.addElement(new Byte(mode));
        for (int i = 0; i < refs.size(); i++) {
            fields.addElement(refs.elementAt(i));
        }
        send((byte) 9, fields, screen, screen.getBaseUrl());
    }

    private void imagesLoaded(DocumentScreen screen) {
        if (screen.scriptVm != null) {
            screen.scriptVm.fireImagesLoaded();
        }
        Object handler = screen.getEventHandler((byte) 9);
        if (handler instanceof ScriptVm && handler != screen.scriptVm) {
            ((ScriptVm) handler).fireImagesLoaded();
        }
        if (callback != null) {
            callback.fireImagesLoaded();
        }
    }

    // ---- replies (from MailService.handle)

    public final void deliverBytes(String tag, byte[] data, DocumentScreen screen) {
        loading = false;
        if (screen == null) {
            screen = document;
        }
        screen.loadBytes(data, true);
    }

    /**
     * Called by the screen after a page was parsed: keeps the body, notes the tab strip and
     * fetches the images.
     */
    public final void storeResponse(DocumentScreen screen, byte[] data) {
        loading = false;
        if (data != null && retainBody != null) {
            RecordCache.store(retainBody, data);
        }
        PageSwitcher switcher = screen.getLeadingBlock();
        if (switcher != null) {
            pageSwitcher = switcher;
        }
        if (isPageOnly) {
            imagesLoaded(screen);
        } else {
            loadImages(screen);
        }
        if (listener instanceof DataHandler) {
            ((DataHandler) listener).handleData(null, screen, data);
        }
        if (listener instanceof ResultHandler2) {
            ((ResultHandler2) listener).onResponse(screen.getBaseUrl());
        }
    }

    /**
     * Shows an embedded screen again: its images were released on hide.
     */
    public final void showScreen(DocumentScreen screen) {
        document = screen;
        setActive(true);
        if (!isPageOnly) {
            loadImages(screen);
        }
    }

    /**
     * Re-lays out a locally built screen and fetches its images.
     */
    public final void render(DocumentScreen screen) {
        screen.relayout();
        loadImages(screen);
        screen.setLoading(false);
    }

    public final void deliverHost(Vector values, Host host) {
        if (host != null) {
            host.loadData((String) values.elementAt(1), (byte[]) values.elementAt(2));
        }
        if (host instanceof ScriptVm && hostPc >= 0) {
            ScriptVm vm = (ScriptVm) host;
            vm.jumpToEnd();
            vm.state.pc = hostPc;
            vm.run();
        }
    }

    /**
     * values: content id, then a table of image URL to Image.
     */
    public final void deliverValues(String tag, Vector values, DocumentScreen screen) {
        if (screen == null) {
            screen = document;
        }
        Hashtable images = (Hashtable) values.elementAt(1);
        for (java.util.Enumeration e = images.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            screen.resolvedKeys.put(key, key);
        }
        screen.applyImages(images, null);
        screen.updateLayout();
        BaseScreen.repaintAll();
        imagesLoaded(screen);
    }

    /**
     * values: two strings, a third string and data for the screen's own handling.
     */
    public final void deliverApp(Vector values, BaseScreen screen) {
        if (screen instanceof DocumentScreen) {
            ((DocumentScreen) screen).loadBytes((byte[]) values.elementAt(3), true);
        }
    }

    public static void dispatchReply(Vector values, Reply reply) {
        if (reply != null) {
            reply.deliver((String) values.elementAt(1));
        }
    }

    public static void dispatchUpload(Vector values, UploadRequest request) {
        if (request != null) {
            request.status = ((Byte) values.elementAt(0)).byteValue();
            request.finish();
        }
    }

    /**
     * values: status, offset, total size, data.
     */
    public static void dispatchUploadProgress(Vector values, UploadRequest request) {
        if (request != null) {
            request.status = ((Byte) values.elementAt(0)).byteValue();
            request.totalSize = ((Integer) values.elementAt(2)).intValue();
            request.data = (byte[]) values.elementAt(3);
            request.finish();
        }
    }
}
