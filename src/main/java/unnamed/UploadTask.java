package unnamed;

import java.util.Vector;

/**
 * Runs one upload off the caller's thread, blocks until the queued request completes, then reports
 * the outcome to the client.
 */
public final class UploadTask
  extends Thread
{
  private final DataLoader client;
  private final byte[] data;

  public UploadTask(DataLoader paramDataLoader, String paramString1, byte[] paramArrayOfByte)
  {
    this.client = paramDataLoader;
    this.fileName = paramString1;
    this.data = paramArrayOfByte;
  }
  
  public final void run()
  {
    ScreenConfig localScreenConfig;
    (localScreenConfig = ScreenConfig.instance.screen).showStatus(LocalizedText.get("Uploading"));
    Vector localVector;
    (localVector = new Vector()).addElement(DataLoader.getUrl(this.client));
    localVector.addElement(this.fileName);
    localVector.addElement(this.fileName);
    localVector.addElement(new Integer(this.data.length));
    localVector.addElement(new Integer(0));
    localVector.addElement(this.data);
    Object localObject1 = new Object();
    UploadRequest localPendingRequest = new UploadRequest(DataLoader.getUrl(this.client), localVector, localObject1);
    // Queuing while holding the lock means no notify on it can run before wait() releases it, so
    // completion cannot be missed.
    synchronized (localObject1)
    {
      DataLoader.getOwner(this.client).enqueueWrite(localPendingRequest);
      try
      {
        // Interrupts are swallowed; the result is read either way.
        localObject1.wait();
      }
      catch (Exception localException)
      {
      }
    }
    localScreenConfig.hideStatus();
    // Result 0 sends command 0; any other result sends command 3.
    if (localPendingRequest.status == 0)
    {
      DataLoader.runCommand(this.client, (byte)0);
      return;
    }
    DataLoader.runCommand(this.client, (byte)3);
  }
  
  private final String fileName;
}
