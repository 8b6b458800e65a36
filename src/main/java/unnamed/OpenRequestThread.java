/*
 * Asks the platform Content Handler registry, on its own thread, to open a URL with the action
 * "open". Registry.invoke returns true when the MIDlet must exit for the handler to run, so the
 * app is then destroyed. Any exception is logged and reported with a localized message.
 */
package unnamed;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import dzebb.MainMidlet;

public final class OpenRequestThread
  extends Thread
{
  private final String contentUrl;
  
  public OpenRequestThread(ContentLauncher launcher, String url)
  {
    this.contentUrl = url;
  }
  
  public final void run()
  {
    Registry registry = Registry.getRegistry(MainMidlet.midlet.getClass().getName());
    Invocation invocation;
    (invocation = new Invocation(this.contentUrl)).setAction("open");
    try
    {
      if (registry.invoke(invocation))
      {
        MainMidlet.midlet.destroyApp(true);
      }
      return;
    }
    catch (Exception e)
    {
      MainMidlet.log("CMI.OF: " + this.contentUrl + " " + e);
      ScreenConfig.instance.screen.showMessage(LocalizedText.get("The phone can not open this file"), 1);
    }
  }

  
}
