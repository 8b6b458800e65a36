/*
 * Handles links registered under the "mohomepage" and "_" prefixes. "_:" links are reopened
 * through HttpRequest.open. "mohomepage:" commands go home, refresh, log in or out, or build the
 * settings and about screens. The constructor stores itself in a static field, and getInstance
 * creates that instance on first use. The static initializer reads the HOME_URL setting into
 * homeUrl, so MainMidlet.settings must exist before the class is initialized.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import dzebb.MainMidlet;

public final class HomeUrlHandler
implements Identifiable {
    /**
     * Set by the constructor itself, so each new instance replaces the one stored here.
     */
    public static HomeUrlHandler instance;
    public static String homeUrl;

    public HomeUrlHandler() {
        HomeUrlHandler.instance = this;
        BaseScreen.registerHandler("mohomepage", this);
        BaseScreen.registerHandler("_", this);
    }

    /**
     * Synchronized on the class so that two first callers cannot both construct an instance.
     */
    public static synchronized HomeUrlHandler getInstance() {
        if (HomeUrlHandler.instance == null) {
            new HomeUrlHandler();
        }
        return HomeUrlHandler.instance;
    }

    /**
     * Uninitialized settings are initialized and nothing is shown. A locked active screen stops
     * here, and a DocumentScreen that is still loading stays in place. The document comes from the
     * page switcher's current page when there is one, otherwise from the main menu's own request.
     */
    public static void showHome() {
        if (!MainMidlet.settings.initialized) {
            MainMidlet.settings.initialize();
            return;
        }
        final BaseScreen current = BaseScreen.player.currentScreen;
        if (MainMenu.getInstance().getActiveScreen().isLocked()) {
            return;
        }
        // The reset runs before the loading check, so a screen that is still loading is reset even
        // though it is not replaced.
        if (current instanceof DocumentScreen) {
            ((DocumentScreen)current).reset();
        }
        if (current instanceof DocumentScreen) {
            if (((DocumentScreen)current).controller.loading) {
                return;
            }
        }
        final PageSwitcher pageSwitcher;
        PlayerState player;
        HttpRequest source;
        if ((pageSwitcher = MainMenu.getInstance().request.document.getPageSwitcher()) == null) {
            player = BaseScreen.player;
            source = MainMenu.getInstance().request;
        }
        else {
            player = BaseScreen.player;
            source = pageSwitcher.getCurrentPage().request;
        }
        player.show(source.document, 2);
    }

    public static void reload() {
        MainMenu.getInstance().reload();
    }

    /**
     * Returns true when the link was consumed. For example, "_:setting:HelpPage" opens
     * "setting:HelpPage".
     */
    public final boolean handleUrl(String url) {
        if (StringUtil.startsWith(url, "_:")) {
            HttpRequest.open(url.substring(2), true);
            return true;
        }
        if (StringUtil.startsWith(url, "mohomepage:")) {
            // From here url holds only the command after the prefix; a bare "mohomepage:" is
            // declined.
            if (StringUtil.isEmpty(url = url.substring("mohomepage:".length()))) {
                return false;
            }
            // Any text past "GoHome?" also calls refreshAll. "GoHome?x" has 8 characters, more
            // than 7, while "GoHome" or "GoHome?" only goes home.
            if (StringUtil.startsWith(url, "GoHome")) {
                MainMidlet.goHome();
                if (url.length() > "GoHome?".length()) {
                    MainMenu.getInstance().refreshAll();
                }
                return true;
            }
            if (StringUtil.startsWith(url, "Refresh")) {
                // force becomes true only when parameters follow "Refresh?" and their parsed force
                // value equals "1".
                boolean force = false;
                if (url.length() > "Refresh?".length()) {
                    final Hashtable params;
                    StringUtil.parseParams(url.substring("Refresh?".length()), params = new Hashtable(), "\t");
                    force = "1".equals(params.get("force"));
                }
                MainMenu.getInstance().reloadContent(force);
                return true;
            }
            if (StringUtil.startsWith(url, "DoLogin")) {
                final Hashtable params;
                // Math.min keeps the index in range for a bare "DoLogin", where substring(7)
                // yields an empty string. A missing username becomes empty through nonNull, and
                // the noAutoLogin choice is stored before the credentials are checked.
                StringUtil.parseParams(url.substring(Math.min(url.length(), "DoLogin?".length())), params = new Hashtable(), "\t");
                final String username = StringUtil.nonNull((String)params.get("username")).toLowerCase();
                final String password = (String)params.get("password");
                final boolean noAutoLogin = "1".equals(StringUtil.nonNull((String)params.get("noAutoLogin")));
                MainMidlet.settings.noAutoLogin = noAutoLogin;
                // Missing credentials still count as handled, so the link is consumed without
                // starting a login.
                if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
                    return true;
                }
                new UserSwitchThread(this, noAutoLogin, username, password).start();
                return true;
            }
            if (StringUtil.startsWith(url, "ShowGeneralSettings")) {
                showGeneralSettings();
                return true;
            }
            if (StringUtil.startsWith(url, "ShowLocalSettings")) {
                showLocalSettings();
                return true;
            }
            if (StringUtil.startsWith(url, "About")) {
                showAbout();
                return true;
            }
            if (StringUtil.startsWith(url, "DoLogout")) {
                MainMidlet.settings.logout();
                MainMidlet.goHome();
                return true;
            }
            // Unknown mohomepage commands return false, as does any url with neither prefix.
            return false;
        }
        return false;
    }

    /**
     * Rows with flag 256 are auto start, auto login when showAutoLogin is set, and the four alert
     * options; each row's action is its "$:" key. The camera row is added only when
     * MainMidlet.camera is null, and SettingsMenu.showToggles runs before onBack.
     */
    private static void showGeneralSettings() {
        final BaseScreen baseScreen = new BaseScreen(Strings.translate("General Settings"), null, false);
        ((ActionItem)baseScreen.add(new ActionItem(baseScreen, Strings.translate("Auto start"), null, null, "$:AUTO_RUN", 1, null, null)).setAction("$:AUTO_RUN")).setFlags(256);
        if (MainMidlet.settings.showAutoLogin) {
            ((ActionItem)baseScreen.add(new ActionItem(baseScreen, Strings.translate("Auto login"), null, null, "$:AUTO_LOGIN", 1, null, null)).setAction("$:AUTO_LOGIN")).setFlags(256);
        }
        baseScreen.add(new ActionItem(baseScreen, Strings.translate("Language"), null, null, "$:LANG", 1, null, null)).setAction("$:LANG");
        baseScreen.add(new ActionItem(baseScreen, Strings.translate("Sound volume"), null, null, "$:VOLUME", 1, null, null)).setAction("$:VOLUME");
        baseScreen.add(new ActionItem(baseScreen, Strings.translate("Clock"), null, null, "$:CLOCK", 1, null, null)).setAction("$:CLOCK");
        baseScreen.add(new ActionItem(baseScreen, Strings.translate("Font size"), null, null, "$:FONT_SIZE", 1, null, null)).setAction("$:FONT_SIZE");
        baseScreen.add(new ActionItem(baseScreen, Strings.translate("Image quality"), null, null, "$:IMAGE_QUALITY", 1, null, null)).setAction("$:IMAGE_QUALITY");
        ((ActionItem)baseScreen.add(new ActionItem(baseScreen, Strings.translate("Alert - Audio"), null, null, "$:AUDIO_ALERT", 1, null, null)).setAction("$:AUDIO_ALERT")).setFlags(256);
        ((ActionItem)baseScreen.add(new ActionItem(baseScreen, Strings.translate("Alert - Vibration"), null, null, "$:VIBRATION", 1, null, null)).setAction("$:VIBRATION")).setFlags(256);
        ((ActionItem)baseScreen.add(new ActionItem(baseScreen, Strings.translate("Alert - Flash backlight"), null, null, "$:FLASH_BACKLIGHT", 1, null, null)).setAction("$:FLASH_BACKLIGHT")).setFlags(256);
        ((ActionItem)baseScreen.add(new ActionItem(baseScreen, Strings.translate("Alert - Activate app."), null, null, "$:BRING_TO_FOREGROUND", 1, null, null)).setAction("$:BRING_TO_FOREGROUND")).setFlags(256);
        if (MainMidlet.camera == null) {
            baseScreen.add(new ActionItem(baseScreen, Strings.translate("Camera"), null, null, "$:CAMERA_RESOLUTION", 1, null, null)).setAction("$:CAMERA_RESOLUTION");
        }
        SettingsMenu.showToggles(baseScreen);
        baseScreen.onBack();
    }

    /**
     * Appends a row with flag 2, a white gradient at both ends and url as its action, then returns
     * it.
     */
    private static ActionItem createSettingItem(final BaseScreen baseScreen, final String label, final String url) {
        final ActionItem item;
        (item = new ActionItem(baseScreen)).setLabel(label);
        item.setFlags(2);
        item.setAction(url);
        item.setStyle("bgGradientStart", "FFFFFF");
        item.setStyle("bgGradientEnd", "FFFFFF");
        baseScreen.add(item);
        return item;
    }

    /**
     * Three groups are split by ColorBar rows. Their actions use the "mohomepage:" and "_:" forms
     * that handleUrl accepts, plus one "moim:" link that handleUrl declines.
     */
    private void showLocalSettings() {
        final BaseScreen baseScreen = new BaseScreen(Strings.translate("Settings"), null, false);
        baseScreen.setText("\n");
        createSettingItem(baseScreen, Strings.translate("About"), "mohomepage:About");
        createSettingItem(baseScreen, Strings.translate("FAQ"), "_:setting:HelpPage");
        createSettingItem(baseScreen, Strings.translate("Tell a Friend"), "_:setting:TellAFriend");
        baseScreen.add(new ColorBar(baseScreen, 4));
        createSettingItem(baseScreen, Strings.translate("Account Info"), "_:setting:AccountInfo");
        createSettingItem(baseScreen, Strings.translate("IM Settings"), "moim:ShowAccountList");
        createSettingItem(baseScreen, Strings.translate("Social Settings"), "_:setting:SocialSetting");
        baseScreen.add(new ColorBar(baseScreen, 4));
        createSettingItem(baseScreen, Strings.translate("General Settings"), "mohomepage:ShowGeneralSettings");
        createSettingItem(baseScreen, Strings.translate("Privacy Settings"), "_:setting:PrivacySettings");
        baseScreen.onBack();
    }

    /**
     * The spacer height is an eighth of the screen height minus the logo height: 320/8 = 40, less
     * a 30-pixel logo, gives 10. The layout is computed before onBack, and focus index -1 is set
     * last.
     */
    private static void showAbout() {
        final BaseScreen baseScreen;
        (baseScreen = new BaseScreen(Strings.translate("About"), null, false)).defaultStyle = 0xFFFFFF;
        final Image logo = Theme.getImage(Theme.LOGO);
        baseScreen.add(new TextItem2(baseScreen, Strings.appName, 263));
        baseScreen.add(new ImageItem(baseScreen, 1, BaseScreen.screenHeight / 8 - logo.getHeight()));
        baseScreen.add(new ImageItem(baseScreen, logo, 4));
        baseScreen.add(new TextItem2(baseScreen, Strings.translate("Version ") + Strings.version, 263));
        baseScreen.add(new TextItem2(baseScreen, Strings.translate("Build ") + Strings.build, 263));
        baseScreen.layout();
        baseScreen.onBack();
        baseScreen.setFocusIndex(-1);
    }

    static {
        HomeUrlHandler.homeUrl = MainMidlet.settings.getProperty("HOME_URL", "mohomepage:ShowHomeTabs");
    }
}
