/*
 * Draws a check box image beside a text label and toggles between checked and unchecked. The label
 * is a nested TextItem2 that does all text layout and painting. placeContent lays the label out to
 * the right of the box and takes its own position back from it, and paintContent draws the box and
 * then the label. Named properties and serialized field tags set the text, colors, checked flag
 * and submitted value. getValue and write yield data only while the box is checked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends Widget implements PacketListener {
	/**
	 * Both images load once per class; height and layout use the checked image's size for both
	 * states.
	 */
	private static Image checkedImage = Theme.image(Theme.checkedId);
	private static Image uncheckedImage = Theme.image(Theme.uncheckedId);
	private TextItem2 valueField;
	public boolean checked;
	private String value;

	private CheckBoxItem(BaseScreen screen, String text, int style, boolean checked, int fontColor,
			int backgroundColor) {
		super(screen, style);
		this.valueField = new TextItem2(screen, text, style, fontColor,
				backgroundColor);
		this.valueField.setTitle("T");
		this.checked = checked;
	}

	public CheckBoxItem(BaseScreen screen, String text, boolean checked) {
		this(screen, text, 3, checked, -1, -1);
	}

	private void setTextColor(int fontColor) {
		this.valueField.fontColor = fontColor;
	}

	private void setBackgroundColor(int backgroundColor) {
		this.valueField.backgroundColor = backgroundColor;
	}

	private void setText(String text) {
		this.valueField.setText(text);
	}

	private String getText() {
		return this.valueField.text;
	}

	public final int getContentHeight() {
		return Math.max(checkedImage.getHeight(), this.valueField.textHeight);
	}

	/**
	 * subItemOffset is 4 of padding, the box width, then 2 and 2 of gap. A 12-pixel box puts the
	 * text 20 pixels right of startX.
	 */
	public final void placeContent(Font baseFont, short startX, int startY, short left,
			int lineBottom, short boxWidth, int[] size) {
		this.startX = startX;
		size[0] = startX;
		this.startY = startY;
		size[1] = startY;
		size[2] = startY;
		int subItemOffset = 4 + checkedImage.getWidth() + 2 + 2;
		// Wrap to the next line when the box does not fit.
		if (this.startX + 4 + checkedImage.getWidth() > boxWidth) {
			this.startX = left;
			this.startY = lineBottom;
		}
		this.valueField.style = this.style | 512;
		// The label starts at the requested startX plus the offset, even when the box itself
		// wrapped, and writes its extents into size.
		this.valueField.placeContent(baseFont, (short) (startX + subItemOffset),
				startY, left, lineBottom, boxWidth, size);
		// The box takes its vertical position from wherever the label was finally placed.
		this.startY = this.valueField.startY;
		Vector lines = this.valueField.lines;
		if (!(lines == null || lines.isEmpty())) {
			LayoutBox firstLine = (LayoutBox) lines.firstElement();
			// With style bit 8 the box sits at the end of the label's first line; with bit 4 it
			// sits one offset left of that line's start.
			if ((this.style & 8) != 0) {
				this.startX = (short) (firstLine.x + firstLine.width);
			} else if ((this.style & 4) != 0) {
				this.startX = (short) (firstLine.x - subItemOffset);
			}
		}
		// Adds 2 plus the amount by which the box is taller than the font, so a taller box still
		// fits; e.g. a 14-pixel box with a 12-pixel font adds 4 to size[2].
		size[2] = (size[2] + 2)
				+ (Math.max(checkedImage.getHeight(), baseFont.getHeight()) - baseFont.getHeight());
	}

	public final boolean hasUrl() {
		return true;
	}

	public final void paintContent(Graphics gfx, int x, int y, int bottom, int baseY,
			boolean selected) {
		// The 4-pixel shift matches the padding in placeContent; the focus outline is drawn one
		// pixel outside the image.
		int imageY = (y + baseY);
		Image image = this.checked ? checkedImage
				: uncheckedImage;
		int imageX = (x + 4) + this.startX;
		gfx.drawImage(image, imageX, imageY, 0);
		if (selected) {
			gfx.setColor(Colors.focusBorder);
			gfx.drawRect(imageX - 1, imageY - 1, image.getWidth() + 1,
					image.getHeight() + 1);
		}
		this.valueField.paintClipped(gfx, x, y, bottom, baseY, selected);
	}

	/**
	 * Flips the state, then refreshes this item in its container and requests a repaint.
	 */
	public final void notifyChanged() {
		this.checked = !this.checked;
		this.container.refreshItem(this);
		BaseScreen.requestRepaint();
	}

	public final String getProperty(String name) {
		if (StringUtil.textEquals("text", name, true)) {
			return getText();
		}
		return super.getProperty(name);
	}

	/**
	 * A text change relayouts the container because the label's line breaks may change; colors are
	 * parsed as hex, with the current color passed as the default.
	 */
	public final void setProperty(String name, String value) {
		if (StringUtil.textEquals("text", name, true)) {
			setText(value);
			this.container.relayout();
		} else if (StringUtil.textEquals("bgColor", name, true)) {
			setBackgroundColor(StringUtil.parseInt(value, 16,
					this.valueField.backgroundColor));
			BaseScreen.requestRepaint();
		} else if (StringUtil.textEquals("textColor", name, true)) {
			setTextColor(StringUtil.parseInt(value, 16, this.valueField.fontColor));
			BaseScreen.requestRepaint();
		} else if (StringUtil.textEquals("value", name, true)) {
			this.value = value;
		} else {
			super.setProperty(name, value);
		}
	}

	public final int getIntProperty(String name) {
		if (StringUtil.textEquals("isChecked", name, true)) {
			return this.checked ? 1 : 0;
		}
		return super.getIntProperty(name);
	}

	public final void setIntProperty(String name, int value) {
		// Only exactly 1 checks the box; any other number unchecks it.
		if (StringUtil.textEquals("isChecked", name, true)) {
			this.checked = value == 1;
			BaseScreen.requestRepaint();
		} else {
			super.setIntProperty(name, value);
		}
	}

	/**
	 * A checked box with no value set submits "on".
	 */
	public final String getValue() {
		if (this.checked) {
			return StringUtil.orDefault(this.value, "on");
		}
		return "";
	}

	/**
	 * Unchecked boxes write nothing, so they are left out of the output.
	 */
	public final void write(OutputStream output) throws IOException {
		if (this.checked) {
			super.write(output);
		}
	}

	/**
	 * The copy starts with no text and style 0 and carries over only the checked state and the
	 * value.
	 */
	public final Widget createInstance(String name) {
		CheckBoxItem checkBoxItem = new CheckBoxItem(
				this.container, null, 0, false, -1, -1);
		checkBoxItem.checked = this.checked;
		checkBoxItem.value = this.value;
		return checkBoxItem;
	}

	/**
	 * Builds the box from a stream of tagged fields: the default style is removed first, then
	 * IoUtil.readFields reads the fields into this instance, whose applyField maps each tag.
	 */
	public CheckBoxItem(BaseScreen screen, InputStream input) {
		this(screen, null, 0, false, -1, -1);
		super.removeStyle(Widget.defaultStyle);
		IoUtil.readFields(input, this);
	}

	public final void applyField(byte tag, byte[] data) {
		switch (tag) {
		case 1:
			setTitle(StringUtil.decode(data));
			return;
		case 2:
			setText(StringUtil.decode(data));
			return;
		case 3:
			// Checks the box only when data is present and its first byte is 1.
			this.checked = data != null && data[0] == 1;
			return;
		case 4:
			this.value = StringUtil.decode(data);
			return;
		case 85:
			setTextColor(IoUtil.toInt(data));
			return;
		case 84:
			setBackgroundColor(IoUtil.toInt(data));
			return;
		default:
			super.applyField(tag, data);
			return;
		}
	}
}
