package unnamed;

import dzebb.MainMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Description:
//
// Singleton that controls display of preview bar.
// The owner of the preview needs to implement PreviewOwner interface.
//
public final class PreviewBar implements Runnable, ActionListener {
	private String text;
	private Image icon;
	private Image badge;
	private PreviewOwner owner;
	/**
	 * Guards the fields set by show() and is the monitor the animation thread waits on.
	 */
	private Object lock = new Object();
	private long hideAt = 0;
	private ValueAnimator showAnimation = new ValueAnimator(this, (byte) 0, (byte) 0);
	private ValueAnimator hideAnimation = new ValueAnimator(this, (byte) 0, (byte) 0);
	private int width = 0;
	
	public static final PreviewBar instance = new PreviewBar();
	
	/**
	 * Only one instance exists, so exactly one animation thread is started.
	 */
	private PreviewBar() {
		// Start background loop which controls animation.
		new Thread(this).start();
	}
	
	public final void run() {
		while (true) {
			// Wait for a notification that we need to do something.
			synchronized (lock) {
				try {
					// Sleeps until show() calls notifyAll, unless a show came while this thread was
					// not waiting; each wake-up runs one show, wait and hide cycle.
					if (hideAt <= System.currentTimeMillis()) {
						lock.wait();
					}
				} catch (Exception e) {}				
			}
			
			// Animate showing.
			BaseScreen.player.refresh();
			showAnimation.start(0, BaseScreen.screenWidth);
			
			// Wait until it's time to hide.
			while (System.currentTimeMillis() < hideAt) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					// Ignore.
				}
			}
			
			// Animate hiding.
			BaseScreen.player.refresh();
			hideAnimation.start(BaseScreen.screenWidth, 0);			
		}
	}
	
	public static void paint(Graphics g) {
		instance.drawPreview(g);
	}
	
	private void drawPreview(Graphics g) {
		// Is there an item to preview?
		if (this.text == null) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The animators drive width from 0 to the screen width, so the bar is revealed as a band
		// that widens from the centre.
		g.setClip((BaseScreen.screenWidth - width) / 2, clipY, width, clipHeight);

		// Measure label and icon.
		Font font = Theme.font;
		String text = this.text;
		int labelWidth = StringUtil.isEmpty(text) ? 0 : font.stringWidth(text);
		Image icon = this.icon;
		int iconWidth = icon == null ? 0 : icon.getWidth();

		// Fill the background.
		g.setColor(0x0C4468);
		g.fillRect(0, 0, BaseScreen.screenWidth, Theme.barHeight);

		// Draw icon and label.
		Image badge = this.badge;
		// Centres icon plus label with a 2 px gap between them and never starts left of 0.
		int x = Math.max(0, (BaseScreen.screenWidth - iconWidth - labelWidth - 2) / 2);
		if (badge != null) {
			// The badge is drawn just left of x. When there is no room, x is pushed right so the
			// badge starts at 0.
			if (x == 0) {
				x += badge.getWidth();
			}
			g.drawImage(badge, x - badge.getWidth(), 0, 0);
		}
		if (icon != null) {
			g.drawImage(icon, x, 0, 0);
			x += icon.getWidth() + 2;
		}
		if (!StringUtil.isEmpty(text)) {
			g.setColor(0xffffff);
			g.setFont(Theme.font);
			// baselineY is the font's baseline position: the label sits on it, 2 px down in the bar
			g.drawString(text, x, 2 + Theme.baselineY, Graphics.BASELINE | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	private void show(String text, Image icon, PreviewOwner owner, int delay) {
		synchronized (lock) {
			this.owner = owner;
			this.text = text;
			// A null owner keeps whatever badge was loaded before.
			if (owner != null) {
				// Pick the badge depending on whether a proxy is in use.
				this.badge = Theme.loadImage(MainMidlet.core.proxy == null ?
					Theme.idleIcon : Theme.activeIcon);
			}
			this.icon = icon;

			// Set delay time to hide.
			hideAt = System.currentTimeMillis() + delay;

			// Notify thread that it's time to show.
			lock.notifyAll();
		}
	}
	
	private void hideIfOwner(PreviewOwner owner) {
		// Only the current owner can end the preview early; other callers are ignored.
		if (owner == this.owner) {
			hideAt = System.currentTimeMillis();
		}
	}

	public static void showFor(String text, Image icon, PreviewOwner owner) {
		// Default display time is 10000 ms.
		final int defaultDelay = 10000;
		showForDuration(text, icon, owner, defaultDelay);
	}

	private static void showForDuration(String text, Image icon, PreviewOwner owner, final int duration) {
		instance.show(text, icon, owner, duration);
	}
	
	public static void hideFor(PreviewOwner caller) {
		instance.hideIfOwner(caller);
	}

	/**
	 * Called by both animators. Content is cleared only when the hide animation finishes, so
	 * isInside and the key handlers stop responding at that point.
	 */
	public final void onValue(int value, ValueAnimator source) {
		width = value;
		
		// Clear the preview when animation completes, unless a new preview was shown meanwhile.
		if (source == hideAnimation && hideAnimation.finished && hideAt <= System.currentTimeMillis()) {
			text = null;
			icon = null;
			owner = null;
		}
		
		BaseScreen.player.refresh();
	}
	
	private void notifyOwner() {
		PreviewOwner owner = this.owner;
		if (owner != null) {
			owner.onPreviewSelected();
		}
	}

	public final boolean isInside(int x, int y) {
		return text != null && IoUtil.contains(x, y, 0, 0, BaseScreen.screenWidth, Theme.barHeight);
	}

	public final boolean onPointerPressed(int x, int y) {
		// Has the client tapped the preview?
		if (text != null && IoUtil.contains(x, y, 0, 0, BaseScreen.screenWidth, Theme.barHeight)) {
			notifyOwner();
			return true;
		}
		return false;
	}

	public final boolean onKeyPressed(int keyCode) {
		// Is preview shown?
		if (text != null) {
			// User pressed pound key, or space key when a proxy is in use?
			if (keyCode == '#' || (MainMidlet.core.proxy != null && keyCode == ' ')) {
				notifyOwner();
				return true;
			}
		}
		return false;
	}
}
