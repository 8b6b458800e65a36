package unnamed;

import dzebb.MainMidlet;

/**
 * The screen of one setting. Its "$:" URLs (the General Settings rows) show that setting's box
 * here; each change is applied and saved at once.
 */
public final class SettingsMenu extends BaseScreen implements Identifiable
{
	public static SettingsMenu instance = new SettingsMenu();
	
	private SettingsMenu()
	{
		super(LocalizedText.translate("Settings"), null, false);
	}
	
	/** "$:FONT_SIZE", "$:VOLUME", "$:CLOCK" and "$:IMAGE_QUALITY"; other settings are not handled here. */
	public final boolean handleUrl(String url)
	{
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
		else
			return false;
		
		clearItems();
		addItem(box);
		setFocus(box);
		show();
		return true;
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
		
		String[] principals = new String[48];
		String time = TimeUtil.formatTime(clockBase);
		int ms = Integer.parseInt(time.substring(3)) * 60 * 1000;
		
		for(int i = 0; i < principals.length; i++)
		{
			principals[i] = TimeUtil.formatTime((long) (ms - TimeUtil.getTimeZoneOffset()));
			ms += 30 * 60 * 1000l;
		}
		
		int selectedIdx = IoUtil.indexOfString(principals, time);
		
		return new BoxWidget(null, LocalizedText.translate("Set clock"), null, principals, null, selectedIdx);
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
			else
				return;
			
			// Reached only for the four recognised items, so other boxes never trigger a refresh.
			Object x;
			if((x = ScreenConfig.current.display) instanceof BaseScreen)
				((BaseScreen)x).refresh();
		}
	}
}
