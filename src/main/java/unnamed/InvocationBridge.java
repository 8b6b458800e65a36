/*
 * Opens a URL through a content handler loaded by reflection when the platform supports it, and
 * otherwise through MainMidlet.openUrl. Whether the handler exists is probed once and the answer
 * is cached.
 */
package unnamed;

import dzebb.MainMidlet;


public final class InvocationBridge
{
    private static ContentOpener service    = null;
    /**
     * -1 means not yet probed, 1 means available and 0 means unavailable; once it is 0, invoke
     * never tries loading again.
     */
    private static int         availability = -1;

    public static boolean isAvailable()
    {
        if (availability == -1)
        {
            availability = getService() != null ? 1 : 0;
        }
        return availability == 1;
    }

    private synchronized static ContentOpener getService()
    {
        if (service == null)
        {
            try
            {
                // Probing for the content handler API class first keeps ContentLauncher from being
                // loaded on devices without it. Any Throwable, including a missing class, leaves
                // service null.
                Class.forName("javax.microedition.content.Invocation");
                service = (ContentOpener) Class.forName("unnamed.ContentLauncher").newInstance();
            }
            catch (Throwable e)
            {
                MainMidlet.log("CH.GI: " + e);
                service = null;
            }
        }
        return service;
    }

    public static void invoke(String url)
    {
        if (InvocationBridge.isAvailable())
        {
            InvocationBridge.getService().openContent(url);
        }
        else
        {
            // Without the service, the URL goes to MainMidlet.openUrl.
            MainMidlet.openUrl(url);
        }
    }
}
