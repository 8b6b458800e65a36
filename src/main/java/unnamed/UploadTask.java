/*
 * Uploads a byte array on its own thread. It shows an "Uploading" status and builds the fields
 * (URL, file name twice, length, 0, data). It then queues an UploadRequest on the loader's owner
 * and blocks on a private lock until woken. Afterwards it hides the status and runs command 0 when
 * the request status is 0, or command 3 otherwise.
 */
package unnamed;

import java.util.Vector;

public final class UploadTask
  extends Thread
{
  private final DataLoader client;
  private final byte[] data;

  public UploadTask(DataLoader client, String fileName, byte[] data)
  {
    this.client = client;
    this.fileName = fileName;
    this.data = data;
  }
  
  public final void run()
  {
    ScreenConfig screen;
    (screen = ScreenConfig.instance.screen).showStatus(LocalizedText.get("Uploading"));
    Vector fields;
    (fields = new Vector()).addElement(DataLoader.getUrl(this.client));
    fields.addElement(this.fileName);
    fields.addElement(this.fileName);
    fields.addElement(new Integer(this.data.length));
    fields.addElement(new Integer(0));
    fields.addElement(this.data);
    Object lock = new Object();
    UploadRequest request = new UploadRequest(DataLoader.getUrl(this.client), fields, lock);
    // Any notify on lock needs its monitor, which is only free once wait() releases it, so a
    // wake-up from the queued request cannot come before the wait begins.
    synchronized (lock)
    {
      DataLoader.getOwner(this.client).enqueueWrite(request);
      try
      {
        lock.wait();
      }
      catch (Exception e)
      {
      }
    }
    screen.hideStatus();
    if (request.status == 0)
    {
      DataLoader.runCommand(this.client, (byte)0);
      return;
    }
    DataLoader.runCommand(this.client, (byte)3);
  }
  
  private final String fileName;
}
