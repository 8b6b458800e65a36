package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import dzebb.MainMidlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal message box: wrapped text over a priority-sorted column of buttons, drawn on the whole
 * screen.
 */
public final class FormDialog
  implements DecodeOptions
{
  public ScreenConfig display;
  public String text;
  public boolean autoClose = true;
  public Vector commands = new Vector();
  public boolean keepOpen = false;
  public int selected = 0;
  public ItemCommand okButton;
  public ItemCommand cancelButton;
  public ItemCommand yesButton;
  public ItemCommand noButton;
  public ItemCommand hideButton;
  public CommandListener listener;
  public Object context;
  public int lineCount;
  public Vector textLines = new Vector();
  private Font font = Theme.primaryFont;
  private TimerTask timeoutTask;

  public FormDialog(ScreenConfig frame)
  {
    this.display = frame;
    return;
  }

  /**
   * paramInt1 bit 1 keeps the dialog open. paramInt2 bits 1, 2, 4, 8 and 32 add OK, Cancel, Yes,
   * No and Hide, followed by any extra commands.
   */
  public final void show(String paramString, int paramInt1, int paramInt2, Object paramObject, CommandListener paramCommandListener, Vector paramVector)
  {
    if (this.display == null)
    {
      return;
    }
    // reset() nulls display, so it is saved first and restored.
    ScreenConfig display=this.display;
    reset();
    this.display = display;
    this.context = paramObject;
    this.listener = paramCommandListener;
    if ((paramCommandListener == null) && ((display instanceof CommandListener)))
    {
      this.listener = ((CommandListener)display);
    }
    this.lineCount = 0;
    // lineCount is 1 plus the wrapped lines; setText adds the lines, and paintMenu uses lineCount
    // - 1 as the text height.
    this.lineCount += 1;
    setText(paramString);
    this.selected = 0;
    this.commands.removeAllElements();
    if ((paramInt2 & 1) != 0)
    {
      this.okButton = new ItemCommand(1, "OK", 1, 0, paramObject);
      this.commands.addElement(this.okButton);
    }
    if ((paramInt2 & 2) != 0)
    {
      this.cancelButton = new ItemCommand(4, "Cancel", 1, 2, paramObject);
      this.commands.addElement(this.cancelButton);
    }
    if ((paramInt2 & 4) != 0)
    {
      this.yesButton = new ItemCommand(2, "Yes", 1, 0, paramObject);
      this.commands.addElement(this.yesButton);
    }
    if ((paramInt2 & 8) != 0)
    {
      this.noButton = new ItemCommand(3, "No", 1, 1, paramObject);
      this.commands.addElement(this.noButton);
    }
    if ((paramInt2 & 32) != 0)
    {
      this.hideButton = new ItemCommand(6, "Hide", 1, 1, paramObject);
      this.commands.addElement(this.hideButton);
    }
    if (paramVector != null)
    {
      for (int i = 0; i < paramVector.size(); i++)
      {
        this.commands.addElement(paramVector.elementAt(i));
      }
    }
    if (this.commands.size() > 0)
    {
      // Exchange sort, lowest priority value first. Equal priorities may change order, e.g. [2a,
      // 2b, 1] becomes [1, 2b, 2a].
      for (int i = 0; i < this.commands.size() - 1; i++)
      {
        for (int j = i + 1; j < this.commands.size(); j++)
        {
          Command localObject2 = (Command)this.commands.elementAt(i);
          Command localObject1 = (Command)this.commands.elementAt(j);
          if (localObject2.getPriority() > localObject1.getPriority())
          {
            this.commands.setElementAt(localObject1, i);
            this.commands.setElementAt(localObject2, j);
          }
        }
      }
    }
    if ((paramInt1 & 0x1) != 0)
    {
      this.keepOpen = true;
    }
    // A dialog with no buttons and no keep-open flag gets a ShowTimeoutTask after 2000 ms; reset()
    // cancels it.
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
    return;
  }

  private static boolean isBusy()
  {
    if (MainMidlet.modalDialog != null) return true; 
    return false;
  }

  private void reset()
  {
    this.display = null;
    this.text = null;
    this.textLines.removeAllElements();
    this.commands.removeAllElements();
    this.listener = null;
    this.keepOpen = false;
    this.context = null;
    TimerTask localTimerTask;
    // Cancelling stops an earlier timeout from firing on the reused dialog.
    if ((localTimerTask = this.timeoutTask) != null)
    {
       localTimerTask.cancel();
    }
    this.timeoutTask = null;
  }

  public final void dismiss()
  {
    closeDisplay(true);
    return;
  }

  private void closeDisplay(boolean paramBoolean)
  {
    ScreenConfig frame;
    if ((frame = this.display) != null)
    {
      // Clears the panel only when this dialog is still the active one, so another panel is left
      // alone; state is reset either way.
      if (frame.activePanel == this)
      {
        frame.clearPanel();
        ScreenConfig.repaint();
      }
    }
    reset();
    return;
  }

  private void wrapText(String paramString, Vector paramVector, Font paramFont)
  {
    paramVector.removeAllElements();
    // Width matches paintMenu's box: screen width minus a 10 px margin on each side.
    SharedState.current().wrap(paramString, paramVector, paramFont, 0,ScreenConfig.width - 20, -1, -1, -1);
    // A leading marker is dropped, because paintMenu casts every entry to a line box.
    if ((!paramVector.isEmpty())
        && (paramVector.firstElement() == LayoutBox.LINE_BREAK))
    {
      paramVector.removeElementAt(0);
    }
    this.font = paramFont;
    return;
  }

  public final void setText(String str)
  {
    this.text = str;
    // The old line count comes off first, so lineCount stays 1 plus the current lines.
    this.lineCount -= this.textLines.size();
    Vector localVector = new Vector();
    wrapText(str, localVector, Theme.primaryFont);
    // Text that wraps in the primary font is rewrapped in the secondary font, even if it still
    // wraps.
    if (localVector.size() > 1)
    {
      wrapText(str, localVector, Theme.secondaryFont);
    }
    this.textLines = localVector;
    this.lineCount += localVector.size();
    if (this.display != null)
    {
      ScreenConfig.repaint();
    }
    return;
  }

  /**
   * Action 1 moves up and action 6 moves down, clamped to the list. With no commands selected ends
   * at -1, and selectedCommand() then returns null.
   */
  private boolean moveSelection(int paramInt)
  {
    if (paramInt == 1)
    {
      this.selected -= 1;
    }
    else
    {
      if (paramInt != 6) return false; 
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

  private Command selectedCommand()
  {
    if ((this.selected >= 0) && (this.selected < this.commands.size()))
    {
      return (Command)this.commands.elementAt(this.selected);
    }
    return null;
  }

  public final boolean pointerPressed(int paramInt1, int paramInt2)
  {
    if (isBusy()) 
      return false;
    int i;
    if ((i = paintMenu(null, paramInt1, paramInt2)) >= 0)
    {
      this.selected = i;
      ScreenConfig.repaint();
      return true;
    }
    // A miss is still consumed; false is returned only while a modal dialog is up.
    return true;
  }

  public final boolean pointerReleased(int paramInt1, int paramInt2)
  {
    if (isBusy())
      return false;
    int i;
    if ((i = paintMenu(null, paramInt1, paramInt2)) >= 0)
    {
      this.selected = i;
      ScreenConfig.repaint();
      fireSelected();
      return true;
    }
    return true;
  }

  private void fireSelected()
  {
    if (selectedCommand() == null)
    {
      return;
    }
    if (this.listener != null)
    {
      this.listener.commandAction(selectedCommand(), (Displayable) ScreenConfig.instance.displayable);
    }
    if (this.autoClose)
    {
      dismiss();
    }
    return;
  }

  public final boolean keyPressed(int paramInt)
  {
    if (isBusy())
      return false;
    ScreenConfig.keyAction(paramInt);
    // A mapped key, or any key on a buttonless non-keep-open dialog, dismisses it. Action 8 fires
    // the selection and the rest move it.
    if ((KeyMapper.isMapped(paramInt, ScreenConfig.instance.keyCode(paramInt)))
        || ((this.commands.isEmpty()) && (!this.keepOpen)))
    {
      dismiss();
      return true;
    }
    int i;
    if ((i = ScreenConfig.keyAction(paramInt)) == 8)
    {
      fireSelected();
    }
    else
    {
      moveSelection(i);
    }
    return true;
  }

  public final void paint(Graphics paramGraphics)
  {
    paintMenu(paramGraphics, -1, -1);
    return;
  }

  /**
   * Example: width 200 gives textArea 180, left x + 5, box 190 wide and height + 10 tall. Text is
   * centred in textArea with the icon 5 px to its right.
   */
  private static void drawButton(String paramString, Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, Image paramImage)
  {
    Font localFont;
    int textArea = paramInt3 - 20;
    int left = paramInt1 + (paramInt3 - textArea) / 2 - 5;
    int top = paramInt2;
    int boxWidth = textArea + 10;
    int boxHeight = paramInt4 + 10;
    int i;
    // Falls back to the secondary font if the text is too wide, with no further check.
    if ((i = (localFont = Theme.primaryFont).stringWidth(paramString)) > textArea)
    {
      i = (localFont = Theme.secondaryFont).stringWidth(paramString);
    }
    paramGraphics.setFont(localFont);
    int textLeft = left + 5;
    int textTop = top + 1 + 5;
    if (paramBoolean)
    {
      GradientBar.drawGradient(paramGraphics, left, top, boxWidth, boxHeight, Colors.focusStart, Colors.focusEnd, false);
    }
    else
    {
      paramGraphics.setColor(paramBoolean ? Colors.buttonFocus : 16777215);
      paramGraphics.fillRect(left, top, boxWidth + 1, boxHeight);
    }
    paramGraphics.setColor(13421772);
    paramGraphics.drawLine(left, top, left + boxWidth, top);
    int j = textLeft + (textArea - i) / 2;
    paramGraphics.setColor(paramBoolean ? Colors.textFocused : Colors.textNormal);
    paramGraphics.drawString(paramString, j, textTop + Theme.textBaseline, 0);
    if ((paramImage != null) && (paramImage != Theme.placeholderIcon))
    {
      paramGraphics.drawImage(paramImage, j + i + 5, textTop + (paramInt4 - paramImage.getHeight()) / 2, 0);
    }
    return;
  }

  // Paints the dialog when a Graphics is given; always returns the index of the button at the given point, or -1.
  private int paintMenu(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if ((this.display == null) || (isBusy()))
    {
      return -1;
    }
    // Without Graphics the screen size is used, so hit-testing uses the same layout as painting.
    int i = paramGraphics == null ? ScreenConfig.width : paramGraphics.getClipWidth();
    int j = paramGraphics == null ? ScreenConfig.height : paramGraphics.getClipHeight();
    int k = i - 20;
    Font localFont = this.font;
    int m = 0;
    m += Theme.primaryFont.getHeight() + 10;
    // Example: 2 lines of 14 px and 2 buttons with a 16 px primary font give 28 + 2*26 + 12 + 5 =
    // 97.
    int n = localFont.getHeight() * (this.lineCount - 1) + m * this.commands.size() + 2 + 10;
    if (this.commands.size() > 0) n += 5;
    // Centred vertically; negative when the content is taller than the screen.
    int i2 = (j - n) / 2;
    // k is i - 20, so the left edge is always 10.
    int i1 = 10 + (i - 20 - k) / 2;
    if (paramGraphics != null)
    {
      int l = i1;
      int i3 = i2;
      for (int i4 = 0; i4 < ScreenConfig.height; i4++)
      {
        paramGraphics.drawImage(Theme.background, 0, i4, 0);
      }
      GradientBar.drawGradient(paramGraphics, l, i3, k + 1, n, Colors.menuBackground);
      paramGraphics.setColor(8947848);
      paramGraphics.drawLine(l, i3 - 1, l + k, i3 - 1);
    }
    if (paramGraphics != null)
    {
      paramGraphics.setFont(this.font);
    }
    i2 += 5;
    if (paramGraphics != null)
    {
      paramGraphics.setColor(Colors.menuText);
      int textLeft = i1 + 1;
      for (int l = 0; l < this.textLines.size(); l++)
      {
        LayoutBox lm = (LayoutBox) this.textLines.elementAt(l);
        String localObject3 = this.text;
        int i3 = lm.start;
        int i4 = lm.length();
        int i5 = textLeft + (k - this.font.substringWidth(localObject3, i3, i4)) / 2;
        paramGraphics.drawSubstring((String)localObject3, i3, i4, i5, i2, 20);
        i2 += this.font.getHeight();
      }
    }
    else
    {
      i2 += this.font.getHeight() * this.textLines.size();
    }
    i2 += 5;
    int i3 = -1;
    int l = Theme.buttonFont.getHeight();
    int i4 = i1 + 1;
    int i6 = 0;
    for (int i5 = 0; i5 < this.commands.size(); i5++)
    {
      // If the selected button would start above the screen, it and the buttons after it are moved
      // down to y 0.
      if ((i5 == this.selected) && (i2 < 0))
      {
        i2 = 0;
      }
      Command localObject3;
      String localObject2;
      // Label-less commands are neither drawn nor hit-tested and take no space here, though n
      // counts them. Menu entries are plain MenuCommands, without an icon.
      if ((localObject2 = (localObject3 = (Command)this.commands.elementAt(i5)).getLabel()) != null)
      {
        if (paramGraphics != null)
        {
          drawButton(localObject2, paramGraphics, i4, i2, k, l, i5 == this.selected, localObject3 instanceof ItemCommand ? ((ItemCommand)localObject3).icon() : null);
        }
        // The hit box is the button font height plus 10, the same step used to advance y.
        if (BufferPool.inside(paramInt1, paramInt2, i4, i2, k, l + 10))
          i3 = i5;
        i2 += l + 10 + i6;
      }
    }
    return i3;
  }
}
