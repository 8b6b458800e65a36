// Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl, which
// the emulator's media package lacks. Only the members the app calls; the emulator's
// Manager.createPlayer("capture://...") returns null, so no instance exists at run time.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
