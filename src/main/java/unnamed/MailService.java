/*
 * Sends and receives RecordSetCodec requests and resolves moemail and mailto URLs. Outgoing
 * requests leave through postMessage, as an HTTP POST, or through sendPacketWithLog, over
 * MainMidlet.session. Either way a tracker object can be parked in the session under a tag.
 * Incoming tagBase packets are decoded by decode and passed to handle. handle removes the handler
 * registered for the tag and dispatches on the packet type, pairing each reply with the object
 * taken back from the session. When logLevel is non-zero and WebNoPerfMon is not "1", timing
 * records for sent requests and handled replies go out on channel 42.
 */
package unnamed;

import dzebb.MainMidlet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MailService implements Identifiable, MessageDecoder, SessionListener
{
    /**
     * Set once by the static block from WebNoPerfMon; when true, no timing records are sent to
     * channel 42.
     */
    public static boolean perfMonDisabled = false;
    private MainMidlet app;
    /**
     * Handlers keyed by request tag. Each is removed when its reply is handled, so a tag serves at
     * most one reply.
     */
    private Hashtable handlers = new Hashtable();
    public static final byte[] versionBytes = new byte[]
    {
        50, 85, 95
    };
    /**
     * Quality index from WEB_IMAGE_QUALITY_IDX, default "1"; the stored value must parse as a
     * byte.
     */
    public static int imageQuality;
    public static MailService instance;

    static
    {
        perfMonDisabled = MainMidlet.app.getString("WebNoPerfMon", "0").equals("1");
        imageQuality = Byte.parseByte(ConfigStore.getValueOrDefault("WEB_IMAGE_QUALITY_IDX", "1"));
    }

    /**
     * Registers this object as the decoder for tagBase packets and as the handler for both URL
     * schemes, and creates the web and chat singletons first.
     */
    public MailService()
    {
        this.app = MainMidlet.app;
        PacketReader.register(RecordSetCodec.tagBase, this);
        WebUrlHandler.getInstance();
        ChatService.getInstance();
        BaseScreen.registerHandler("moemail", this);
        BaseScreen.registerHandler("mailto", this);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance and register the decoder
     * once.
     */
    public static synchronized MailService getInstance()
    {
        if (instance == null)
        {
            instance = new MailService();
        }
        return instance;
    }

    public final void onSessionOpened()
    {
    }

    public final void onSessionClosed()
    {
    }

    public final void sendMessage(String to)
    {
        PersistentCache.getInstance().open(to);
    }

    /**
     * Stamps each cached contact key in HttpRequest.lastSeen with the current time in whole
     * seconds; for example, 5000 ms becomes 5. Locking entries keeps other code that holds the
     * same lock from changing the vector during the loop.
     */
    public final void markContactsSeen()
    {
        PersistentCache.getInstance().load();
        Vector entries = PersistentCache.getInstance().entries;
        synchronized (entries)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                HttpRequest.lastSeen.put(((KeyValuePair)entries.elementAt(i)).key, new Integer((int) (System.currentTimeMillis() / 1000L)));
            }
        }
    }

    /**
     * Nothing is sent for an empty target. Type 3 is not posted; its first field is opened as a
     * URL instead. For other types, the body holds the tag, the tagBase channel id and the encoded
     * packet. It is POSTed as application/octet-stream, with the "mrgkie" header only when a
     * cookie is given. Failures are logged, not thrown.
     */
    public static void postMessage(String to, String cookie, byte type, Vector fields, String tag, Object tracker)
    {
        if (StringUtil.isEmpty(to))
        {
            return;
        }
        Packet packet = new RecordSetCodec().encode(type, fields);
        if (type == 3)
        {
            Transport.openUrl((String)fields.firstElement());
            return;
        }
        if (MainMidlet.session != null)
        {
            // The tracker is stored under the tag so that handle can take it back with the reply;
            // with no session it is not kept.
            MainMidlet.session.putPendingObject(tag, tracker);
        }
        try
        {
            Hashtable headers = new Hashtable();
            if (!StringUtil.isEmpty(cookie))
            {
                headers.put("mrgkie", cookie);
            }
            headers.put("Content-Type", "application/octet-stream");
            PacketWriter httpWriter = new PacketWriter();
            httpWriter.writeString((byte)0, tag);
            httpWriter.writeInt((byte)0, RecordSetCodec.tagBase);
            httpWriter.packet = packet;
            byte[] data = httpWriter.toBytes();
            ConfigEntry config = new ConfigEntry(true, null, tag, null, to, "POST", headers, new Body(data), null);
            Transport.send(config);
        }
        catch (Exception e)
        {
            MainMidlet.log("WC.SVH: " + e);
        }
    }

    /**
     * Needs MainMidlet.session to be non-null. The start time is read before the packet is encoded
     * and sent. The timing record carries the tag, type, url and start time as message kind 1 on
     * channel 42, under the same id and with no tag or tracker.
     */
    public static void sendPacketWithLog(String url, byte type, Vector fields, String tag, int id, Object tracker, boolean logTiming)
    {
        long startTime = System.currentTimeMillis();
        Packet packet = new RecordSetCodec().encode(type, fields);
        MainMidlet.session.sendRequest(tag, RecordSetCodec.tagBase, id, packet, tracker);
        if (logTiming && !perfMonDisabled && type != 3 && MainMidlet.app.logLevel != 0)
        {
            Vector timingFields = new Vector();
            timingFields.addElement(tag);
            timingFields.addElement(new Byte(type));
            timingFields.addElement(url);
            timingFields.addElement(new Long(startTime));
            MessageBuilder logBuilder = new MessageBuilder();
            MainMidlet.session.sendRequest(null, 42, id, logBuilder.build((byte)1, timingFields), null);
        }
    }

    /**
     * For example, "mailto:x" becomes "moapp:moemail:MailTo?x", and an empty address returns
     * false. "moemail:" URLs only get "moapp:" in front; any other scheme returns false.
     */
    public final boolean handleUrl(String url)
    {
        if (StringUtil.startsWith(url, "mailto:"))
        {
            String address;
            if (StringUtil.isEmpty(address = url.substring("mailto:".length())))
            {
                return false;
            }
            return WebUrlHandler.getInstance().handleUrl("moapp:moemail:MailTo?" + address);
        }
        if (StringUtil.startsWith(url, "moemail:"))
        {
            return WebUrlHandler.getInstance().handleUrl("moapp:" + url);
        }
        return false;
    }

    public final void registerHandler(String tag, Object handler)
    {
        synchronized (handlers)
        {
            handlers.put(tag, handler);
        }
    }

    /**
     * An empty or null tag removes nothing and returns null.
     */
    public final Object unregisterHandler(String tag)
    {
        if (!StringUtil.isEmpty(tag))
        {
            return handlers.remove(tag);
        }
        return null;
    }

    /**
     * Removes every tag whose handler is this exact request object, compared by identity.
     */
    public final void removeHandlersFor(HttpRequest request)
    {
        if (request == null)
        {
            return;
        }
        synchronized (handlers)
        {
            Enumeration keys = handlers.keys();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                if (handlers.get(key) == request)
                {
                    handlers.remove(key);
                }
            }
        }
    }

    /**
     * Only tagBase packets are decoded; any other id gives null.
     */
    public final Packet decode(int id, InputStream stream) throws IOException
    {
        if (id == RecordSetCodec.tagBase)
        {
            return new RecordSetCodec().readFrom(stream);
        }
        return null;
    }

    /**
     * Packets that IoUtil.isForConnection does not match to the current connection are ignored.
     */
    public final void handle(String tag, Packet packet, int flags)
    {
        if (!IoUtil.isForConnection(packet, MainMidlet.current.connection))
        {
            return;
        }
        try
        {
            RecordSetCodec codec = (RecordSetCodec)packet;
            // Removing the handler before dispatch means a second reply with the same tag finds no
            // handler.
            Object handler = unregisterHandler(tag);
            HttpRequest httpRequest = null;
            // A ValueSink only takes type 9 values. Any other type is dropped, and no completion
            // timing is sent.
            if (handler instanceof ValueSink)
            {
                if (codec.type == 9)
                {
                    ((ValueSink)handler).handleValues(codec.values);
                }
                return;
            }
            if (handler instanceof HttpRequest)
            {
                httpRequest = (HttpRequest)handler;
            }
            // Completion timing, with the tag and current time as message kind 2 on channel 42
            // with id 1, is skipped for type 50 and for inactive requests.
            if (codec.type != 50 && (httpRequest == null || httpRequest.active) && !perfMonDisabled && MainMidlet.app.logLevel != 0)
            {
                Vector completionFields = new Vector();
                completionFields.addElement(tag);
                completionFields.addElement(new Long(System.currentTimeMillis()));
                MessageBuilder completionBuilder = new MessageBuilder();
                MainMidlet.session.sendRequest(null, 42, 1, completionBuilder.build((byte)2, completionFields), null);
            }
            Vector values = codec.values;
            // Types 1 to 14 need an HttpRequest handler and return without work when none was
            // registered. Each case casts the object taken from the session to the type it
            // expects; a cast that fails is caught and logged below.
            switch (codec.type)
            {
                case 1:
                case 2:
                    if (httpRequest != null)
                    {
                        httpRequest.deliverBytes(tag, (byte[])values.firstElement(), (DocumentScreen)MainMidlet.session.takePendingObject(tag));
                        break;
                    }
                    return;
                case 5:
                    if (httpRequest != null)
                    {
                        httpRequest.deliverHost(values, (Host)MainMidlet.session.takePendingObject(tag));
                        break;
                    }
                    return;
                case 9:
                    if (httpRequest != null)
                    {
                        httpRequest.deliverValues(tag, values, (DocumentScreen)MainMidlet.session.takePendingObject(tag));
                        break;
                    }
                    return;
                case 10:
                    if (httpRequest != null)
                    {
                        httpRequest.deliverApp(values, (BaseScreen)MainMidlet.session.takePendingObject(tag));
                        break;
                    }
                    return;
                case 11:
                    if (httpRequest != null)
                    {
                        HttpRequest.dispatchReply(values, (Reply)MainMidlet.session.takePendingObject(tag));
                        break;
                    }
                    return;
                case 12:
                    if (httpRequest != null)
                    {
                        HttpRequest.dispatchUpload(values, (UploadRequest)MainMidlet.session.takePendingObject(tag));
                        break;
                    }
                    return;
                case 14:
                    if (httpRequest != null)
                    {
                        HttpRequest.dispatchUploadProgress(values, (UploadRequest)MainMidlet.session.takePendingObject(tag));
                        break;
                    }
                    return;
                case 15:
                    // Type 15 needs no handler; the object stored for the tag receives the string
                    // at position 1.
                    ResultHandler2 resultHandler;
                    if ((resultHandler = (ResultHandler2)MainMidlet.session.takePendingObject(tag)) != null)
                    {
                        values.elementAt(0);
                        resultHandler.onResponse((String)values.elementAt(1));
                    }
                    return;
                // Types 50 and 52 go to ChatService whatever handler the tag had.
                case 50:
                case 52:
                    ChatService.getInstance().handle(codec);
                    break;
                default:
                    return;
            }
        }
        catch (Exception e)
        {
            // Any exception during dispatch is logged here and not rethrown.
            MainMidlet.log("PW: " + e);
        }
    }

}
