package unnamed;

import java.util.Vector;

/**
 * One image request: the image URL and the wanted size (0 means any). code packs the size as
 * width << 16 | height for the type 9 request.
 */
public final class NamedRef {
    public String label;
    public int width;
    public int height;
    public int code;

    public NamedRef(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.code = (width & 0xFFFF) << 16 | (height & 0xFFFF);
    }

    public static boolean containsName(Vector refs, String label) {
        for (int i = 0; i < refs.size(); i++) {
            if (StringUtil.isEqual(((NamedRef) refs.elementAt(i)).label, label)) {
                return true;
            }
        }
        return false;
    }
}
