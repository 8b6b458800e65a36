package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A frame: a box of fixed height showing another page, loaded by its own request. A script can
 * reload it (view.reloadFrame) and be called when it has loaded (view.onFrameLoaded). Page fields
 * (type 110): 1 page URL, 2 height.
 */
public final class ImageButtonWidget extends Widget implements PacketListener, ResultHandler2 {
    private String src;
    private int frameHeight;
    private HttpRequest request;
    private boolean selected;
    private ScriptVm frameCallback;
    private int frameCallbackPc = -1;

    public ImageButtonWidget(BaseScreen screen, InputStream in) {
        this(screen);
        super.removeStyle(Widget.defaultStyle);
        IoUtil.readInto(in, this);
    }

    private ImageButtonWidget(BaseScreen screen) {
        super(screen, 2);
    }

    public final void applyField(byte field, byte[] data) {
        switch (field) {
            case 1:
                src = StringUtil.fromBytes(data);
                break;
            case 2:
                frameHeight = IoUtil.toInt(data);
                break;
            default:
                super.applyField(field, data);
        }
    }

    /**
     * Selected frames load their page when first selected.
     */
    public final void setSelected(boolean selected) {
        this.selected = selected;
        if (selected && request == null) {
            reload(false);
        }
    }

    public final void setFrameCallback(Object callback, int pc) {
        frameCallback = callback instanceof ScriptVm ? (ScriptVm) callback : null;
        frameCallbackPc = pc;
    }

    public final void reload(boolean force) {
        if (StringUtil.isEmpty(src)) {
            return;
        }
        if (request == null) {
            request = new HttpRequest();
            request.setListener(this);
            request.document.setItems(null, null, true);
            if (container != null) {
                request.document.setBase(container.getBaseUrl());
            }
        }
        String url = container != null ? container.resolveUrl(src) : src;
        request.document.setUrl(url);
        request.load(url, null, request.document, null, force, true);
    }

    /**
     * The frame's page has loaded: lay out again and run the script callback.
     */
    public final void onResponse(String url) {
        if (container != null) {
            container.relayout();
        }
        ScriptVm vm = frameCallback;
        if (vm != null && frameCallbackPc >= 0) {
            vm.jumpToEnd();
            vm.state.pc = frameCallbackPc;
            vm.state.strRegs[0] = name;
            vm.run();
        }
    }

    public final void placeContent(Font font, short x, int y, short left, int bottom, short width, int[] out) {
        this.startX = x;
        this.startY = y;
        if (request != null) {
            Vector items = request.document.items;
            int[] dims = new int[3];
            int cy = y;
            synchronized (items) {
                for (int i = 0; i < items.size(); i++) {
                    Widget w = (Widget) items.elementAt(i);
                    w.layout(x, cy, x, cy, width, dims);
                    cy = Math.max(cy, dims[2]);
                }
            }
        }
        out[0] = x;
        out[1] = out[2] = y + getContentWidth();
    }

    public final int getContentWidth() {
        return frameHeight > 0 ? frameHeight : Theme.defaultFont.getHeight() * 3;
    }

    public final int getContentHeight() {
        return width > 0 ? width : BaseScreen.screenWidth;
    }

    public final void paintContent(Graphics g, int x, int y, int phase, int baseY, boolean focused) {
        int left = x + startX;
        int top = y + startY;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(left, top, getContentHeight() - startX, getContentWidth());
        if (request != null) {
            Vector items = request.document.items;
            synchronized (items) {
                for (int i = 0; i < items.size(); i++) {
                    ((Widget) items.elementAt(i)).paintClipped(g, x, y, phase, baseY, false);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(selected || focused ? Colors.focusBorder : Colors.borderColor);
        g.drawRect(left, top, getContentHeight() - startX - 1, getContentWidth() - 1);
    }

    public final Widget createInstance(String newName) {
        ImageButtonWidget copy = new ImageButtonWidget(container);
        copy.src = src;
        copy.frameHeight = frameHeight;
        return copy;
    }
}
