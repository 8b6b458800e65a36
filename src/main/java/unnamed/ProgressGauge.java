package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A transfer's progress line inside its chat item: a label such as "Sending 5KB/20KB" over a bar
 * filled to the percentage (0..100). It is shown while the transfer runs.
 */
public final class ProgressGauge extends Widget {
    private static final int BAR_HEIGHT = 6;
    private String label;
    private int percent;

    public ProgressGauge(BaseScreen screen) {
        super(screen, 0);
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setProgress(int percent) {
        this.percent = percent < 0 ? 0 : (percent > 100 ? 100 : percent);
    }

    public final void setValue(int percent) {
        setProgress(percent);
    }

    public final boolean isComplete() {
        return this.percent >= 100;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setActive(boolean active) {
        setVisible(active);
    }

    public final void setVisible(boolean visible, boolean refresh) {
        setVisibleAndRefresh(visible, refresh);
    }

    public void placeContent(Font font, short startX, int startY, short width, int originY, short skipWidth, int[] dimensions) {
        this.startX = startX;
        this.startY = startY;
        dimensions[0] = startX;
        dimensions[1] = dimensions[2] = startY + getContentWidth();
    }

    /**
     * The height (this widget family measures height here): one text line plus the bar.
     */
    public int getContentWidth() {
        return getFont().getHeight() + BAR_HEIGHT + 2;
    }

    public int getContentHeight() {
        return this.width;
    }

    public void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean fullRepaint) {
        int left = x + this.startX;
        int top = y + baseY;
        int w = this.width;
        if (this.label != null) {
            g.setColor(0x404040);
            g.drawString(this.label, left, top, Graphics.TOP | Graphics.LEFT);
        }
        top += getFont().getHeight() + 1;
        g.setColor(0xCCCCCC);
        g.drawRect(left, top, w - 1, BAR_HEIGHT - 1);
        g.setColor(0x00CC00);
        g.fillRect(left + 1, top + 1, (w - 2) * this.percent / 100, BAR_HEIGHT - 2);
    }
}
