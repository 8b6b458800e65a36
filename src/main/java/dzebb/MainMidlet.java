package dzebb;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AckWaiter;
import unnamed.AppState;
import unnamed.BaseScreen;
import unnamed.Callback;
import unnamed.CanvasInputBridge;
import unnamed.ChatSession2;
import unnamed.ConfigStore;
import unnamed.FriendList;
import unnamed.JsonObject;
import unnamed.LoadingScreen;
import unnamed.LoginForm;
import unnamed.MainMenu;
import unnamed.MessageSyncManager;
import unnamed.PlatformRequestListener;
import unnamed.StatusPanel;
import unnamed.StringUtil;
import unnamed.Strings;
import unnamed.TransferRegistry;

/**
 * The MIDlet the host starts, and the application core that every part reaches (callers once
 * named it AppCore, AppMain.core, App.instance and Main). It owns the display, the timer, the
 * chat session and the login state, and it is the session's listener.
 */
public final class MainMidlet extends MIDlet {
    /** The MIDlet itself, under the names its callers use. */
    public static MainMidlet instance;
    public static MainMidlet app;
    public static MainMidlet settings;
    public static MainMidlet midlet;
    public static MainMidlet core;

    /** The connection to the chat server; null while logged out. */
    public static ChatSession2 session;
    /** What the debug screen shows of the network. */
    public static final NetInfo current = new NetInfo();
    /** App state set by setState: 0 offline, 1 connected. */
    public static int mode;

    public static Timer timer;
    public static Vector callbacks = new Vector();

    // Optional platform extensions; none of them exists on this device, so they stay null.
    public static Extension blackBerry;
    public static Extension deviceInfo;
    public static Extension permission;
    public static Extension imageSource;
    public static Extension device;
    public static Proxy proxy;
    public static Object camera;
    public static Object profiler;
    public static Object service;
    public static Object backgroundWorker;
    public static Object activeScreen;
    public static Object activeDialog;
    public static Object modalDialog;
    public static Object pendingCallback;
    public static String imei = System.getProperty("com.imei");
    public static String imsi = System.getProperty("com.imsi");
    public static String btAddress = System.getProperty("bluetooth.address");

    public static boolean cacheDisabled;
    public static boolean useBus;
    public static boolean delegateStorage;
    public static boolean offline;
    public static boolean useMemoryCache = true;
    public static boolean vibrateDefault = true;
    public static boolean noShadows;
    public static boolean extendedMode;
    public static boolean canPause;
    public static int clientCaps;
    public static String serverName = "";

    /** Sound volume index into volumeLabels (setting VOLUME). */
    public static int volume = 2;
    public static String[] volumeLabels = {"Off", "Low", "Medium", "High"};

    /** Bytes of page data received. */
    private static int pageBytes;

    public Display display;
    public boolean started;
    public boolean initialized;
    public boolean suspended;

    // login form and login state
    public boolean validateUsername = true;
    public String domainSuffix = "";
    public String defaultUser = "";
    public boolean showDomain;
    public boolean unlimitedPasswordLength;
    public String savedUser = "";
    public String lastUser = "";
    public String username;
    public String password;
    public String token = "";
    public int flags;
    public boolean badCredentials;
    public boolean hidePassword;
    public boolean atHome;
    public boolean noAutoLogin;
    public boolean showAutoLogin = true;
    public boolean saveCredentials = true;
    public boolean reconnecting;

    // home menu
    public boolean showSettings = true;
    public boolean hideLogout;
    public boolean hideExit;

    // client description sent to the servers
    public String clientName;
    public String clientVersion;
    public String userAgent;
    public String domain;
    public String userId = "";
    public String accountKey = "";
    public int capabilities;
    public JsonObject clientInfo;
    /** Home page refresh interval, ms. */
    public int pollInterval = 60000;
    /** The chat server host of the current connection. */
    public String host = "";
    public int logLevel;
    /** Page requests: send the extra value (sendExtra), and the image size limit. */
    public boolean sendExtra;
    public String extraValue = "";
    public int maxSize = 1024;
    public String storeSuffix = "";
    public Image loadingIcon;

    // debug
    public boolean debug;
    public boolean slowMode;
    public boolean verboseLog;
    public boolean firstDebugUnlock;
    public Object activeConnection;
    public String sessionTag = "";
    public long freeHeap;
    public long freeMemory;

    public MainMidlet() {
        instance = app = settings = midlet = core = this;
        timer = new Timer();
        clientName = System.getProperty("microedition.platform");
        userAgent = clientName;
    }

    /** First call: load the configuration and language, show the loading screen, then log in. */
    protected void startApp() {
        suspended = false;
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        ConfigStore.loadConfig();
        Strings.setLanguage(ConfigStore.getValueOrDefault("LANG", "en"));
        clientVersion = Strings.clientVersion;
        domain = Strings.defaultDomain;
        lastUser = ConfigStore.getValueOrDefault("LAST_USER", "");
        volume = Integer.parseInt(ConfigStore.getValueOrDefault("VOLUME", String.valueOf(volume)));
        vibrateDefault = !"0".equals(ConfigStore.getValue("VIBRATION"));
        firstDebugUnlock = !"1".equals(ConfigStore.getValue("BDFA"));
        CanvasInputBridge bridge = new CanvasInputBridge();
        // the screens paint their own soft-key bar, so the soft keys come to the canvas as keys
        bridge.setFullScreenMode(true);
        bridge.onEvent(BaseScreen.player);
        display.setCurrent(bridge);
        new LoadingScreen(this).show();
        started = true;
        initialized = true;
        String user = ConfigStore.getValue("DEFAULT_USER");
        String hash = StringUtil.isEmpty(user) ? null : ConfigStore.getValue("PASSWORDMD5_" + user);
        if (!StringUtil.isEmpty(hash)) {
            login(user, hash, true);
        } else {
            new LoginForm(null, null).show();
        }
    }

    public void pauseApp() {
        suspended = true;
    }

    /** Saves what the callbacks keep, stops the session and the timer, and ends the MIDlet. */
    public void destroyApp(boolean unconditional) {
        for (int i = 0; i < callbacks.size(); i++) {
            ((Callback) callbacks.elementAt(i)).onComplete();
        }
        if (started) {
            MainMenu.getInstance().saveHomeSelection();
        }
        if (session != null) {
            // the friends, group chats and unacknowledged messages read back at the next login
            FriendList.getInstance().saveSessions();
            MessageSyncManager.getInstance().saveEntries();
            AckWaiter.saveWaiters();
            session.stop();
        }
        timer.cancel();
        notifyDestroyed();
    }

    /** Marks the core initialized (the home page may need it before a login). */
    public void initialize() {
        initialized = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void addListener(Callback c) {
        callbacks.addElement(c);
    }

    /** Exit from the home screen. */
    public void requestExit() {
        destroyApp(true);
    }

    /** Starts a session for the user with the hashed password. */
    public void login(String user, String hash, boolean auto) {
        if (session != null) {
            session.stop();
        }
        lastUser = user;
        badCredentials = false;
        session = new ChatSession2(this);
        ChatSession2.loadServers();
        session.setCredentials(user, hash);
        session.start();
    }

    /** Ends the session, forgets the stored password, and shows the login form. */
    public void logout() {
        if (session != null) {
            int sent = session.getBytesSent();
            session.logout();
            // the logout packet goes out before the session stops (up to 2 s)
            for (int i = 0; i < 20 && session.state == ChatSession2.STATE_CONNECTED && session.getBytesSent() == sent; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            session.stop();
            session = null;
        }
        ConfigStore.putAndSave("DEFAULT_USER", "");
        if (username != null) {
            ConfigStore.putAndSave("PASSWORDMD5_" + username, "");
        }
        username = null;
        password = null;
        mode = 0;
        new LoginForm(lastUser, null).show();
    }

    /** Forgets the login user (a user switch). */
    public void reset() {
        if (session != null) {
            session.stop();
            session = null;
        }
        username = null;
        password = null;
        mode = 0;
    }

    public static void restart() {
        instance.logout();
    }

    public static void resetSession() {
        instance.token = "";
        current.connection = null;
        mode = 0;
    }

    // session listener

    public void onConnected() {
        reconnecting = false;
        current.connection = session == null ? null : session.connection;
    }

    public void onLoggedIn() {
        badCredentials = false;
        AppState.loggedIn();
    }

    /** A refused login: back to the login form with the user filled in, keeping the status line. */
    public void onLoginFailed() {
        mode = 0;
        new LoginForm(lastUser, null).show();
        StatusPanel.refresh();
    }

    public void onDisconnected() {
        TransferRegistry.connectionDropped();
        current.connection = null;
        mode = 0;
    }

    public void setReconnecting(boolean on) {
        reconnecting = on;
    }

    public String getUserName() {
        return username;
    }

    public static Object getSessionInfo() {
        return session;
    }

    public void setState(byte state, Object info) {
        mode = state;
    }

    public static int getState() {
        return mode;
    }

    /** Logs a periodic state event. */
    public void sendEvent(byte type, int value) {
        log("M.E: " + type + " " + value);
    }

    public static void goHome() {
        MainMenu.getInstance().showHome();
    }

    public static void ensureScreen() {
        activeScreen = BaseScreen.player.currentScreen;
    }

    // properties

    /** The app property, or def when it is missing. */
    public String getProperty(String key, String def) {
        String v = getAppProperty(key);
        return v == null ? def : v;
    }

    public String getSetting(String key, String def) {
        return getProperty(key, def);
    }

    public static String getString(String key, String def) {
        return instance.getProperty(key, def);
    }

    /** A system property of the device. */
    public static String property(String key) {
        return System.getProperty(key);
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    /** The user as stored: trimmed, with the domain suffix when one is set. */
    public static String normalizeUser(String user) {
        user = user.trim();
        if (!StringUtil.isEmpty(app.domainSuffix) && user.indexOf('@') < 0) {
            user = user + app.domainSuffix;
        }
        return user;
    }

    // platform

    /** Asks first: on OK, PlatformRequestListener hands url to the platform (or exits for it). */
    public static void openUrl(String url) {
        Vector choices = new Vector();
        choices.addElement(BaseScreen.okCommand);
        BaseScreen.player.currentScreen.showMenu(url, new PlatformRequestListener(url), choices, 2);
    }

    public static void openBrowser(String url) {
        openUrl(url);
    }

    public void closeBrowser() {
    }

    public static void dial(String number) {
        openUrl("tel:" + number);
    }

    /** Vibrates for duration ms (when asked) and plays the tone file, if any. */
    public void playMedia(int duration, boolean loop, boolean vibrate, boolean wait, String file) {
        if (vibrate && duration > 0 && volume > 0) {
            display.vibrate(duration);
        }
        if (file != null && volume > 0) {
            try {
                javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream(file), "audio/amr");
                if (p != null) {
                    p.start();
                }
            } catch (Exception e) {
                log("M.PM: " + e);
            }
        }
    }

    /** Runs each item that is a Runnable. */
    public static void processItems(MainMidlet owner, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            if (o instanceof Runnable) {
                ((Runnable) o).run();
            }
        }
    }

    // memory

    public void refreshMemory() {
        Runtime r = Runtime.getRuntime();
        freeHeap = freeMemory = r.freeMemory();
    }

    /** Frees what can be freed before a block of size bytes is allocated. */
    public void reserveMemory(int size) {
        refreshMemory();
        if (freeMemory < size) {
            System.gc();
            refreshMemory();
        }
    }

    public static void trackBytes(int n) {
        pageBytes += n;
    }

    public static void refreshClock() {
        BaseScreen.refreshAll();
    }

    // log

    public static void log(String s) {
        System.out.println(s);
    }

    public static void log(String s, boolean verbose) {
        if (!verbose || instance.verboseLog) {
            log(s);
        }
    }

    public static void logError(String s) {
        log("E: " + s);
    }

    /** What the debug screen shows of the network: the live connection, the cell and position. */
    public static final class NetInfo {
        public Object connection;
        public int stateId = Integer.MIN_VALUE;
        public String stateName = "";
        public String stateDetail = "";
        public int posX = -1;
        public int posY = -1;
    }

    /** A vendor extension of the device (battery, capture permission, image source). */
    public interface Extension {
        int batteryLevel();
        int getBatteryLevel();
        boolean isAllowed();
        boolean isLowEnd();
        Image getImage();
    }

    /** A proxy that the connections go through. */
    public static final class Proxy {
        public String url;

        public Object openConnection() throws java.io.IOException {
            return (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
        }

        public int getPort() {
            return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        }
    }
}
