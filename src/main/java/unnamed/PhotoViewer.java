package unnamed;

import dzebb.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * photo.view: a full screen that shows one image. show() opens it with a loading text; the image
 * arrives through loadData (reply 5 of HttpRequest.send). Back returns to the previous screen.
 */
public final class PhotoViewer implements Host, CommandListener {
    private Form form;
    private Displayable previous;
    private boolean loading;

    public final void show(String title, Object theme) {
        Display display = Display.getDisplay(MainMidlet.instance);
        this.previous = display.getCurrent();
        this.form = new Form(StringUtil.normalize(title));
        this.form.append(Strings.localize("Loading") + "...");
        this.form.addCommand(new Command(Strings.localize("Back"), Command.BACK, 1));
        this.form.setCommandListener(this);
        this.loading = true;
        display.setCurrent(this.form);
    }

    public final void loadData(String contentType, byte[] content) {
        this.loading = false;
        if (this.form == null) {
            return;
        }
        this.form.deleteAll();
        Image image = content == null ? null : ImageLoader.createImage(content, 0, content.length);
        if (image != null) {
            this.form.append(image);
        } else {
            this.form.append(Strings.localize("Cannot load image"));
        }
    }

    public final boolean isBusy() {
        return this.loading;
    }

    public void commandAction(Command command, Displayable displayable) {
        this.loading = false;
        if (this.previous != null) {
            Display.getDisplay(MainMidlet.instance).setCurrent(this.previous);
        }
        this.form = null;
    }
}
