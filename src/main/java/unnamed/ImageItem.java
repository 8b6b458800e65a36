/*
 * Lays out and paints a picture widget, either the whole image or a region of it clipped to a
 * boxWidth by boxHeight box, with an optional badge drawn beneath. Its properties come from
 * applyField records read by the stream constructor, and field 15 also builds child ImageItems. A
 * child takes no room in the flow: placeContent puts it at its parent's start plus posX/posY, and
 * paintContent clips it to the parent's rectangle. A title starting with "mosnapshot:" turns it
 * into a snapshot item. Such an item asks SnapshotManager for a picture, and accept takes the
 * picture back.
 */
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
 * Image widget that can show a region of its image, or an empty box of boxWidth by boxHeight. A child
 * is placed at posX/posY relative to its parent ImageItem and clipped to it.
 */
public final class ImageItem extends Widget implements ImageReceiver, Sized, Toggleable, PacketListener
{
	public boolean loaded = false, cropped;
	private int regionX, regionY; //the top-left corner of the image region to show if it is cropped
	/**
	 * When cropped is set, boxWidth and boxHeight give the size whether or not an image is loaded.
	 * maxWidth, when above zero, caps the image width.
	 */
	public int boxWidth, boxHeight, maxWidth;
	private boolean forceNewLine = false, wrap = true;

	/** suppresses the borders and the empty-image placeholder */
	public boolean noBorder = false;
	
	/** when set, no border padding is added */
	public boolean ignoreLayout = false;
	
	/**
	 * Built from field 15; null when there are no children.
	 */
	private Vector children;

	private ImageItem parent;
	
	/**
	 * Offset of a child from its parent's start; ignored when parent is null.
	 */
	private short posX, posY;
	
	/** the minimum height of the line; shorter images are centered vertically in it */
	public byte minLineHeight;
	
	private String src, alt;
	private String caption, linkTarget;
	private long tag;
	public String value;
	public Image image, badge;
	/**
	 * Raw bytes of the last snapshot; write sends them once and then clears them.
	 */
	public byte[] snapshotData;
	private boolean pngImage = false;

	public ImageItem(BaseScreen view, String alt, Image image, int style, String linkTarget, boolean cropped, int regionX, int regionY, int boxWidth, int boxHeight)
	{
		super(view, style);
		
		this.image = image;
		this.alt = alt;
		this.cropped = cropped;
		this.regionX = regionX;
		this.regionY = regionY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		setUrl(linkTarget);
	}

	public ImageItem(BaseScreen view, Image image)
	{
		this(view, null, image, 3, null, false, 0, 0, 0, 0);
	}

	public ImageItem(BaseScreen view, Image image, int layout)
	{
		this(view, null, image, layout, null, false, 0, 0, 0, 0);
	}

	public ImageItem(BaseScreen view, int boxWidth, int boxHeight)
	{
		this(view, (Image) null);
		setRegion(0, 0, boxWidth, boxHeight);
	}

	/**
	 * Unlike the other constructors, this one scales the given image down to maxWidth and leaves
	 * the box size at zero.
	 */
	public ImageItem(BaseScreen view, Image image, int layout, String linkTarget,
		int maxWidth)
	{
		super(view, layout);
		
		this.maxWidth = maxWidth;
		this.image = IoUtil.scaleImage(image, maxWidth);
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

	public final ImageItem setRegion(int regionX, int regionY, int boxWidth, int boxHeight)
	{
		this.regionX = regionX;
		this.regionY = regionY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		this.cropped = true;
		
		return this;
	}

	public final void setTitle(String title)
	{
		super.setTitle(title);
		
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
	 * A non-null image clears cropped, so the size then follows the image. An image wider than
	 * maxWidth is scaled down; with maxWidth 100, a 240-pixel-wide image is replaced by a scaled
	 * copy.
	 */
	public final void setImage(Image newImage)
	{
		this.image = newImage;
		
		if (newImage != null)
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
	 * Setting the same src does nothing. A new src drops the current image, so imagesReady is
	 * false until an image is set again.
	 */
	public final Widget setSrc(String src)
	{
		if (StringUtil.isSame(src, this.src))
			return this;

		this.src = src;

		setImage(null);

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

	/**
	 * Falls back to the box size when src is empty, e.g. "40x30".
	 */
	public final String getSizeDescription()
	{
		return StringUtil.orDefault(src, boxWidth+"x"+boxHeight);
	}

	private boolean isSnapshot()
	{
		return StringUtil.startsWith(getTitle(), "mosnapshot:");
	}

	private int getInnerWidth()
	{
		Image img = image;

		// When cropped, boxWidth is the width even while no image is loaded.
		return cropped ? boxWidth : img == null ? 0 : img.getWidth();
	}

	private int getInnerHeight()
	{
		Image img = image;

		return cropped ? boxHeight : img == null ? 0 : img.getHeight();
	}

	private int getOuterWidth()
	{
		return getInnerWidth();
	}

	/**
	 * The badge is painted under the image, so its height adds to the outer height.
	 */
	private int getOuterHeight()
	{
		Image b = badge;
		
		return getInnerHeight() + (b == null ? 0 : b.getHeight());
	}

	public final String getValue()
	{
		return StringUtil.orEmpty(caption);
	}

	public final String getLabel()
	{
		return linkTarget;
	}

	/**
	 * Both the URL and linkTarget must be non-empty.
	 */
	public final boolean isEnabled()
	{
		return !StringUtil.isEmpty(getUrl()) && !StringUtil.isEmpty(linkTarget);
	}

	/**
	 * A snapshot item asks for a new picture instead of activating.
	 */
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
	 * Stores the received picture and its bytes, then reports the change to the container.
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
	 * An empty title writes nothing. A snapshot writes its title and raw bytes only while bytes
	 * are held, and clears them, so a second write skips it. Any other item writes its title and
	 * caption.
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
	 * A 3-pixel margin on each side applies only to a top-level, non-absolute item that is not
	 * full screen width and not marked ignoreLayout.
	 */
	private int getBorderPadding()
	{
		return getOuterWidth() != ScreenConfig.fullWidth && !ignoreLayout && parent == null && !hasAbsolutePosition() ? 3 : 0;
	}

	/**
	 * size returns three values: size[0] is the x for the next item, size[1] is its y, and size[2]
	 * is the bottom of the current line. A child hands the start and bottom it got straight back,
	 * so it takes no room.
	 */
	public final void placeContent(Font f, short startX, int startY,
		short leftX, int bottomY, short contentWidth, int[] size)
	{
		ImageItem parentItem = parent;
		
		if(parentItem != null)
		{
			this.startX = (short)(parentItem.startX + posX);
			this.startY = (short)(parentItem.startY + posY);
			
			size[0] = startX;
			size[1] = startY;
			size[2] = bottomY;
			
			absoluteXYMode = parentItem.absoluteXYMode;

			return;
		}
		
		this.startX = startX;
		this.startY = startY;

		int outerWidth = getOuterWidth();

		// Moves to a new line when the item with its margin would pass the right edge.
		if (this.startX + getBorderPadding() + outerWidth > contentWidth + leftX)
		{
			this.startX = leftX;
			this.startY = bottomY;
		}

		if (!forceNewLine && wrap && getOuterHeight() > f.getHeight() * 2)
		{ // tall images are placed on a line of their own
			this.startY = bottomY;
			this.startX = leftX;
			addStyle(7);
		}

		// Style bit 4 centres the item. With leftX 0, contentWidth 240, width 100 and padding 3,
		// startX is (240 - 106) / 2 = 67.
		if ((style & 4) != 0)
			this.startX = (short) (leftX + (contentWidth - (getOuterWidth() + getBorderPadding() * 2)) / 2);

		size[0] = this.startX + outerWidth + getBorderPadding() * 2;
		size[1] = this.startY;
		// getContentWidth here returns the outer height plus both margins, so the line bottom
		// grows by the item's height.
		size[2] = Math.max(bottomY, this.startY
		+ (forceNewLine ? 0 : getContentWidth()));

		// Style bit 8 mirrors the position so the item sits against the right edge.
		if ((style & 8) != 0)
			this.startX = (short) (contentWidth - this.startX - outerWidth
			- getBorderPadding() * 2 + leftX * 2);

		// Style bit 2, or reaching the right edge, makes the next item start on a new line below
		// this one.
		if ((style & 2) != 0 || size[0] >= contentWidth + leftX)
		{
			size[0] = leftX;
			size[1] = size[2];
		}
	}

	/**
	 * Hidden if any item up the parent chain is hidden. The walk stops at the end of the chain or
	 * when it comes back to this item.
	 */
	public final boolean isEffectivelyVisible()
	{
		boolean result = super.isEffectivelyVisible();
		
		ImageItem ancestor = this;
		
		while((ancestor = ancestor.parent) != null && ancestor != this && result)
		{
			result &= ancestor.visible;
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
	 * Returns a height: the outer height plus both margins.
	 */
	public final int getContentWidth()
	{
		return getOuterHeight() + getBorderPadding() * 2;
	}

	/**
	 * Returns a width: the outer width plus both margins.
	 */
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
				
				// A name that does not find an ImageItem leaves parent unchanged; an empty name
				// detaches the item.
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
			return getInnerWidth();
		else if (StringUtil.equalsIgnoreCase("height", name, true))
			return getInnerHeight();
		else
			return super.getIntProperty(name);
	}
	
	/**
	 * width and height set the box size, which counts for size only while cropped is set.
	 */
	public final void setIntProperty(String name, int property)
	{
		if (StringUtil.equalsIgnoreCase("posX", name, true))
		{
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
			this.boxWidth = property;
			
			container.refresh();
		}
		else if (StringUtil.equalsIgnoreCase("height", name, true))
		{
			this.boxHeight = property;
			
			container.refresh();
		}
		else
			super.setIntProperty(name, property);
	}
	
	public final void paintContent(Graphics g, int leftX, int topY, int bottom, int baseY,
		boolean selected)
	{
		ImageItem parentItem = parent;
		
		// A child paints at its own start, clipped to its parent's rectangle, and the previous
		// clip is restored afterwards.
		if(parentItem != null)
		{
			int bufferX = leftX + startX;
			int bufferY = topY + baseY;
			int buffWidth = getContentHeight();
			int buffHeight = getContentWidth();

			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();
			
			int clipX, clipY, clipW, clipH;
			
			clipX = parentItem.startX + leftX;
			clipY = parentItem.startY + topY - (startY - baseY);
			clipW = parentItem.getContentHeight();
			clipH = parentItem.getContentWidth();
			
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
		int top, left;

		// The margin is added on both axes so the image sits inside the border gap.
		top = topY + baseY + getBorderPadding();
		left = leftX + startX + getBorderPadding();
		
		byte mlh = minLineHeight;
		
		// Centres a short item in the minimum line height: with minLineHeight 20 and height 12,
		// top moves down by 4.
		if(mlh > 0 && contentHeight < mlh)
			top += (mlh - contentHeight) / 2;

		// With no image, a border box is drawn, with the alt text centred in it.
		if (image == null)
		{
			if (!noBorder)
			{
				g.setColor(Colors.borderColor);
				g.drawRect(left, top, contentWidth - 2, contentHeight - 2);

				if (!StringUtil.isEmpty(alt))
				{
					g.setColor(13421772);
					
					g.drawString(alt, left + (contentWidth - g.getFont().stringWidth(alt)) / 2,
						top + Theme.labelOffsetY + (contentHeight - g.getFont().getHeight()) / 2, 0);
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
					int dx = left;
					int dy = top;

					// An image smaller than the box is centered in it. With boxWidth 100 and image
					// width 60, dx moves right by 20.
					if (boxWidth > img.getWidth())
						dx += (boxWidth - img.getWidth()) / 2;
					if (boxHeight > img.getHeight())
						dy += (boxHeight - img.getHeight()) / 2;

					// The region's width and height are limited to what is left of the image past
					// regionX and regionY.
					g.drawRegion(img, regionX, regionY, Math.min(img.getWidth() - regionX, boxWidth), Math.min(img.getHeight() - regionY, boxHeight), 0, dx, dy, 0);
				}
				catch (Exception e)
				{	
					int dx = left;
					int dy = top;

					if (boxWidth > img.getWidth())
						dx += (boxWidth - img.getWidth()) / 2;
					if (boxHeight > img.getHeight())
						dy += (boxHeight - img.getHeight()) / 2;
					
					g.drawImage(img, dx, dy, 0);
				}
			}
			else
				g.drawImage(img, left, top, 0);
				
			Image b = badge;
			
			// The theme's no-image, loading and error images are never drawn as badges.
			if (b != null && b != Theme.noImage &&  b != Theme.loadingImage && b != Theme.errorImage)
				g.drawImage(b, left + (getInnerWidth() - b.getWidth()) / 2, top + getInnerHeight(), 0);
		}

		// Selection draws a shadow and two rectangles, one and two pixels further out than the
		// plain border.
		if (!noBorder && selected && hasUrl())
		{
			if (!MainMidlet.noShadows)
				IoUtil.drawShadow(g, left, top, contentWidth + 3, contentHeight + 3, -1, -1, Colors.shadowColor);
			
			g.setColor(Colors.selectedColor);
			
			for (int i = 1; i <= 2; i++)
				g.drawRect(left - i - 1, top - i - 1, contentWidth + i * 2 + 1, contentHeight + i * 2 + 1);
		}
	}

	/**
	 * Not ready while src is set without an image, or while value is set without a badge.
	 */
	public final boolean imagesReady()
	{
		return !((!StringUtil.isEmpty(src) && image == null)
		|| (!StringUtil.isEmpty(value) && badge == null));
	}

	/**
	 * Copies the display fields into a new item. The copy shares this item's parent but gets no
	 * children or tag.
	 */
	public final Widget createInstance(String name)
	{
		ImageItem copy = new ImageItem(container, null, 0);
		
		copy.alt = alt;
		copy.wrap = wrap;
		copy.badge = badge;
		copy.value = value;
		copy.image = image;
		copy.snapshotData = snapshotData;
		copy.src = src;
		copy.forceNewLine = forceNewLine;
		copy.loaded = loaded;
		copy.pngImage = pngImage;
		copy.maxWidth = maxWidth;
		copy.linkTarget = linkTarget;
		
		copy.noBorder = noBorder;
		copy.parent = parent;
		copy.posX = posX;
		copy.posY = posY;
		copy.boxHeight = boxHeight;
		copy.boxWidth = boxWidth;
		copy.regionX = regionX;
		copy.regionY = regionY;
		copy.cropped = cropped;
		copy.caption = caption;
		copy.ignoreLayout = ignoreLayout;
		copy.minLineHeight = minLineHeight;
		
		return copy;
	}

	/**
	 * A snapshot item without alt text gets a translated label, and its box is sized to that
	 * label's width and the theme's snapshot height. Without a maxWidth it takes the default image
	 * width.
	 */
	private void initSnapshot()
	{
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

	/**
	 * readProperties feeds each record to applyField, so initSnapshot runs only after the title
	 * and alt are known.
	 */
	public ImageItem(BaseScreen view, InputStream is)
	{
		this(view, null, 0);
		
		super.removeStyle(Widget.defaultStyle);
		IoUtil.readProperties(is, this);

		initSnapshot();

		// With no image, boxWidth and boxHeight set the size.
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
				boxWidth = IoUtil.decodeInt(value);
				break;
			case 6:
				boxHeight = IoUtil.decodeInt(value);
				break;
			// Image bytes are decoded here; a null value leaves the image unchanged.
			case 7:
				if (value != null)
				{
					image = ImageLoader.loadImage(value, 0, value.length);
					loaded = true;

					pngImage = ImageLoader.isPng(value, 0);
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
			// Flag bits are 1 forceNewLine, 2 wrap, 8 noBorder and 0x10 ignoreLayout. Flags 0x0A
			// turn wrap and noBorder on and the other two off.
			case 12:
			{
				int flags = IoUtil.decodeFlags(value);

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
			// Reuses the children vector. Records whose leading byte is 5 become child ImageItems
			// parented to this item; other records are read and dropped.
			case 15:
			{
				Vector v;
				
				if((v = children) == null)
					v = new Vector();
				else
					v.removeAllElements();
				
				ByteArrayInputStream is = new ByteArrayInputStream(value);
				int count = IoUtil.readCount(is);
				
				for(int i = 0; i < count; i++)
				{
					if(is.read() != 5)
						IoUtil.readProperties(is, null);
					else
					{
						ImageItem child = new ImageItem(container, is);
						child.parent = this;
						v.addElement(child);
					}
				}
				
				// An empty list is kept as null.
				if(v.isEmpty())
					v = null;
				
				children = v;
				
				break;
			}
			// Two shorts, at byte offsets 0 and 2.
			case 16:
			{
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
