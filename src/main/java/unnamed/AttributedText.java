/*
 * Holds a text value for a widget and fills it either from the named property "value" or from
 * tagged fields read from a stream. The stream constructor strips the default style and then hands
 * the stream to IoUtil.readInto with this widget as the listener. In applyField, tag 1 sets the
 * title, tag 2 sets the value, and other tags go to the superclass.
 */
package unnamed;

import java.io.InputStream;

public final class AttributedText extends Widget implements Attributed, PacketListener {
    private String value;

    private AttributedText(BaseScreen container) {
        super(container, 0);
    }

    public String getValue() {
        // The raw field may still be null; the getter passes it through StringUtil.normalize every
        // time.
        return StringUtil.normalize(value);
    }

    public void setProperty(String name, String value) {
        if (StringUtil.sameText("value", name, true)) {
            this.value = value;
        } else {
            super.setProperty(name, value);
        }
    }

    public Widget createInstance(String name) {
        AttributedText result = new AttributedText(container);
        // Only the value is copied, so the title and any other properties set on this widget stay
        // at the new widget's defaults.
        result.value = this.value;
        return result;
    }

    public AttributedText(BaseScreen screen, InputStream in) {
        this(screen);
        super.removeStyle(defaultStyle);
        IoUtil.readInto(in, this);
    }

    public void applyField(byte tag, byte[] data) {
        switch (tag) {
        case 1:
            setTitle(StringUtil.decode(data));
            break;
        case 2:
            value = StringUtil.decode(data);
            break;
        default:
            super.applyField(tag, data);
            break;
        }
    }
}
