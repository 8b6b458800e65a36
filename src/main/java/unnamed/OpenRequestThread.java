package unnamed;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import dzebb.MainMidlet;

public final class OpenRequestThread
  extends Thread
{
  private final String contentUrl;
  
  public OpenRequestThread(ContentLauncher paramContentLauncher, String paramString)
  {
    this.contentUrl = paramString;
    return;
  }
  
  public final void run()
  {
    String localObject;
    // The registry is looked up by the midlet's class name.
    Registry localRegistry = Registry.getRegistry(localObject = MainMidlet.midlet.getClass().getName());
    Invocation localInvocation;
    (localInvocation = new Invocation(this.contentUrl)).setAction("open");
    try
    {
      // A true return means this application must exit for the handler to run, so the midlet
      // destroys itself.
      if (localRegistry.invoke(localInvocation))
      {
        MainMidlet.midlet.destroyApp(true);
      }
      return;
    }
    catch (Exception localException)
    {
      MainMidlet.log("CMI.OF: " + this.contentUrl + " " + localException);
      // Only an exception shows this message; a false return ends silently.
      ScreenConfig.instance.screen.showMessage(LocalizedText.get("The phone can not open this file"), 1);
    }
  }

  
}
