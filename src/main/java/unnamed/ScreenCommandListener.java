package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import dzebb.MainMidlet;

public final class ScreenCommandListener implements CommandListener
{
	private final String url;
	private final ProfileEntry entry;
	private final ActionItem action;
	private final Screen screen;
	
	public ScreenCommandListener(Screen screen, String url, ProfileEntry entry, ActionItem action)
	{
		this.screen = screen;
		this.url = url;
		this.entry = entry;
		this.action = action;
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if (c == Screen.getViewCommand())
		{
			BroadcastForm.getInstance().showWithMessage(url);
		}
		else if (c == Screen.getBackCommand())
		{
			// Clears activeEntry only if it still refers to this entry.
			if (entry == screen.activeEntry)
				screen.activeEntry = null;
			
			screen.selectWidget(action);
		}
		else if (c == Screen.getBrowseCommand())
		{
			screen.navigate(entry.displayName, null);
		}
		else if (c == Screen.getRefreshCommand())
			screen.refresh();
		else if (c == Screen.getCopyCommand())
		{
			TextInputScreen.clipboard = url;
			
			if (MainMidlet.activeDialog != null)
				return;
		}
		else if (c == Screen.getOpenUrlCommand())
		{
			int start = StringUtil.indexOf(url, "http://", 0);
			
			if(start < 0)
				start = StringUtil.indexOf(url, "https://", 0);
			
			if(start >= 0)
				MainMidlet.openUrl(url.substring(start));
		}
	}
}
