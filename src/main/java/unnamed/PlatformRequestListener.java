/*
 * Handles the confirmation dialog for opening a URL with the MIDP platformRequest call. The dialog
 * is hidden for any command, and only OK sends the resolved URL.
 */
package unnamed;

import dzebb.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;


public final class PlatformRequestListener implements CommandListener
{
    private final String url;

    public PlatformRequestListener(String url)
    {
        this.url = url;
    }

    public final void commandAction(Command command, Displayable screen)
    {
        BaseScreen.player.currentScreen.hideMessageBox();
        if (command == BaseScreen.okCommand)
        {
            try
            {
                boolean result = MainMidlet.midlet.platformRequest(UrlBuilder.resolve(this.url));
                MainMidlet.log("M.PR: " + this.url + " " + result);
                // platformRequest returns true when the MIDlet must exit before the request can be
                // served, so the app destroys itself. Otherwise it pauses, unless a background
                // worker exists.
                if (result)
                {
                    MainMidlet.midlet.destroyApp(true);
                }
                else if (MainMidlet.backgroundWorker == null)
                {
                    MainMidlet.midlet.pauseApp();
                }
                MainMidlet.log("M.PR1: " + MainMidlet.getState());
            }
            catch (Exception e)
            {
                MainMidlet.log("M._PR: " + e + " " + this.url);
                BaseScreen.player.currentScreen.showMessage(Strings.get("Your device does not support this function."), 1);
            }
        }
    }
}
