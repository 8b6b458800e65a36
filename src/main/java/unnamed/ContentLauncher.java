/*
 * Opens a URL by starting an OpenRequestThread, so the caller never blocks.
 */
package unnamed;

public final class ContentLauncher
  implements ContentOpener
{
  public final void openContent(String url)
  {
    new OpenRequestThread(this, url).start();
  }
  
}
