/*
 * Screen that draws a centered, translated "Loading..." label and returns false from onKey for
 * every key. It clears its content after hiding or handling a key, and its exit destroys the
 * application.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import dzebb.MainMidlet;

public final class LoadingScreen extends BaseScreen
{
  public String text = (new StringBuffer()).append(Strings.translate("Loading")).append("...").toString();

  public LoadingScreen(MainMidlet midlet) {}

  public final boolean onKey(int keyCode)
  {
    return false;
  }

  public final void paint(Graphics g)
  {
    String s = text;
    Font font = Theme.labelFont;
    g.setColor(0x222222);
    g.setFont(font);
    // Centering example: a width of 240 and a 60-pixel label give x = 90.
    g.drawString(s, (screenWidth - font.stringWidth(s)) / 2, (BaseScreen.screenHeight - font.getHeight()) / 2, 0);
  }

  public final void onHide()
  {
      super.onHide();
      content = null;
  }

  public final void handleKey(byte key) {
      super.handleKey(key);
      content = null;
  }

  public final String getExitLabel()
  {
    return Strings.translate("Exit");
  }

  public final boolean exit()
  {
    MainMidlet.settings.destroyApp(true);
    return true;
  }
}
