package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import dzebb.MainMidlet;

/**
 * Asks for a friend's phone number (and the name to use in an SMS invitation) and sends the
 * friend request. Back or Add returns to the screen shown before.
 */
public final class AddFriendScreen implements CommandListener {
    private static AddFriendScreen instance;
    private Form form;
    private TextField phoneField;
    private TextField nameField;
    private Command addCommand;
    private Command backCommand;
    private Displayable previous;

    private AddFriendScreen() {
        this.form = new Form(Strings.lookup("Add Friend"));
        this.phoneField = new TextField(Strings.lookup("Phone number"), "", 32, TextField.PHONENUMBER);
        this.nameField = new TextField(Strings.lookup("Name"), "", 64, TextField.ANY);
        this.form.append(this.phoneField);
        this.form.append(this.nameField);
        this.addCommand = new MenuCommand(Strings.lookup("Add"), Command.OK, 1);
        this.backCommand = new MenuCommand(Strings.lookup("Back"), Command.BACK, 2);
        this.form.addCommand(this.addCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
    }

    public static synchronized AddFriendScreen getInstance() {
        if (instance == null) {
            instance = new AddFriendScreen();
        }
        return instance;
    }

    public void show() {
        Display display = Display.getDisplay(MainMidlet.instance);
        if (display.getCurrent() != this.form) {
            this.previous = display.getCurrent();
        }
        this.phoneField.setString("");
        this.nameField.setString("");
        display.setCurrent(this.form);
    }

    /**
     * An empty number keeps the form open.
     */
    public void commandAction(Command c, Displayable d) {
        String phone = this.phoneField.getString().trim();
        if (c == this.addCommand && phone.length() == 0) {
            return;
        }
        if (this.previous != null) {
            Display.getDisplay(MainMidlet.instance).setCurrent(this.previous);
        }
        if (c == this.addCommand) {
            FriendList.getInstance().addFriendBy(phone, this.nameField.getString().trim());
        }
    }
}
