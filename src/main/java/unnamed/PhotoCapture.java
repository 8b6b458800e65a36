/*
 * Takes a still photo through the MMAPI camera and shows a preview form, then hands the JPEG
 * bytes, the scaled image and an optional title to an ImageReceiver. startVideo stores the
 * receiver, opens a capture player, draws its video onto a full-screen CameraCanvas and shows it.
 * showPreview, given the captured bytes, returns to the earlier screen, releases the player and
 * builds the preview. commandAction then handles "Use Photo" and "Discard". When
 * MainMidlet.imageSource is set, the camera steps are skipped and the image comes from that
 * source. The resolution table, the chosen index and the label are static and shared by every
 * instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import dzebb.MainMidlet;

public final class PhotoCapture implements CaptureService, CommandListener {
  /**
   * Each row is width then height. Row 0, {-1, -1}, means no size is requested.
   */
  public static final int[][] resolutions;
  /**
   * Stays -1 until loadResolution reads it from the configuration, which then happens once.
   */
  public static int resolutionIndex;
  private Command     usePhotoCommand;
  private Command     discardCommand;
  public PlaceholderScreen     previewForm;
  public Image              photo;
  public byte[] photoData;
  public EditField     titleItem;
  /**
   * The screen that was current when startVideo ran. showPreview returns to it before releasing
   * the camera.
   */
  private Displayable previousScreen;
  private VideoControl       videoControl;

  private Player             player;
  /**
   * "WxH" for the chosen row, or empty when that row holds a negative size.
   */
  private static String      resolutionLabel;

  static {
      resolutions = new int[][]{{-1, -1}, {120, 160}, {240, 320}, {288, 352}, {480, 640}, {160, 120}, {320, 240}, {352, 288}, {640, 480}};
      resolutionIndex = -1;
  }

  private ImageReceiver callback;

  public PhotoCapture() {
    this.usePhotoCommand = new MenuCommand("Use Photo", Command.SCREEN, 0);
    this.discardCommand = new MenuCommand("Discard", Command.BACK, 1);
    // Computing the label here loads the index from the configuration if it has not been loaded
    // yet.
    updateResolutionLabel();
  }

  public static void updateResolutionLabel() {
    final int[] size;
    // For example, index 2 gives {240, 320} and the label "240x320". Index 0 gives "".
    resolutionLabel = ((((size = loadResolution())[0] < 0 || size[1] < 0) ? "" : size[0] + "x" + size[1]));
  }

  public static String buildSizeQuery(final int width, final int height) {
    // A zero or negative dimension returns the base URL unchanged. For 240 and 320 the result is
    // baseUrl + "&width=240&height=320".
    if (width <= 0 || height <= 0) {
      return ImageUrls.baseUrl;
    }
    return ImageUrls.baseUrl + "&width=" + width + "&height=" + height;
  }

  public static Player createPlayer(final String params) {
    Player player;
    try {
      player = Manager.createPlayer("capture://image" + (StringUtil.isEmpty(params) ? "" : "?" + params));
    }
    catch (Exception ex) {
      // fall back to the video capture locator
      try {
        player = Manager.createPlayer("capture://video" + (StringUtil.isEmpty(params) ? "" : "?" + params));
      }
      catch (Exception ex2) {
        player = null;
      }
    }
    return player;
  }

  public final void commandAction(final Command command, final Displayable displayable) {
      // Discard drops the title field. photoData and photo keep their values.
      if (command == this.discardCommand) {
          this.previewForm.dismiss();
          this.titleItem = null;
          return;
      }
      if (command == this.usePhotoCommand) {
          // A BaseScreen parent is deactivated during the handoff and reactivated at the end.
          BaseScreen baseScreen = null;
          if (this.previewForm.parent instanceof BaseScreen) {
              (baseScreen = (BaseScreen)this.previewForm.parent).setActive(false);
          }
          this.previewForm.dismiss();
          // Only photos taken with the camera are saved, and only when BusRegistry is available.
          // The name is a timestamp plus ".jpg".
          if (MainMidlet.imageSource == null && BusRegistry.isAvailable()) {
              BusRegistry.getInstance().save(this.photoData, IoUtil.timestampName() + ".jpg");
          }
          // The title field is cleared before the callback runs, so a later command cannot reuse
          // it.
          final EditField titleItem = this.titleItem;
          this.titleItem = null;
          final ImageReceiver callback;
          if ((callback = this.callback) != null) {
              // Title text is passed only when the receiver is ready and a title field exists.
              // Otherwise it is null.
              callback.accept(this.photoData, this.photo, (callback.isReady() && titleItem != null) ? titleItem.getText() : null);
              // A page's snapshot item then sends its request, as activating it would.
              if (callback instanceof Widget) {
                  DeferredAction submit = new DeferredAction();
                  submit.setTarget(((Widget) callback).container, (Widget) callback);
                  MainMidlet.instance.display.callSerially(submit);
              }
          }
          if (baseScreen != null) {
              baseScreen.setActive(true);
          }
      }
      else {
          // Commands other than the two preview commands go to the form's own handler.
          this.previewForm.commandAction(command, displayable);
      }
  }

  public final void showPreview(final byte[] photoData) {
    // Only the camera path has a player and a saved screen to release.
    if (MainMidlet.imageSource == null) {
      // wait until the previous screen is shown again before releasing the camera
      MainMidlet.instance.display.setCurrent(this.previousScreen);
      // Polls every 200 ms, with no time limit, until the display reports the earlier screen.
      while (MainMidlet.instance.display.getCurrent() != this.previousScreen) {
        try {
          Thread.sleep(200L);
        }
        catch (Exception ex) {}
      }
      // A failing stop is ignored, so close still runs.
      if (this.player != null) {
        try {
          this.player.stop();
        }
        catch (Exception ex2) {}
        this.player.close();
      }
      this.previousScreen = null;
      this.videoControl = null;
      this.player = null;
    }
    // Progress is shown before the data is checked. Null or empty data hides it, shows an error
    // and builds no form.
    BaseScreen.player.currentScreen.showProgress(Lang.get("Processing") + "...");
    this.photoData = photoData;
    if (this.photoData == null || this.photoData.length == 0) {
      BaseScreen.player.currentScreen.hideMessageBox();
      BaseScreen.player.currentScreen.showMessage(Lang.get("Cannot capture the picture."), 1);
      return;
    }
    final Vector commands = new Vector();
    commands.addElement(this.usePhotoCommand);
    commands.addElement(this.discardCommand);
    (this.previewForm = new PlaceholderScreen()).modal = true;
    this.previewForm.setListener(this);
    this.previewForm.setCaption(Lang.get("Preview"));
    this.previewForm.commands = commands;
    this.previewForm.add(new InputWidget(this.previewForm, "", -1, true, (byte)1).setCentered(true));
    // A camera photo is decoded and scaled to the content width minus 12 pixels. An image from
    // imageSource is used as it is.
    final int previewWidth = PlaceholderScreen.contentWidth() - 12;
    this.photo = ((MainMidlet.imageSource == null) ? IoUtil.scaleToWidth(ImageLoader.loadImage(this.photoData, 0, this.photoData.length), previewWidth) : MainMidlet.imageSource.getImage());
    this.previewForm.add(new ImageItem(this.previewForm, this.photo));
    this.previewForm.refreshLayout();
    // A title field is added only when the receiver is ready. Focus then starts on the title,
    // otherwise on the Use Photo action.
    if (this.callback != null && this.callback.isReady()) {
      (this.titleItem = new EditField(this.previewForm, null, null, null, 0, 0, false, 0)).setLabel(Lang.get("Title"));
      this.previewForm.add(this.titleItem);
    }
    final Widget useItem = this.previewForm.add(new ActionList(this.previewForm, this.usePhotoCommand, 1));
    this.previewForm.add(new ActionList(this.previewForm, this.discardCommand, 10));
    if (this.titleItem == null) {
      this.previewForm.setFocus(useItem);
    }
    else {
      this.previewForm.setFocus(this.titleItem);
    }
    this.previewForm.add(new InputWidget(this.previewForm, "", -1, true, (byte)2));
    BaseScreen.player.currentScreen.hideMessageBox();
    this.previewForm.show();
  }

  private Canvas createFullScreenCanvas() {
    final CameraCanvas canvas = new CameraCanvas(this);
    canvas.setFullScreenMode(true);
    return canvas;
  }

  private static int[] loadResolution() {
    // CAM_DEFAULT_RESOLUTION defaults to "0". A non-numeric value makes parseInt throw
    // NumberFormatException.
    if (PhotoCapture.resolutionIndex < 0) {
      PhotoCapture.resolutionIndex = Integer.parseInt(ConfigStore.getValueOrDefault("CAM_DEFAULT_RESOLUTION", "0"));
    }
    // An index outside 0 to 8 gives row 0. For example, a stored "9" yields {-1, -1}.
    if (PhotoCapture.resolutionIndex < 0 || PhotoCapture.resolutionIndex >= PhotoCapture.resolutions.length) {
      return PhotoCapture.resolutions[0];
    }
    return PhotoCapture.resolutions[PhotoCapture.resolutionIndex];
  }

  public final void launchCapture() {
    new CaptureScreen(this).show();
  }

  public final String getResolutionLabel() {
    return resolutionLabel;
  }

  /**
   * Returns true once the viewfinder is shown, or at once when imageSource is set and no camera is
   * used. Returns false after showing an error and clearing the callback.
   */
  public final boolean startVideo(final ImageReceiver callback) {
    this.callback = callback;
    if (MainMidlet.imageSource != null) {
      return true;
    }
    try {
      // Saved before the canvas replaces it, so showPreview can return to it.
      this.previousScreen = MainMidlet.instance.display.getCurrent();
      if ((this.player = createPlayer(null)) == null) {
        throw new Exception("Cannot initialize player.");
      }
      // The player must be realized before getControl can return its VideoControl.
      this.player.realize();
      if ((this.videoControl = (VideoControl)this.player.getControl("VideoControl")) == null) {
        throw new Exception("VideoControl not initialized.");
      }
      final Canvas fullScreenCanvas = this.createFullScreenCanvas();
      // The video is drawn directly onto the canvas.
      this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, fullScreenCanvas);
      try {
        // Failing to go full screen is logged, and capture continues.
        this.videoControl.setDisplayFullScreen(true);
      }
      catch (Throwable t) {
        MainMidlet.log("CMI.s1: " + t);
      }
      // centre the viewfinder when it is smaller than the canvas
      try {
        final int displayWidth = this.videoControl.getDisplayWidth();
        final int displayHeight = this.videoControl.getDisplayHeight();
        final int width = fullScreenCanvas.getWidth();
        final int height = fullScreenCanvas.getHeight();
        // Each axis is centred on its own and keeps the other coordinate. For example, a display
        // width of 200 on a canvas 240 wide gives x = (240 - 200) / 2 = 20.
        if (displayWidth > 0 && displayWidth < width) {
          this.videoControl.setDisplayLocation((width - displayWidth) / 2, this.videoControl.getDisplayY());
        }
        if (displayHeight > 0 && displayHeight < height) {
          this.videoControl.setDisplayLocation(this.videoControl.getDisplayX(), (height - displayHeight) / 2);
        }
      }
      catch (Throwable t2) {
        MainMidlet.log("CMI.s2: " + t2);
      }
      // The player starts before the canvas is shown, and the video is made visible last.
      this.player.start();
      MainMidlet.instance.display.setCurrent(fullScreenCanvas);
      this.videoControl.setVisible(true);
      return true;
    }
    catch (Exception ex) {
      MainMidlet.log("VideoCapture not supported: " + ex);
      try {
        // a player that was created is let go, so the camera is free for the next try
        if (this.player != null) {
          this.player.close();
        }
      }
      catch (Exception e) {
      }
      // Both references are cleared so showPreview and getVideoControl see no capture in progress.
      this.player = null;
      this.videoControl = null;
      BaseScreen.player.currentScreen.showMessage(Lang.get("Cannot capture the picture."), 1);
      this.callback = null;
      return false;
    }
  }

  /**
   * Returns the shared table row itself, not a copy.
   */
  public static int[] getResolution() {
    return loadResolution();
  }

  /**
   * Null when no capture is running.
   */
  public static VideoControl getVideoControl(final PhotoCapture photoCapture) {
    return photoCapture.videoControl;
  }
}
