package unnamed;

import java.util.Vector;

import dzebb.MainMidlet;

/**
* General network error screen
* Will always throw up a retry screen.
*/

public final class NetworkErrorScreen extends BaseScreen
  implements Runnable {
  /// the single instance, also run as the retry thread
  private static NetworkErrorScreen instance;
  private TextItem2 promptItem;
  private ActionItem retryItem;

  // creates the NetworkErrorScreen instance if the servers are configured, and shows it
  public static synchronized boolean showIfConfigured() {
    // Only one instance exists, and later calls show it again without rebuilding it.
    if(instance!=null) { instance.show(); return true; }
    // getAppProperty gives null for a missing descriptor entry. Both primary servers must be set
    // for a retry to work.
    if(StringUtil.isEmpty(rmaServer1)
      || StringUtil.isEmpty(rmwServer1))
    {
      // cannot retry without servers
      return false;
    }
    instance = new NetworkErrorScreen();
    instance.show();
    return true;
  }

  private NetworkErrorScreen() {
    setTitle(Strings.get("Network Error"));
    append(new InputWidget(this, "", -1, true, (byte)1).setReadOnly(true));
    promptItem = new TextItem2(this, Strings.get("NetworkErrorPrompt"));
    append(promptItem);
    append(new InputWidget(this, "", -1, true, (byte)2).setReadOnly(true));
    retryItem = new ActionItem(this);
    retryItem.setFlags(2);
    retryItem.setLabel(Strings.get("Retry"));
    retryItem.setValue("-");
    append(retryItem);
  }

  public final String getExitLabel() {
    return Strings.get("Exit");
  }

  public final boolean exit() {
    MainMidlet.instance.destroyApp(true);
    return true;
  }

  public final String getLeftSoftLabel() {
    return Strings.get("Retry");
  }

  public final boolean handleFireKey() {
    retry(true);
    return true;
  }

  public final boolean onCommand(Widget c) {
    if(c==retryItem) {
      retry(true);
      return true;
    }
    return super.onCommand(c);
  }

  // no automatic retry while the last document screen is busy
  private static boolean canRetry() {
    // A retry is skipped while the last screen is a DocumentScreen whose controller is busy.
    BaseScreen last = BaseScreen.navigator.lastScreen;
    if(last instanceof DocumentScreen) {
      if(((DocumentScreen)last).controller.isBusy())
      {
        return false;
      }
    }
    return true;
  }

  public final void refreshPrompt() {
    setActive(false);
    promptItem.setText(Strings.get("NetworkErrorPrompt"));
    setActive(true);
  }

  /**
   * force skips the busy check. Each call starts a new thread that runs the same instance.
   */
  public static void retry(boolean force) {
    if(!force && !canRetry()) return;
    MainMidlet.instance.setState((byte)0, null);
    (new Thread(instance)).start();
  }

  /**
  * In a separate thread, connect to the server again
  * with the refresh, handler menu and exit commands.
  */
  public final void run() {
    Vector menuItems = new Vector();
    menuItems.addElement(DocumentScreen.refreshCommand);
    menuItems.addElement(DocumentScreen.handlerMenuCommand);
    menuItems.addElement(DocumentScreen.exitCommand);

    HttpRequest httpRequest = new HttpRequest();
    ConnectTask task = new ConnectTask(this, menuItems);
    // The listener is set before open() so that the ConnectTask receives the reply.
    httpRequest.keepAlive = true; httpRequest.cacheable = false;
    httpRequest.serverUrl = rmaServer1;
    httpRequest.setListener(task);
    httpRequest.setItems(menuItems, null, true);
    httpRequest.setMode((byte)0);
    httpRequest.open(null,rmwServer1,0,null);
  }

  // server config, read from the application descriptor
  public static String rmaServer1 = MainMidlet.instance.getAppProperty("RMA1");
  public static String rmaServer2 = MainMidlet.instance.getAppProperty("RMA2");
  public static String rmwServer1 = MainMidlet.instance.getAppProperty("RMW1");
  public static String rmwServer2 = MainMidlet.instance.getAppProperty("RMW2");
}
