package unnamed;

public final class ContentLauncher
  implements InvocationService
{
  /**
   * Returns at once; the open runs on its own thread.
   */
  public final void openContent(String url)
  {
    new OpenRequestThread(this, url).start();
  }
  
}
