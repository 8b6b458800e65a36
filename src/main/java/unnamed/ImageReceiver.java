/*
 * Callback that receives an image's raw bytes, decoded Image and name, with a readiness check.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageReceiver
{
  public void accept(byte[] data, Image image, String name);

  public boolean isReady();
}
