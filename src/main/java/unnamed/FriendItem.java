package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A recipient row of the broadcast form: a checkbox and the friend's name. Without an account it
 * is the "Select all" row. Selecting it flips the box and tells the form.
 */
public final class FriendItem extends Widget {
    private static Image checkedImage = Theme.image(Theme.checkedId);
    private static Image uncheckedImage = Theme.image(Theme.uncheckedId);
    public AccountInfo account;
    private boolean checked;

    public FriendItem(BroadcastForm form, AccountInfo account) {
        super(form, 3);
        this.account = account;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private String getText() {
        return this.account == null ? Strings.lookup("Select all") : this.account.getDisplayName();
    }

    /** The widget convention: getContentWidth is the vertical extent, getContentHeight the horizontal. */
    public final int getContentWidth() {
        return Math.max(checkedImage.getHeight(), this.getFont().getHeight());
    }

    public final int getContentHeight() {
        return 4 + checkedImage.getWidth() + 4 + this.getFont().stringWidth(this.getText());
    }

    public final void placeContent(Font font, short startX, int startY, short width, int originY, short height, int[] dimensions) {
        this.startX = startX;
        this.startY = startY;
        dimensions[0] = startX;
        dimensions[1] = startY;
        dimensions[2] = startY + this.getContentWidth();
    }

    public final boolean hasUrl() {
        return true;
    }

    public final void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        int top = y + baseY;
        Image image = this.checked ? checkedImage : uncheckedImage;
        int imageX = x + 4 + this.startX;
        g.drawImage(image, imageX, top, Graphics.TOP | Graphics.LEFT);
        if (focused) {
            g.setColor(Colors.focusBorder);
            g.drawRect(imageX - 1, top - 1, image.getWidth() + 1, image.getHeight() + 1);
        }
        g.setColor(Colors.itemForeground);
        g.drawString(this.getText(), imageX + image.getWidth() + 4, top, Graphics.TOP | Graphics.LEFT);
    }

    public final void notifyChanged() {
        this.checked = !this.checked;
        this.container.onItemChanged(this);
        BaseScreen.requestRepaint();
    }
}
