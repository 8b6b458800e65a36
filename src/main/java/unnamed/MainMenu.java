/*
 * Singleton home screen controller. It builds a Refresh command plus Settings, Logout and Exit
 * commands, each of the last three depending on a settings flag, and wires a Navigator whose root
 * screen holds the home page. Commands it does not handle go to the document of the shown tab in
 * the root's PageSwitcher, or to the root screen when there are no tabs. handleData caches
 * downloaded home page bytes and restores the tab saved under "HLFI" by saveHomeSelection. Logout
 * and exit first ask for confirmation, and the answer comes back as a MenuCommand whose source is
 * the original command.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import dzebb.MainMidlet;

public final class MainMenu extends BaseScreen implements Callback, DataHandler, MenuHost {


    /********************************************************************/
    /*                               Fields                             */
    /********************************************************************/

    private static MainMenu instance;

    private Command refreshCommand;
    private Command settingsCommand;
    private Command logoutCommand;
    private Command exitCommand;
    private boolean populated;

    private Vector menuItems;

    public Navigator navigator;

    private MainMenu() {
        super(LocalizedText.homeTitle, null, false);
        populated = false;

        // init commands
        refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 9996);
        settingsCommand = new MenuCommand("Settings", Command.SCREEN, 19997);
        logoutCommand = new MenuCommand("Logout", Command.SCREEN, 19999);
        exitCommand = new MenuCommand("Exit", Command.SCREEN, 20000);

        SessionManager.getInstance();
        HomeUrlHandler.getInstance();
        // The "$:" settings rows open their box on the settings screen.
        BaseScreen.registerHandler("$", SettingsMenu.instance);

        navigator = new Navigator();
        navigator.setListener(this);
        // The screen shares the navigator's request, so request.isBusy in showHome reflects the
        // navigator's own loads.
        request = navigator.request;
        PlayerState.setScreen(navigator.rootScreen);

        menuItems = new Vector();
        addMenuItem(menuItems, refreshCommand);
        if (MainMidlet.settings.showSettings) {
            addMenuItem(menuItems, settingsCommand);
        }

        if (!MainMidlet.settings.hideLogout) {
        	addMenuItem(menuItems, logoutCommand);
        }        
        if (!MainMidlet.settings.hideExit) {
        	addMenuItem(menuItems, exitCommand);
        }
        
        navigator.setMenu(menuItems, this, true);
        MainMidlet.settings.addListener(this);
    }

    public static synchronized MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    /********************************************************************/
    /*                            Command routing                       */
    /********************************************************************/

    public final boolean commandAction(Command c, Displayable d) {
        // The checks run in order and each sets handled. Anything left unhandled is forwarded at
        // the end, and the method returns true in every case.
        boolean handled = false;

        if (c == refreshCommand) {
            reloadContent(true);
            handled = true;
        }
        if (c == settingsCommand) {
            openUrl("mohomepage:ShowLocalSettings");
            handled = true;
        }
        if (c == logoutCommand) {
            // The confirm call carries the logout command itself. The user's answer returns to
            // this method as a MenuCommand whose source is that command.
            getActiveScreen().confirm(LocalizedText.get("Confirm to logout?"), 12, logoutCommand, this);
            handled = true;
        } else if (c == exitCommand) {
            getActiveScreen().confirm(LocalizedText.get("Confirm to exit?"), 12, exitCommand, this);
            handled = true;
        } else if (c instanceof MenuCommand) {
            MenuCommand mc = (MenuCommand) c;
            // Choices 1 and 2 both accept. Any other choice leaves handled false, so the answer is
            // passed on to the page.
            if (mc.choice == 1 || mc.choice == 2) {
                if (mc.source == logoutCommand) {
                	// After logout the whole app is restarted rather than just the screen being
                	// reset.
                	MainMidlet.settings.logout();
                	MainMidlet.restart();
                    handled = true;
                } else if (mc.source == exitCommand) {
                    MainMidlet.settings.destroyApp(true);
                    handled = true;
                }
            }
        }

        // The shown tab's document gets the command first, and the root screen gets it only when
        // the root has no PageSwitcher.
        if (!handled) {
            PageSwitcher topPageSwitcher = navigator.rootScreen.getPageSwitcher();
            if (topPageSwitcher != null) {
                topPageSwitcher.getCurrentPage().request.document.commandAction(c, d);
            } else {
                navigator.rootScreen.commandAction(c, d);
            }
        }
        return true;
    }

    public final void onBack() {
        goBack();
    }


    /********************************************************************/
    /*                         Navigation helpers                       */
    /********************************************************************/

    /** Show first sub‑page */
    public final void showHome() {
        // The home page is loaded the first time it is shown (after the login).
        if (navigator.rootScreen.items.isEmpty() && !request.isBusy() && MainMidlet.session != null) {
            reloadContent(false);
        }
        navigator.showPage((byte) 0);
    }

    /** Back button handling with exit‑to‑home logic */
    public final void goBack() {
        // Home counts as reached when the app has not started and there is no session, or the
        // session's state is 0. Back then asks to exit, and otherwise it returns to the home page.
        boolean atHome = !MainMidlet.settings.started && (MainMidlet.session == null || MainMidlet.session.state == 0);

        if (atHome) {
            MainMidlet.settings.requestExit();
        } else {
            showHome();
        }
    }

    /** First time: choose the previously selected page if any */
    private void restoreHomeSelection() {
        if (!populated) {
            PageSwitcher top = navigator.rootScreen.getPageSwitcher();
            if (top != null) {
                // The saved tab index defaults to "0". A non-numeric stored value makes parseInt
                // throw NumberFormatException.
                top.setCurrentIndex(Integer.parseInt(ConfigStore.getValueOrDefault("HLFI", "0")));
                
                // With a visible side panel, the selected page is set to mode 0.
                if(navigator.rootScreen.hasSidePanel() && ScreenConfig.sidePanel.isVisible()) {
                	top.getCurrentPage().setMode((byte) 0);
                }
            }
            // populated makes the restore happen once, for the first parsed home page that reaches
            // here.
            populated = true;
        }
    }

    public final void onComplete() {
    }

    /********************************************************************/
    /*                                Data                              */
    /********************************************************************/

    /** Handles new root screen data */
    public final void handleData(Object user, DocumentScreen parsed, byte[] raw) {
        if (parsed != null) {
            PlayerState.setScreen(parsed);
        }
        if (raw != null) {
            // Raw bytes are cached under the home URL. The returned key ties the URL to its record
            // in both the record cache and the persistent cache.
            String key = RecordCache.store(HomeUrlHandler.homeUrl, raw);
            RecordCache.markUsed(HomeUrlHandler.homeUrl, key);
            PersistentCache.getInstance().addEntry(new KeyValuePair(HomeUrlHandler.homeUrl, key));
        }
        // A home page without tabs turns off the session manager and the chat client.
        if (parsed != null && parsed.getPageSwitcher() == null) {
            SessionManager.getInstance().enabled = false;
            ChatClient.getInstance().enabled = false;
        }
        // Caching happens even when parsing failed, but tab handling needs a parsed screen.
        if (parsed == null) {
            return;
        }
        restoreHomeSelection();
        // On screen, the home page shows the page of its current tab.
        if (BaseScreen.player.currentScreen == parsed && parsed.getPageSwitcher() != null) {
            parsed.getPageSwitcher().handleKey((byte) 0);
        }
    }

    /********************************************************************/
    /*                           Misc helpers                           */
    /********************************************************************/

    /** Status line shim */
    public final void showStatus(String txt) {
        SessionManager.getInstance().setStatus(txt);
    }

    /********************************************************************/
    /*                    Reload / login / cache handling               */
    /********************************************************************/

    /** Re‑pull the current page set */
    public final void reloadContent(boolean forceReload) {
    	// 重置导航状态；
        navigator.clear();
        navigator.setUrl(HomeUrlHandler.homeUrl);
        // 获得当前正在显示的页面；
        DocumentScreen old = navigator.getCurrentScreen();
        // 强制刷新或页面为空时重新请求；
        boolean reload = forceReload || navigator.rootScreen.items.isEmpty();
        // The reload flag is passed to both load options. An empty root forces a reload even when
        // forceReload is false.
        navigator.load(HomeUrlHandler.homeUrl, navigator.rootScreen.formData, old, null, reload, reload);
    }

    /** Full refresh incl. session; hides BaseScreen.refreshAll (layout of all screens) */
    public static void refreshAll() {
        // Reloads the home page without forcing it, then refreshes the session.
        getInstance().reloadContent(false);
        SessionManager.getInstance().refresh();
    }

    /** Reset to the home page */
    public final void resetToHome() {
        SessionManager.getInstance();
    	// 打开首页导航URL；
        navigator.open(null, HomeUrlHandler.homeUrl, 0, null);
        navigator.show(navigator.rootScreen);
    }

    public static void clearCache() {
        // Only the home page's cached record is dropped.
        RecordCache.remove(HomeUrlHandler.homeUrl);
    }

    public final void reload() {
        reloadContent(true);
    }

    /** The screen shown (a home tab's page), else the root screen; locked while a dialog is open on it */
    public final BaseScreen getActiveScreen() {
        // BaseScreen.active takes precedence, and the root screen is used only when nothing is
        // active.
        return BaseScreen.active != null ? BaseScreen.active : navigator.rootScreen;
    }

    public static void refreshMain() {
        SessionManager.getInstance().reload();
    }

    /********************************************************************/
    /*                         Hard reset helper                        */
    /********************************************************************/

    /** Clears the navigator and resets the session */
    public final void reset() {
        navigator.clearAll();
        SessionManager.getInstance().reset();
    }

    /********************************************************************/
    /*                       Accessor / utility                         */
    /********************************************************************/

    public final DocumentScreen getCurrentPage() {
    	PageSwitcher top = navigator.rootScreen.getPageSwitcher();
        if(top != null) {
        	// With tabs, the current tab's document is returned instead of the root.
        	return top.getCurrentPage().request.document;
        }
        return navigator.rootScreen;
    }
    
    /**
     * Returns currently active PageSwitcher, or null.
     */
    public final PageSwitcher getActiveView() {
        return navigator.rootScreen.getPageSwitcher();
    }


    /** Remembers the selected page for the next start */
    public final void saveHomeSelection() {
    	PageSwitcher top = navigator.rootScreen.getPageSwitcher();
        if (top != null) {
        	// Stored as a decimal string, which restoreHomeSelection parses back on the next
        	// start.
        	ConfigStore.putAndSave("HLFI", String.valueOf(top.currentIndex));
        }

	}
}
