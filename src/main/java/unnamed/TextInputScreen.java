package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import dzebb.MainMidlet;

/**
* Text input box that makes a callback on completion
*/

public final class TextInputScreen extends TextBox
  implements ResultCallback, CommandListener {
  /// shared clipboard memory (across TextInputScreen objects)
  public static String clipboard = null;
  public Command okCommand, backCommand;
  public Command copyCommand, pasteCommand, clearCommand;
  public Command smileysCommand, phrasesCommand;
  public Object returnTo;
  public ValueListener callback;
  public Object callbackData;
  public boolean smileysShown;
  private String title, initialText;
  private int maxSize, constraints;
  private int caretInsertPos = -1;

  /**
  * Create a new screen.
  */
  public TextInputScreen(String title, String text, int maxSize) {
    this(title,text,maxSize,0);
  }

  /**
  * Create a new screen.
  */
  public TextInputScreen(String title, String text, int maxSize, int constraints) {
    this(title,text,maxSize,constraints,null);
  }

  /**
  * Create a new screen.
  */
  public TextInputScreen(String title, String text,
                        int maxSize, int constraints, Object callbackData) {
    // TextBox rejects initial text longer than maxSize, so the shown text is cut to fit while
    // initialText keeps the full string.
    super(title,StringUtil.truncate(text,maxSize),maxSize,constraints);
    this.title = title;
    initialText = text;
    this.maxSize = maxSize;
    this.constraints = constraints;
    this.callbackData = callbackData;

    okCommand = new ItemCommand("OK",Command.OK,0);
    smileysCommand = new ItemCommand("Smileys",Command.SCREEN,1);
    phrasesCommand = new ItemCommand("Common Phrases",Command.SCREEN,2);
    copyCommand = new ItemCommand("Copy",Command.SCREEN,3);
    pasteCommand = new ItemCommand("Paste",Command.SCREEN,4);
    clearCommand = new ItemCommand("Clear",Command.SCREEN,5);
    backCommand = new ItemCommand("Back",Command.BACK,6);

    addCommand(okCommand);
    addCommand(backCommand);

    // no copying out of password fields
    if((constraints & TextField.PASSWORD) == 0) {
      addCommand(copyCommand);
    }
    // Paste is offered only when the shared clipboard already holds text; otherwise Copy adds it
    // later.
    if(!StringUtil.isEmpty(TextInputScreen.clipboard)) {
      addCommand(pasteCommand);
    }
    addCommand(clearCommand);

    this.setCommandListener(this);
  }

  public final TextInputScreen setSmileysEnabled(boolean enabled) {
    smileysShown = enabled;
    if(enabled) {
      addCommand(smileysCommand);
      if(PhrasesFeature.isAvailable()) addCommand(phrasesCommand);
    }
    else {
      removeCommand(smileysCommand);
      removeCommand(phrasesCommand);
    }
    return this;
  }

  /**
  * Implementation of CommandListener
  * Handle command events.
  */
  public final void commandAction(Command c, Displayable d) {
    if(c==okCommand) {
      // The screen is looked up before dismiss(), which clears returnTo, so it can be deactivated
      // during the callback and reactivated after.
      BaseScreen screen = IoUtil.screenOf(returnTo);
      if(screen!=null) screen.setActive(false);
      dismiss();
      callback.onValue(this.getString(),callbackData);
      if(callback instanceof EditField) {
        ((EditField)callback).close();
      }
      callback = null;
      if(screen!=null) screen.setActive(true);
    }
    else if(c==backCommand) {
      dismiss();
    }
    else if(c==copyCommand) {
      if(!StringUtil.isEmpty(this.getString())) {
        // Copy never empties the clipboard: empty text leaves the previous clipboard contents in
        // place.
        clipboard = StringUtil.orEmpty(this.getString());
        if(!StringUtil.isEmpty(clipboard)) {
          // Adding a command that is already on the screen has no effect, so repeated copies do
          // not duplicate Paste.
          addCommand(pasteCommand);
        }
      }
    }
    else if(c==pasteCommand) {
      insertAt(StringUtil.orEmpty(clipboard), getCaretPosition());
    }
    else if(c==clearCommand) {
      // A null string sets the box to empty.
      setString(null);
    }
    else if(c==smileysCommand) {
      // The picker replaces this screen, so the caret is saved here for onResult to insert at.
      caretInsertPos = getCaretPosition();
      Phrase.showPicker(this);
    }
    else if(c==phrasesCommand) {
      caretInsertPos = getCaretPosition();
      PhrasesFeature.showPicker(this);
    }
  }

  /**
   * Inserts str at pos, or appends it when pos is negative or at or past the end. With "abc", pos
   * 1 and "X" the result is "aXbc"; pos -1 or 5 gives "abcX".
   */
  private void insertAt(String str, int pos) {
    String prev = StringUtil.orEmpty(this.getString());
    // A pos of -1 means no caret was saved.
    if(pos<0 || pos>=prev.length()) pos = prev.length();
    if(pos==prev.length()) this.setString(prev+str);
    else this.setString(
      prev.substring(0,pos)+str+prev.substring(pos));
  }

  /**
  * Inserts the text of the chosen item at the remembered caret position,
  *   or appends it if that fails.
  * @param result the chosen items; the first one is used
  */
  public final void onResult(Vector result) {
    // The picker goes back to this editor, not to the command menu it was opened from (still
    // current while the picker opened).
    MainMidlet.instance.display.setCurrent(this);
    // An empty result means nothing was chosen, and the text stays unchanged.
    if(result.isEmpty()) return;
    Phrase phrase = (Phrase)result.elementAt(0);
    try {
      insertAt(phrase.code,caretInsertPos);
      caretInsertPos = -1;
    }catch(Exception e) {
      // If the insert fails, for example when the result would exceed the maximum size, appending
      // at the end is tried next.
      MainMidlet.log("TTB1: "+e);
      try {
        insert(phrase.code, this.size());
      }catch(Exception e2) {
        MainMidlet.log("TTB2: "+e2);
      }
    }
  }

  private Ticker ticker;
  /**
   * Empty or null text removes the ticker. Otherwise an existing ticker is reused and only its
   * text is changed.
   */
  public final synchronized void setTickerText(String text) {
    if(StringUtil.isEmpty(text)) {
      ticker = null;
      super.setTicker(null);
    }
    else if(ticker==null) {
      super.setTicker( ticker = new Ticker(text) );
    }
    else ticker.setString(text);
  }

  public final void setCallback(ValueListener listener) {
    callback = listener;
    // While MainMidlet has a pending callback, the listener is stored but the screen is not shown.
    if(MainMidlet.pendingCallback != null) return;
    show();
  }

  /**
   * Read-only text can be viewed and copied but not edited. Returns this; setCallback shows it.
   */
  public final TextInputScreen setReadOnly(boolean readOnly) {
    if(readOnly) setConstraints(getConstraints() | TextField.UNEDITABLE);
    return this;
  }

  private void show() {
    Displayable c = MainMidlet.instance.display.getCurrent();
    // Showing again while already current would make this screen its own return target.
    if(c==this) return;
    // FIXME: Warning!! not multiple Displayable ready!
    returnTo = c;
    // The home screen is never the return target; the last app screen is used instead.
    if(returnTo==BaseScreen.navigator.homeScreen) {
      returnTo = BaseScreen.navigator.lastScreen;
    }
    MainMidlet.instance.display.setCurrent(this);
  }

  private void dismiss() {
    // The ticker is cleared so a later setTickerText starts a new one.
    super.setTicker(null);
    ticker = null;
    // For a BaseScreen target, the navigator switches to it and the home screen becomes current. Other
    // Displayables are shown directly, and with no target the home screen is shown.
    if(returnTo instanceof BaseScreen) {
      BaseScreen.navigator.show((BaseScreen)returnTo, 0);
      MainMidlet.instance.display.setCurrent(BaseScreen.navigator.homeScreen);
      if(MainMidlet.pendingCallback != null) {
      }
    }
    else {
      MainMidlet.instance.display.setCurrent(
      returnTo instanceof Displayable?
      (Displayable)returnTo :
      BaseScreen.navigator.homeScreen);
    }
    returnTo = null;
  }
}
