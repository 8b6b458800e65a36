/*
 * A dialog drawn over a ScreenConfig that shows a wrapped message above a column of buttons.
 * show() resets the old state, wraps the text, builds the buttons and sorts them by priority, then
 * hands itself to the display. paintMenu holds the single layout routine. paint() calls it with a
 * Graphics to draw, and the pointer handlers call it with null to find the button under a point.
 * Keys and pointer releases fire the selected command to the listener, and with autoClose the
 * dialog then dismisses itself. Each input method does nothing while MainMidlet.modalDialog is
 * set.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import dzebb.MainMidlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormDialog
  implements DecodeOptions
{
  /**
   * show() returns at once while this is null, and paintMenu then reports no hit.
   */
  public ScreenConfig display;
  public String text;
  /**
   * When true, firing a command dismisses the dialog after the listener has run.
   */
  public boolean autoClose = true;
  public Vector commands = new Vector();
  /**
   * Set by flags bit 1. When false and there are no commands, any key dismisses the dialog and
   * show() schedules a ShowTimeoutTask.
   */
  public boolean keepOpen = false;
  /**
   * Index into commands of the focused button.
   */
  public int selected = 0;
  public ItemCommand okButton;
  public ItemCommand cancelButton;
  public ItemCommand yesButton;
  public ItemCommand noButton;
  public ItemCommand hideButton;
  public CommandListener listener;
  public Object context;
  /**
   * Always one more than textLines.size(). show() starts it at 1 and setText swaps the old line
   * count for the new one, and paintMenu multiplies the font height by lineCount - 1.
   */
  public int lineCount;
  public Vector textLines = new Vector();
  /**
   * The font of the last wrap, used both to draw the message and to measure its height.
   */
  private Font font = Theme.primaryFont;
  private TimerTask timeoutTask;

  public FormDialog(ScreenConfig frame)
  {
    this.display = frame;
  }

  /**
   * flags bit 1 keeps the dialog open. buttons bits 1, 2, 4, 8 and 32 add OK, Cancel, Yes,
   * No and Hide, followed by any extra commands.
   */
  public final void show(String message, int flags, int buttons, Object context, CommandListener listener, Vector extraCommands)
  {
    if (this.display == null)
    {
      return;
    }
    // reset() clears display, so it is saved here and put back after the reset.
    ScreenConfig display=this.display;
    reset();
    this.display = display;
    this.context = context;
    this.listener = listener;
    // With no listener given, the display receives commands if it implements CommandListener.
    if ((listener == null) && ((display instanceof CommandListener)))
    {
      this.listener = ((CommandListener)display);
    }
    this.lineCount = 0;
    this.lineCount += 1;
    setText(message);
    this.selected = 0;
    this.commands.removeAllElements();
    if ((buttons & 1) != 0)
    {
      this.okButton = new ItemCommand(1, "OK", Command.SCREEN, 0, context);
      this.commands.addElement(this.okButton);
    }
    if ((buttons & 2) != 0)
    {
      this.cancelButton = new ItemCommand(4, "Cancel", Command.SCREEN, 2, context);
      this.commands.addElement(this.cancelButton);
    }
    if ((buttons & 4) != 0)
    {
      this.yesButton = new ItemCommand(2, "Yes", Command.SCREEN, 0, context);
      this.commands.addElement(this.yesButton);
    }
    if ((buttons & 8) != 0)
    {
      this.noButton = new ItemCommand(3, "No", Command.SCREEN, 1, context);
      this.commands.addElement(this.noButton);
    }
    if ((buttons & 32) != 0)
    {
      this.hideButton = new ItemCommand(6, "Hide", Command.SCREEN, 1, context);
      this.commands.addElement(this.hideButton);
    }
    if (extraCommands != null)
    {
      for (int i = 0; i < extraCommands.size(); i++)
      {
        this.commands.addElement(extraCommands.elementAt(i));
      }
    }
    // Swap sort by ascending getPriority(). It is not stable, so equal priorities can trade
    // places: priorities [1a, 1b, 0] end as [0, 1b, 1a].
    if (this.commands.size() > 0)
    {
      for (int i = 0; i < this.commands.size() - 1; i++)
      {
        for (int j = i + 1; j < this.commands.size(); j++)
        {
          Command earlier = (Command)this.commands.elementAt(i);
          Command later = (Command)this.commands.elementAt(j);
          if (earlier.getPriority() > later.getPriority())
          {
            this.commands.setElementAt(later, i);
            this.commands.setElementAt(earlier, j);
          }
        }
      }
    }
    if ((flags & 0x1) != 0)
    {
      this.keepOpen = true;
    }
    // A dialog with no buttons and not kept open gets a 2000 ms timer task.
    if ((!this.keepOpen) && (this.commands.isEmpty()))
    {
      this.timeoutTask = new ShowTimeoutTask(this);
      MainMidlet.midlet.timer.schedule(this.timeoutTask, 2000L);
    }
    display.show(this);
    ScreenConfig.repaint();
    if (isBusy())
    {
      Object[] items = new Object[this.commands.size()];
      this.commands.copyInto(items);
    }
  }

  private static boolean isBusy()
  {
    if (MainMidlet.modalDialog != null) return true; 
    return false;
  }

  /**
   * Cancels any pending timeout so it cannot act on a later showing of this dialog.
   */
  private void reset()
  {
    this.display = null;
    this.text = null;
    this.textLines.removeAllElements();
    this.commands.removeAllElements();
    this.listener = null;
    this.keepOpen = false;
    this.context = null;
    TimerTask task;
    if ((task = this.timeoutTask) != null)
    {
       task.cancel();
    }
    this.timeoutTask = null;
  }

  public final void dismiss()
  {
    closeDisplay(true);
  }

  /**
   * Clears the panel only if this dialog is still the active one, but always resets its own state.
   */
  private void closeDisplay(boolean ignored)
  {
    ScreenConfig frame;
    if ((frame = this.display) != null)
    {
      if (frame.activePanel == this)
      {
        frame.clearPanel();
        ScreenConfig.repaint();
      }
    }
    reset();
  }

  /**
   * Wraps to ScreenConfig.width - 20, the dialog box width, and drops a leading LINE_BREAK box so
   * the text does not start with an empty line.
   */
  private void wrapText(String text, Vector lines, Font font)
  {
    lines.removeAllElements();
    SharedState.current().wrap(text, lines, font, 0,ScreenConfig.width - 20, -1, -1, -1);
    if ((!lines.isEmpty())
        && (lines.firstElement() == LayoutBox.LINE_BREAK))
    {
      lines.removeElementAt(0);
    }
    this.font = font;
  }

  /**
   * Wraps with the primary font first and rewraps with the secondary font if that gives more than
   * one line. wrapText records the font used, so the last wrap sets the drawing font.
   */
  public final void setText(String text)
  {
    this.text = text;
    // The old line count is removed before the new one is added, which keeps lineCount at 1 +
    // lines.
    this.lineCount -= this.textLines.size();
    Vector lines = new Vector();
    wrapText(text, lines, Theme.primaryFont);
    if (lines.size() > 1)
    {
      wrapText(text, lines, Theme.secondaryFont);
    }
    this.textLines = lines;
    this.lineCount += lines.size();
    if (this.display != null)
    {
      ScreenConfig.repaint();
    }
  }

  /**
   * UP moves up and DOWN moves down, clamped to the list. With no commands selected ends
   * at -1, and selectedCommand() then returns null.
   */
  private boolean moveSelection(int action)
  {
    if (action == Canvas.UP)
    {
      this.selected -= 1;
    }
    else
    {
      // Actions other than UP and DOWN return false and do not repaint.
      if (action != Canvas.DOWN) return false; 
      this.selected += 1;
    }
    if (this.selected < 0)
    {
      this.selected = 0;
    }
    if (this.selected >= this.commands.size())
    {
      this.selected = (this.commands.size() - 1);
    }
    ScreenConfig.repaint();
    return true;
  }

  /**
   * Returns null whenever selected is out of range, including -1 on an empty list.
   */
  private Command selectedCommand()
  {
    if ((this.selected >= 0) && (this.selected < this.commands.size()))
    {
      return (Command)this.commands.elementAt(this.selected);
    }
    return null;
  }

  /**
   * Hit-tests with paintMenu(null, ...), which lays out without drawing. A press only moves the
   * focus, and firing waits for the release. Returns true even on a miss, so the pointer event is
   * consumed.
   */
  public final boolean pointerPressed(int x, int y)
  {
    if (isBusy()) 
      return false;
    int index;
    if ((index = paintMenu(null, x, y)) >= 0)
    {
      this.selected = index;
      ScreenConfig.repaint();
      return true;
    }
    return true;
  }

  /**
   * Same hit test as pointerPressed, but also fires the command under the pointer.
   */
  public final boolean pointerReleased(int x, int y)
  {
    if (isBusy())
      return false;
    int index;
    if ((index = paintMenu(null, x, y)) >= 0)
    {
      this.selected = index;
      ScreenConfig.repaint();
      fireSelected();
      return true;
    }
    return true;
  }

  /**
   * The listener receives the command along with the current displayable. Dismissal comes after
   * it, so the listener still sees this dialog's state before reset() clears it.
   */
  private void fireSelected()
  {
    if (selectedCommand() == null)
    {
      return;
    }
    if (this.listener != null)
    {
      this.listener.commandAction(selectedCommand(), ScreenConfig.instance.displayable);
    }
    if (this.autoClose)
    {
      dismiss();
    }
  }

  public final boolean keyPressed(int keyCode)
  {
    if (isBusy())
      return false;
    ScreenConfig.keyAction(keyCode);
    // A mapped key, or any key on a buttonless non-keep-open dialog, dismisses it. FIRE fires
    // the selection and the rest move it.
    if ((KeyMapper.isMapped(keyCode, ScreenConfig.instance.keyCode(keyCode)))
        || ((this.commands.isEmpty()) && (!this.keepOpen)))
    {
      dismiss();
      return true;
    }
    int action;
    // Any action other than FIRE goes to moveSelection, which ignores everything except UP and
    // DOWN, yet the key still counts as handled.
    if ((action = ScreenConfig.keyAction(keyCode)) == Canvas.FIRE)
    {
      fireSelected();
    }
    else
    {
      moveSelection(action);
    }
    return true;
  }

  public final void paint(Graphics g)
  {
    paintMenu(g, -1, -1);
  }

  /**
   * The box is inset 5 px from each side of the given width, because left = x + 10 - 5 and
   * boxWidth = width - 10. For width 220 the box spans x+5 to x+215 and the label area is 200
   * wide. A label wider than that area falls back to the secondary font and is centered within it.
   * An icon is drawn to the right of the label unless it is the placeholder.
   */
  private static void drawButton(String label, Graphics g, int x, int top, int width, int height, boolean focused, Image icon)
  {
    Font font;
    int textArea = width - 20;
    int left = x + (width - textArea) / 2 - 5;
    int boxWidth = textArea + 10;
    int boxHeight = height + 10;
    int textWidth;
    if ((textWidth = (font = Theme.primaryFont).stringWidth(label)) > textArea)
    {
      textWidth = (font = Theme.secondaryFont).stringWidth(label);
    }
    g.setFont(font);
    int textLeft = left + 5;
    int textTop = top + 1 + 5;
    if (focused)
    {
      GradientBar.drawGradient(g, left, top, boxWidth, boxHeight, Colors.focusStart, Colors.focusEnd, false);
    }
    else
    {
      g.setColor(focused ? Colors.buttonFocus : 16777215);
      g.fillRect(left, top, boxWidth + 1, boxHeight);
    }
    g.setColor(13421772);
    g.drawLine(left, top, left + boxWidth, top);
    int textX = textLeft + (textArea - textWidth) / 2;
    g.setColor(focused ? Colors.textFocused : Colors.textNormal);
    g.drawString(label, textX, textTop + Theme.textBaseline, 0);
    if ((icon != null) && (icon != Theme.placeholderIcon))
    {
      g.drawImage(icon, textX + textWidth + 5, textTop + (height - icon.getHeight()) / 2, 0);
    }
  }

  // Paints the dialog when a Graphics is given; always returns the index of the button at the given point, or -1.
  private int paintMenu(Graphics g, int hitX, int hitY)
  {
    if ((this.display == null) || (isBusy()))
    {
      return -1;
    }
    // Without a Graphics the full screen size is used, and with one the clip size.
    int width = g == null ? ScreenConfig.width : g.getClipWidth();
    int height = g == null ? ScreenConfig.height : g.getClipHeight();
    int boxWidth = width - 20;
    int rowHeight = 0;
    rowHeight += Theme.primaryFont.getHeight() + 10;
    // This is the message height plus one row per command, each row being the primary font height
    // + 10, plus 12 px of padding, with 5 more when there are buttons. With a font height of 16,
    // two text lines and two commands: 32 + 52 + 12 + 5 = 101. On a 320 px screen that gives y =
    // 109.
    int boxHeight = this.font.getHeight() * (this.lineCount - 1) + rowHeight * this.commands.size() + 2 + 10;
    if (this.commands.size() > 0) boxHeight += 5;
    int y = (height - boxHeight) / 2;
    // boxWidth is width - 20, so the left edge is always 10.
    int left = 10 + (width - 20 - boxWidth) / 2;
    if (g != null)
    {
      // Draws Theme.background at every row down to the screen height, covering the screen behind
      // the box.
      for (int row = 0; row < ScreenConfig.height; row++)
      {
        g.drawImage(Theme.background, 0, row, 0);
      }
      GradientBar.drawGradient(g, left, y, boxWidth + 1, boxHeight, Colors.menuBackground);
      g.setColor(8947848);
      g.drawLine(left, y - 1, left + boxWidth, y - 1);
    }
    if (g != null)
    {
      g.setFont(this.font);
    }
    // Top padding inside the box, matching part of the 10 counted in boxHeight.
    y += 5;
    if (g != null)
    {
      g.setColor(Colors.menuText);
      int textLeft = left + 1;
      for (int line = 0; line < this.textLines.size(); line++)
      {
        LayoutBox box = (LayoutBox) this.textLines.elementAt(line);
        int start = box.start;
        int length = box.length();
        // Each LayoutBox indexes a span of text, and the span is centered within boxWidth using
        // its own measured width.
        int textX = textLeft + (boxWidth - this.font.substringWidth(this.text, start, length)) / 2;
        g.drawSubstring(this.text, start, length, textX, y, Graphics.TOP | Graphics.LEFT);
        y += this.font.getHeight();
      }
    }
    else
    {
      // The measuring path advances y by the same text height as the drawing path, so button
      // positions agree with what is drawn.
      y += this.font.getHeight() * this.textLines.size();
    }
    y += 5;
    int hit = -1;
    int buttonHeight = Theme.buttonFont.getHeight();
    int buttonLeft = left + 1;
    int spacing = 0;
    for (int i = 0; i < this.commands.size(); i++)
    {
      // When the box starts above the screen, the selected button is pulled to y = 0 so it stays
      // visible, and the buttons after it follow from there.
      if ((i == this.selected) && (y < 0))
      {
        y = 0;
      }
      Command command;
      String label;
      // Label-less commands are neither drawn nor hit-tested and take no space here, though
      // boxHeight counts them. Menu entries are plain MenuCommands, without an icon.
      if ((label = (command = (Command)this.commands.elementAt(i)).getLabel()) != null)
      {
        if (g != null)
        {
          drawButton(label, g, buttonLeft, y, boxWidth, buttonHeight, i == this.selected, command instanceof ItemCommand ? ((ItemCommand)command).icon() : null);
        }
        // If several rows contain the point, the last one checked wins. Each row is buttonHeight +
        // 10 tall, the same step that y advances by.
        if (BufferPool.inside(hitX, hitY, buttonLeft, y, boxWidth, buttonHeight + 10))
          hit = i;
        y += buttonHeight + 10 + spacing;
      }
    }
    return hit;
  }
}
