package unnamed;

import java.util.Vector;

import dzebb.MainMidlet;

/**
 * The screen of one setting. Its "$:" URLs (the General Settings rows) show that setting's box
 * here, or flip an on/off setting; each change is applied and saved at once.
 */
public final class SettingsMenu extends BaseScreen implements Identifiable
{
	public static SettingsMenu instance = new SettingsMenu();
	
	private SettingsMenu()
	{
		super(LocalizedText.translate("Settings"), null, false);
	}
	
	/** The on/off rows of General Settings; each is kept under its name without "$:" (Auto login: DEFAULT_USER). */
	private static final String[] toggles = { "$:AUTO_RUN", "$:AUTO_LOGIN", "$:AUDIO_ALERT", "$:VIBRATION", "$:FLASH_BACKLIGHT", "$:BRING_TO_FOREGROUND" };
	
	private static String[] languages;
	
	/**
	 * A toggle row flips its kept setting; the other "$:" URLs show that setting's box. An unknown
	 * setting is ignored, so no "$:" URL goes to the platform.
	 */
	public final boolean handleUrl(String url)
	{
		if(IoUtil.indexOfString(toggles, url) >= 0)
		{
			setOn(url, !isOn(url));
			return true;
		}
		
		BoxWidget box;
		// The data is set to the literal that onItemChanged compares by identity.
		if("$:FONT_SIZE".equals(url))
			box = (BoxWidget) createFontSizeMenu().setData("$:FONT_SIZE");
		else if("$:VOLUME".equals(url))
			box = (BoxWidget) createVolumeMenu().setData("$:VOLUME");
		else if("$:CLOCK".equals(url))
			box = (BoxWidget) createClockMenu().setData("$:CLOCK");
		else if("$:IMAGE_QUALITY".equals(url))
			box = (BoxWidget) WebUrlHandler.createQualityOption().setData("$:IMAGE_QUALITY");
		else if("$:LANG".equals(url))
			box = (BoxWidget) createLanguageMenu().setData("$:LANG");
		else if("$:CAMERA_RESOLUTION".equals(url))
			box = (BoxWidget) createCameraMenu().setData("$:CAMERA_RESOLUTION");
		else
			return true;
		
		clearItems();
		addItem(box);
		setFocus(box);
		show();
		return true;
	}
	
	/** Whether the toggle row of url is on. Auto login is on when startApp would log the stored user in. */
	public static boolean isOn(String url)
	{
		if("$:AUTO_LOGIN".equals(url))
		{
			String user = ConfigStore.getValue("DEFAULT_USER");
			return !StringUtil.isEmpty(user) && !StringUtil.isEmpty(ConfigStore.getValue("PASSWORDMD5_" + user));
		}
		if("$:VIBRATION".equals(url))
			return MainMidlet.vibrateDefault;
		return "1".equals(ConfigStore.getValue(url.substring(2)));
	}
	
	private static void setOn(String url, boolean on)
	{
		if("$:AUTO_LOGIN".equals(url))
		{
			// As the login form's "Auto login for me" box: the user startApp logs in, or none.
			MainMidlet app = MainMidlet.settings;
			ConfigStore.putAndSave("DEFAULT_USER", on ? StringUtil.orDefault(app.username, app.lastUser) : "");
			return;
		}
		if("$:VIBRATION".equals(url))
			MainMidlet.vibrateDefault = on;
		ConfigStore.putAndSave(url.substring(2), on ? "1" : "0");
	}
	
	/** Ticks the toggle rows of screen whose setting is on. */
	public static void showToggles(BaseScreen screen)
	{
		for(int i = 0; i < screen.items.size(); i++)
		{
			Widget w = (Widget) screen.items.elementAt(i);
			if(w instanceof ActionItem && IoUtil.indexOfString(toggles, w.getUrl()) >= 0)
				((ActionItem) w).setChecked(isOn(w.getUrl()));
		}
	}
	
	/** The languages whose /lang_XX.txt the jar holds. */
	public static BoxWidget createLanguageMenu()
	{
		if(languages == null)
		{
			Vector found = new Vector();
			for(char a = 'a'; a <= 'z'; a++)
				for(char b = 'a'; b <= 'z'; b++)
				{
					String code = "" + a + b;
					if(SettingsMenu.class.getResourceAsStream("/lang_" + code + ".txt") != null)
						found.addElement(code);
				}
			languages = new String[found.size()];
			found.copyInto(languages);
		}
		return new BoxWidget(null, LocalizedText.translate("Language"), null, languages, null, IoUtil.indexOfString(languages, StringUtil.language));
	}
	
	private static void applyLanguage(BoxWidget bw)
	{
		Strings.setLanguage(bw.getValue());
		
		ConfigStore.putAndSave("LANG", bw.getValue());
	}
	
	/** PhotoCapture's resolutions; entry 0 asks for no size. */
	public static BoxWidget createCameraMenu()
	{
		String[] items = new String[PhotoCapture.resolutions.length];
		
		for(int i = 0; i < items.length; i++)
			items[i] = i == 0 ? LocalizedText.translate("Default") : PhotoCapture.resolutions[i][0] + "x" + PhotoCapture.resolutions[i][1];
		
		PhotoCapture.getResolution();
		return new BoxWidget(null, LocalizedText.translate("Camera"), null, items, null, PhotoCapture.resolutionIndex);
	}
	
	private static void applyCamera(BoxWidget bw)
	{
		PhotoCapture.resolutionIndex = bw.selectedIndex;
		
		ConfigStore.putAndSave("CAM_DEFAULT_RESOLUTION", String.valueOf(PhotoCapture.resolutionIndex));
		
		PhotoCapture.updateResolutionLabel();
	}
	
	public static final String[] fontSizeLabels = new String[] { "1 - .", "2 - o", "3 - O" };

	private static long clockBase;
	
	public static BoxWidget createFontSizeMenu()
	{
		return new BoxWidget(null, LocalizedText.translate("Font Size"), null, fontSizeLabels, null, Theme.fontSizeIndex);
	}
	
	private static void applyFontSize(BoxWidget bw)
	{
		Theme.fontSizeIndex = bw.selectedIndex;
		
		ConfigStore.putAndSave("FONT_SIZE_IDX", String.valueOf(Theme.fontSizeIndex));
		
		Theme.reloadFonts();
		
		ScreenConfig.applyScreenChanges();
	}
	
	public static BoxWidget createVolumeMenu()
	{
		String[] items = new String[MainMidlet.volumeLabels.length];
		
		for(int i = 0; i < items.length; i++)
			items[i] = LocalizedText.translate(MainMidlet.volumeLabels[i]);
		
		return new BoxWidget(null, LocalizedText.translate("Sound Volume"), null, items, null, MainMidlet.volume);
	}
	
	private static void applyVolume(BoxWidget bw)
	{
		MainMidlet.volume = bw.selectedIndex;
		
		ConfigStore.putAndSave("VOLUME", String.valueOf(MainMidlet.volume));
	}
	
	/**
	 * Builds 48 half-hour slots covering a day, each with the current minutes. At 14:20 the slots
	 * end in :20 and :50, so the current time matches one of them.
	 */
	public static BoxWidget createClockMenu()
	{
		clockBase = System.currentTimeMillis();
		
		String[] slots = new String[48];
		String time = TimeUtil.formatTime(clockBase);
		int ms = Integer.parseInt(time.substring(3)) * 60 * 1000;
		
		for(int i = 0; i < slots.length; i++)
		{
			slots[i] = TimeUtil.formatTime(ms - TimeUtil.getTimeZoneOffset());
			ms += 30 * 60 * 1000l;
		}
		
		int selectedIdx = IoUtil.indexOfString(slots, time);
		
		return new BoxWidget(null, LocalizedText.translate("Set clock"), null, slots, null, selectedIdx);
	}
	
	private static void applyClock(BoxWidget widget)
	{
		String base = TimeUtil.formatTime(clockBase - TimeUtil.getTimeZoneOffset());
		// The offset is the slot distance times 30 minutes. Base index 28 with index 30 selected
		// gives 2 × 1800 × 1000 = 3,600,000 ms. 47 slots still fit in an int.
		int baseIdx = IoUtil.indexOfString(widget.items, base);
		int newOffset = (widget.selectedIndex - baseIdx) * 30 * 60;
		
		newOffset *= 1000l; //newOffset is in ms
		
		TimeUtil.setClockOffset(newOffset);
		ConfigStore.putAndSave("CLOCK_OFFSET", String.valueOf(newOffset));
		 
		MainMidlet.refreshClock();
	}
	
	public final void onItemChanged(Widget item)
	{
		if(item instanceof BoxWidget)
		{
			// Compared by identity, so data must be the same interned literal, not an equal copy.
			if(item.getData() == "$:CLOCK")
				applyClock((BoxWidget)item);
			else if(item.getData() == "$:VOLUME")
				applyVolume((BoxWidget)item);
			else if(item.getData() == "$:FONT_SIZE")
				applyFontSize((BoxWidget)item);
			else if(item.getData() == "$:IMAGE_QUALITY")
				WebUrlHandler.getInstance().setImageQuality((BoxWidget)item);
			else if(item.getData() == "$:LANG")
				applyLanguage((BoxWidget)item);
			else if(item.getData() == "$:CAMERA_RESOLUTION")
				applyCamera((BoxWidget)item);
			else
				return;
			
			// Reached only for the recognised items, so other boxes never trigger a refresh.
			Object shown;
			if((shown = ScreenConfig.current.display) instanceof BaseScreen)
				((BaseScreen)shown).refresh();
		}
	}
}
