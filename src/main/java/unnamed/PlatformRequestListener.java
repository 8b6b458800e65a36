package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import core.AppCore;

public final class PlatformRequestListener implements CommandListener
{
    private final String url;

    public PlatformRequestListener(String url)
    {
        this.url = url;
    }

    /**
     * The dialog is dismissed whatever command was chosen.
     */
    public final void commandAction(Command command, Displayable screen)
    {
        App.instance.ui.dismissDialog();
        if (command == BaseScreen.okCommand)
        {
            try
            {
                boolean result = AppCore.midlet.platformRequest(UrlBuilder.resolve(this.url));
                AppCore.log(new StringBuffer().append("M.PR: ").append(this.url).append(" ").append(result).toString());
                // In MIDP, platformRequest returning true means the MIDlet must exit before the
                // request can be served.
                if (result)
                {
                    AppCore.midlet.destroyApp(true);
                }
                else if (AppCore.backgroundWorker == null)
                {
                    AppCore.midlet.pauseApp();
                }
                AppCore.log(new StringBuffer().append("M.PR1: ").append(AppCore.getState()).toString());
            }
            catch (Exception e)
            {
                AppCore.log(new StringBuffer().append("M._PR: ").append(e).append(" ").append(this.url).toString());
                // Any exception is reported to the user as an unsupported function.
                App.instance.ui.showMessage(Strings.get("Your device does not support this function."), 1);
            }
        }
    }
}
