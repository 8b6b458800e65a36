package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives a delivered image as raw bytes, a decoded Image and a name.
 */
public abstract interface ImageReceiver
{
  public abstract void accept(byte[] data, Image image, String name);

  public abstract boolean isReady();
}
