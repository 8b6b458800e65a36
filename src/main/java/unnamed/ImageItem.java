package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dzebb.MainMidlet;

/**
 * Image widget that can show a region of its image, or an empty box of width2 by height2. A child
 * is placed at posX/posY relative to its parent ImageItem and clipped to it.
 */
public final class ImageItem extends Widget implements ImageReceiver, Sized, Toggleable, PacketListener
{
	public boolean loaded = false, cropped;
	private int regionX, regionY; //the top-left corner of the image region to show if it is cropped
	public int width2, height2, maxWidth;
	private boolean forceNewLine = false, wrap = true;

	/** suppresses the borders and the empty-image placeholder */
	public boolean noBorder = false;
	
	/** when set, no border padding is added */
	public boolean ignoreLayout = false;
	
	private Vector children;

	private ImageItem parent;
	
	private short posX, posY;
	
	/** the minimum height of the line; shorter images are centered vertically in it */
	public byte minLineHeight;
	
	private String src, alt;
	private String caption, linkTarget;
	private long tag;
	public String value;
	public Image image, badge;
	public byte[] snapshotData;
	private boolean snapshotFlag = false;

	public ImageItem(BaseScreen parent2, String alt, Image i, int style, String linkTarget, boolean cropped, int regionX, int regionY, int width2, int height2)
	{
		super(parent2, style);
		
		this.image = i;
		this.alt = alt;
		this.cropped = cropped;
		this.regionX = regionX;
		this.regionY = regionY;
		this.width2 = width2;
		this.height2 = height2;
		setUrl(linkTarget);
	}

	public ImageItem(BaseScreen parent3, Image i)
	{
		this(parent3, null, i, 3, null, false, 0, 0, 0, 0);
	}

	public ImageItem(BaseScreen parent4, Image i, int layout)
	{
		this(parent4, null, i, layout, null, false, 0, 0, 0, 0);
	}

	/**
	 * Creates an empty box of the given size. The region starts at 0,0 and marks the item cropped.
	 */
	public ImageItem(BaseScreen parent5, int width2, int height2)
	{
		this(parent5, (Image) null);
		setRegion(0, 0, width2, height2);
	}

	/**
	 * The image is scaled to maxWidth here. setImage only scales later images when they are wider
	 * than maxWidth.
	 */
	public ImageItem(BaseScreen parent6, Image i, int layout, String linkTarget,
		int maxWidth)
	{
		super(parent6, layout);
		
		this.maxWidth = maxWidth;
		this.image = IoUtil.scaleImage(i, maxWidth);
		setUrl(linkTarget);
	}

	public final void setTag(long tag)
	{
		this.tag = tag;
	}

	public final long getTag()
	{
		return tag;
	}

	public final ImageItem setRegion(int regionX, int regionY, int width2, int height2)
	{
		this.regionX = regionX;
		this.regionY = regionY;
		this.width2 = width2;
		this.height2 = height2;
		this.cropped = true;
		
		return this;
	}

	public final void setTitle(String url)
	{
		super.setTitle(url);
		
		initSnapshot();
	}

	private ImageItem setForceNewLine(boolean forceNewLine)
	{
		this.forceNewLine = forceNewLine;
		
		return this;
	}

	public final ImageItem setWrap(boolean wrap)
	{
		this.wrap = wrap;
		
		return this;
	}

	/**
	 * A non-null image clears cropped, so size comes from the image. A null image keeps the
	 * current cropped state and region size.
	 */
	public final void setImage(Image snapshot)
	{
		this.image = snapshot;
		
		if (snapshot != null)
		{
			cropped = false;
			
			if (maxWidth > 0 && image.getWidth() > maxWidth)
				image = IoUtil.scaleImage(image, maxWidth);
		}
		
		if (owner instanceof ActionItem)
		{
			((ActionItem) owner).invalidate();
		}
	}

	/**
	 * An unchanged src keeps the current image. A new src drops it until a new image is set.
	 */
	public final Widget setSrc(String src)
	{
		if (StringUtil.isSame(src, this.src))
			return this;

		this.src = src;

		setImage((Image) null);

		return this;
	}
	
	public final String getImageUrl()
	{
		return src;
	}

	/**
	 * Sets the text shown in place of a missing image.
	 */
	public final ImageItem setAlt(String text)
	{
		this.alt = text;
		return this;
	}

	/** A post's picture (PostForm): the text it gets is the image URL. */
	public final ImageItem setText(String url)
	{
		setSrc(url);
		return this;
	}

	public final String getSizeDescription()
	{
		return StringUtil.orDefault(src, width2+"x"+height2);
	}

	private boolean isSnapshot()
	{
		return StringUtil.startsWith(getTitle(), "mosnapshot:");
	}

	private int getContentWidth2()
	{
		Image img = image;

		// When cropped, width2 is the width even while no image is loaded.
		return cropped ? width2 : img == null ? 0 : img.getWidth();
	}

	private int getContentHeight2()
	{
		Image i = image;

		return cropped ? height2 : i == null ? 0 : i.getHeight();
	}

	private int getOuterWidth()
	{
		return getContentWidth2();
	}

	/**
	 * The badge is drawn below the content, so it adds to height but not width.
	 */
	private int getOuterHeight()
	{
		Image b = badge;
		
		return getContentHeight2() + (b == null ? 0 : b.getHeight());
	}

	public final String getValue()
	{
		return StringUtil.orEmpty(caption);
	}

	public final String getLabel()
	{
		return linkTarget;
	}

	public final boolean isEnabled()
	{
		return !StringUtil.isEmpty(getUrl()) && !StringUtil.isEmpty(linkTarget);
	}

	public final void notifyChanged()
	{
		if (isSnapshot())
			takeSnapshot();
		else
			container.activate(this);
	}

	private void takeSnapshot()
	{
		if (SnapshotManager.isSupported())
			SnapshotManager.getSnapshots().requestSnapshot(this);
		else
			ScreenConfig.current.display.showMessage(LocalizedText.translate("Snapshot not permitted by phone"), 1);
	}

	/**
	 * Loading is switched off while the image is swapped, then back on after the container is told
	 * of the change.
	 */
	public final void accept(byte[] snapshotData, Image image, String alt)
	{
		if (container != null) container.setLoading(false);

		setImage(image);

		this.snapshotData = snapshotData;

		if (container != null)
		{
			container.onItemChanged(this);
			container.setLoading(true);
		}
	}

	public final boolean isReady()
	{
		return false;
	}

	/**
	 * An empty title writes nothing. Snapshot data is written once and then cleared, so a second
	 * write sends nothing until a new snapshot arrives.
	 */
	public final void write(OutputStream os) throws IOException
	{
		if (StringUtil.isEmpty(getTitle()))
			;
		else if (isSnapshot())
		{
			if (snapshotData != null)
			{
				IoUtil.writeBlock(os, StringUtil.toBytes(getTitle()));
				IoUtil.writeRaw(os, snapshotData);
				snapshotData = null;
			}
		}
		else
		{
			IoUtil.writeBlock(os, StringUtil.toBytes(getTitle()));
			IoUtil.writeBlock(os, StringUtil.toBytes(getValue()));
		}
	}

	/**
	 * Adds 3 px on each side, except for full-width, ignoreLayout, child or absolutely positioned
	 * items.
	 */
	private int getBorderPadding()
	{
		return getOuterWidth() != ScreenConfig.fullWidth && !ignoreLayout && parent == null && !hasAbsolutePosition() ? 3 : 0;
	}

	/**
	 * size receives the next x, the line top and the line bottom. A child takes its position from
	 * its parent and hands the input position back unchanged, so it never advances the flow.
	 */
	public final void placeContent(Font f, short startX, int startY,
		short leftX, int bottomY, short contentWidth, int[] size)
	{
		ImageItem parentc = parent;
		
		if(parentc != null)
		{
			this.startX = (short)(parentc.startX + posX);
			this.startY = (short)(parentc.startY + posY);
			
			size[0] = startX;
			size[1] = startY;
			size[2] = bottomY;
			
			absoluteXYMode = parentc.absoluteXYMode;

			return;
		}
		
		this.startX = startX;
		this.startY = startY;

		int outerWidth = getOuterWidth();

		// Moves to the start of the next line when the item would overrun the right edge.
		if (this.startX + getBorderPadding() + outerWidth > contentWidth + leftX)
		{
			this.startX = leftX;
			this.startY = bottomY;
		}

		// With a font height of 12, an outer height of 25 exceeds 24, so the item starts a fresh
		// line.
		if (!forceNewLine && wrap && getOuterHeight() > f.getHeight() * 2)
		{ // tall images are placed on a line of their own
			this.startY = bottomY;
			this.startX = leftX;
			addStyle(7);
		}

		// Centering: with contentWidth 200, outer width 100 and padding 3, the offset is (200 -
		// 106) / 2 = 47 past leftMargin.
		if ((style & 4) != 0)
			this.startX = (short) (leftX + (contentWidth - (getOuterWidth() + getBorderPadding() * 2)) / 2);

		size[0] = this.startX + outerWidth + getBorderPadding() * 2;
		size[1] = this.startY;
		// getContentWidth returns the vertical extent, so this is the line bottom.
		size[2] = Math.max(bottomY, this.startY
		+ (forceNewLine ? 0 : getContentWidth()));

		// Style 8 mirrors x within the content area for right alignment.
		if ((style & 8) != 0)
			this.startX = (short) (contentWidth - this.startX - outerWidth
			- getBorderPadding() * 2 + leftX * 2);

		// Style 2, or reaching the right edge, ends the line after this item.
		if ((style & 2) != 0 || size[0] >= contentWidth + leftX)
		{
			size[0] = leftX;
			size[1] = size[2];
		}
	}

	public final boolean isEffectivelyVisible()
	{
		boolean result = super.isEffectivelyVisible();
		
		ImageItem parent2 = this;
		
		// Stops at the first invisible ancestor, or when the chain leads back to this item.
		while((parent2 = parent2.parent) != null && parent2 != this && result)
		{
			result &= parent2.visible;
		}
		
		return result;
	}

	public final Vector detachChildren()
	{
		Vector ret = children;
		children = null;
		return ret;
	}

	/**
	 * Returns the vertical extent and getContentHeight the horizontal one. placeContent and
	 * paintContent rely on this pairing.
	 */
	public final int getContentWidth()
	{
		return getOuterHeight() + getBorderPadding() * 2;
	}

	public final int getContentHeight()
	{
		return getOuterWidth() + getBorderPadding() * 2;
	}

	public final String getProperty(String name)
	{
		if (StringUtil.equalsIgnoreCase("src", name, true))
			return src;
		else if (StringUtil.equalsIgnoreCase("parent", name, true))
			return parent != null ? parent.name : "";
		else
			return super.getProperty(name);
	}
	
	public final void setProperty(String name, String property)
	{
		if (StringUtil.equalsIgnoreCase("src", name, true))
			setSrc(property);
		else if (StringUtil.equalsIgnoreCase("parent", name, true))
		{
			if(!StringUtil.isEmpty(property))
			{
				Widget w;
				
				// A name that does not resolve to an ImageItem leaves parent unchanged. An empty
				// value detaches the item.
				if ((w = container.findWidget(property)) instanceof ImageItem)
				{
					parent = (ImageItem) w;
					
					container.refresh();
				}
			}
			else
			{
				parent = null;
				container.refresh();
			}
		}
		else if (StringUtil.equalsIgnoreCase("alt", name, true))
		{
			this.alt = property;
			
			BaseScreen.invalidateAll();
		}
		else
			super.setProperty(name, property);
	}

	public final int getIntProperty(String name)
	{
		if (StringUtil.equalsIgnoreCase("posX", name, true))
			return posX;
		else if (StringUtil.equalsIgnoreCase("posY", name, true))
			return posY;
		else if (StringUtil.equalsIgnoreCase("width", name, true))
			return getContentWidth2();
		else if (StringUtil.equalsIgnoreCase("height", name, true))
			return getContentHeight2();
		else
			return super.getIntProperty(name);
	}
	
	public final void setIntProperty(String name, int property)
	{
		if (StringUtil.equalsIgnoreCase("posX", name, true))
		{
			// Values are truncated to short.
			this.posX = (short)property;
			
			container.refresh();
		}
		else if (StringUtil.equalsIgnoreCase("posY", name, true))
		{
			this.posY = (short)property;
			
			container.refresh();
		}
		else if (StringUtil.equalsIgnoreCase("width", name, true))
		{
			this.width2 = property;
			
			container.refresh();
		}
		else if (StringUtil.equalsIgnoreCase("height", name, true))
		{
			this.height2 = property;
			
			container.refresh();
		}
		else
			super.setIntProperty(name, property);
	}
	
	public final void paintContent(Graphics g, int leftX, int topY, int scrollPos, int currentLineBottomY,
		boolean selected)
	{
		ImageItem parentc = parent;
		
		if(parentc != null)
		{
			int bufferX = leftX + startX;
			int bufferY = topY + currentLineBottomY;
			int buffWidth = getContentHeight();
			int buffHeight = getContentWidth();

			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();
			
			int clipX, clipY, clipW, clipH;
			
			clipX = parentc.startX + leftX;
			clipY = parentc.startY + topY - (startY - currentLineBottomY);
			clipW = parentc.getContentHeight();
			clipH = parentc.getContentWidth();
			
			// Clips drawing to the parent's area. The previous clip is restored below.
			g.setClip(clipX, clipY, clipW, clipH);

			if(image != null)
				g.drawImage(image, bufferX, bufferY, 0);

			if(hasUrl() && !noBorder)
			{			
				g.setColor(selected ? Colors.selectedColor : Colors.borderColor);
				g.drawRect(bufferX, bufferY, buffWidth, buffHeight);
			}
			
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH); 
	
			return;
		}

		int contentWidth = getOuterWidth();
		int contentHeight = getOuterHeight();
		int top2, left2;

		top2 = topY + currentLineBottomY - 0 + getBorderPadding();
		left2 = leftX - 0 + startX + getBorderPadding();
		
		byte mlh = minLineHeight;
		
		// Centers short content in the minimum line height. With mlh 30 and height 20, the item
		// moves down 5.
		if(mlh > 0 && contentHeight < mlh)
			top2 += (mlh - contentHeight) / 2;

		if (image == null)
		{
			if (!noBorder)
			{
				g.setColor(Colors.borderColor);
				// Empty placeholder: a border with alt centered inside it.
				g.drawRect(left2, top2, contentWidth - 2, contentHeight - 2);

				if (!StringUtil.isEmpty(alt))
				{
					g.setColor(13421772);
					
					g.drawString(alt, left2 + (contentWidth - g.getFont().stringWidth(alt)) / 2,
						top2 + Theme.labelOffsetY + (contentHeight - g.getFont().getHeight()) / 2, 0);
				}
			}
		}
		else
		{
			Image img = this.image;
			
			if (cropped)
			{
				try
				{
					int dx = left2;
					int dy = top2;

					// An image smaller than the box is centered in it. With width2 100 and image
					// width 60, dx moves right by 20.
					if (width2 > img.getWidth())
						dx += (width2 - img.getWidth()) / 2;
					if (height2 > img.getHeight())
						dy += (height2 - img.getHeight()) / 2;

					// Region width and height are clamped to the part of the image past
					// regionX/regionY. If drawRegion still rejects the region, the catch draws the
					// whole image at the same position.
					g.drawRegion(img, regionX, regionY, Math.min(img.getWidth() - regionX, width2), Math.min(img.getHeight() - regionY, height2), 0, dx, dy, 0);
				}
				catch (Exception e)
				{	
					int dx = left2;
					int dy = top2;

					if (width2 > img.getWidth())
						dx += (width2 - img.getWidth()) / 2;
					if (height2 > img.getHeight())
						dy += (height2 - img.getHeight()) / 2;
					
					g.drawImage(img, dx, dy, 0);
				}
			}
			else
				g.drawImage(img, left2, top2, 0);
				
			Image b = badge;
			
			// Theme placeholder images are never drawn as a badge.
			if (b != null && b != Theme.noImage &&  b != Theme.loadingImage && b != Theme.errorImage)
				g.drawImage(b, left2 + (getContentWidth2() - b.getWidth()) / 2, top2 + getContentHeight2(), 0);
		}

		if (!noBorder && selected && hasUrl())
		{
			if (!MainMidlet.noShadows)
				IoUtil.drawShadow(g, left2 + 1 - 1, top2 + 1 - 1, contentWidth + 2 - 0 + 1, contentHeight + 2 - 0 + 1, -1, -1, Colors.shadowColor);
			
			g.setColor(Colors.selectedColor);
			
			// Two selection rectangles, 1 and 2 px further out than the content.
			for (int i = 1; i <= 2; i++)
				g.drawRect(left2 - i - 1, top2 - i - 1, contentWidth + i * 2 - 0 + 1, contentHeight + i * 2 - 0 + 1);
		}
	}

	/**
	 * Not ready while a src has no image yet, or a value has no badge yet.
	 */
	public final boolean imagesReady()
	{
		return !((!StringUtil.isEmpty(src) && image == null)
		|| (!StringUtil.isEmpty(value) && badge == null));
	}

	/**
	 * Copies shown state but not children or tag. The copy shares the parent reference.
	 */
	public final Widget createInstance(String request)
	{
		ImageItem sn = new ImageItem(container, null, 0);
		
		sn.alt = alt;
		sn.wrap = wrap;
		sn.badge = badge;
		sn.value = value;
		sn.image = image;
		sn.snapshotData = snapshotData;
		sn.src = src;
		sn.forceNewLine = forceNewLine;
		sn.loaded = loaded;
		sn.snapshotFlag = snapshotFlag;
		sn.maxWidth = maxWidth;
		sn.linkTarget = linkTarget;
		
		sn.noBorder = noBorder;
		sn.parent = parent;
		sn.posX = posX;
		sn.posY = posY;
		sn.height2 = height2;
		sn.width2 = width2;
		sn.regionX = regionX;
		sn.regionY = regionY;
		sn.cropped = cropped;
		sn.caption = caption;
		sn.ignoreLayout = ignoreLayout;
		sn.minLineHeight = minLineHeight;
		
		return sn;
	}

	private void initSnapshot()
	{
		// A snapshot item without alt gets a translated label and a box as wide as that label and
		// Theme.snapshotHeight tall.
		if (isSnapshot())
		{
			if (StringUtil.isEmpty(alt))
			{
				alt = LocalizedText.translate("Take a Snapshot");

				int x = Theme.labelFont.stringWidth(alt);
				int y = Theme.snapshotHeight;

				setRegion(0, 0, x, y);
			}

			if (maxWidth <= 0)
				maxWidth = BaseScreen.getDefaultImageWidth();
		}
	}

	public ImageItem(BaseScreen parent, InputStream is)
	{
		this(parent, null, 0);
		
		super.removeStyle(Widget.defaultStyle);
		IoUtil.readProperties(is, this);

		initSnapshot();

		// With no image, width2 and height2 set the size.
		if (image == null)
			cropped = true;
	}

	public final void applyField(byte field, byte[] value)
	{
		switch (field)
		{
			case 1:
				alt = StringUtil.fromBytes(value);
				break;
			case 5:
				width2 = IoUtil.decodeInt(value);
				break;
			case 6:
				height2 = IoUtil.decodeInt(value);
				break;
			case 7:
				if (value != null)
				{
					image = ImageLoader.loadImage(value, 0, value.length);
					loaded = true;

					if (value != null)
						snapshotFlag = ImageLoader.isPng(value, 0);
				}
				break;
			case 8:
				setTitle(StringUtil.fromBytes(value));
				break;
			case 9:
				this.caption = StringUtil.fromBytes(value);
				break;
			case 10:
				linkTarget = StringUtil.fromBytes(value);
				break;
			case 11:
				src = StringUtil.fromBytes(value);
				break;
			case 12:
			{
				int flags = IoUtil.decodeFlags(value);

				// Flag bits: 1 forces a new line, 2 allows wrap, 8 hides borders, 0x10 drops
				// padding. Bit 4 is not read here.
				this.setForceNewLine((flags & 1) != 0);
				this.setWrap((flags & 2) != 0);
				noBorder = (flags & 8) != 0;
				ignoreLayout = (flags & 0x10) != 0;
				break;
			}
			case 13:
				if(value != null)
				{
					badge = ImageLoader.loadImage(value, 0, value.length);
					loaded = true;
				}
				break;
			case 14:
			{
				this.value = StringUtil.fromBytes(value);
				break;
			}
			case 15:
			{
				Vector v;
				
				// Reuses the children vector. Records led by field 5 become children of this item,
				// others are read and discarded, and an empty result leaves children null.
				if((v = children) == null)
					v = new Vector();
				else
					v.removeAllElements();
				
				ByteArrayInputStream is = new ByteArrayInputStream(value);
				int count = IoUtil.readCount(is);
				
				for(int i = 0; i < count; i++)
				{
					int linkedField;
					
					if((linkedField = is.read()) != 5)
						IoUtil.readProperties(is, null);
					else
					{
						ImageItem imgi = new ImageItem(container, is);
						imgi.parent = this;
						v.addElement(imgi);
					}
				}
				
				if(v.isEmpty())
					v = null;
				
				children = v;
				
				break;
			}
			case 16:
			{
				// Two shorts, x at byte 0 and y at byte 2.
				posX = (short)IoUtil.readShort(value, 0);
				posY = (short)IoUtil.readShort(value, 2);
				break;
			}
			default:
				super.applyField(field, value);
				break;
		}
	}
}
