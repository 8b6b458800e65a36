/*
 * Builds a login screen with username and password fields, an optional domain label, an auto-login
 * checkbox and a Login action. The username is prefilled from the argument, else from the saved
 * LAST_USER value, and falls back to the app default user when it is still empty. On the Login
 * command, submitLogin checks the input and stores LAST_USER and DEFAULT_USER in ConfigStore. It
 * then parks the credentials in fields and starts a thread. That thread's run hashes the password
 * and calls app.login, so login runs off the thread that handled the command.
 */
package unnamed;

import dzebb.MainMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends BaseScreen implements Runnable
{
    private MainMidlet app = MainMidlet.app;
    private Command loginCommand = new MenuCommand("Login", 1, baseCommand.getPriority());
    private CheckBoxItem autoLoginBox;
    private EditField usernameField;
    private EditField passwordField;
    private String pendingUser;
    private String pendingPassword;

    public LoginForm(String username, String password)
    {
        super(Strings.localize("Login"), null, false);
        new MenuCommand("Retrieve Password", 1, baseCommand.getPriority() + 1);
        // Both fields use the wider of the two localized label widths, so their inputs line up.
        int labelWidth = Math.max(font.stringWidth(Strings.localize("Username")), font.stringWidth(Strings.localize("Password")));
        String user = StringUtil.ensureSuffix(StringUtil.ensureSuffix(!StringUtil.isEmpty(username) ? username : ConfigStore.getValue("LAST_USER"), Strings.separator), Strings.separator);
        if (!StringUtil.isEmpty(app.domainSuffix))
        {
            user = StringUtil.ensureSuffix(user, app.domainSuffix);
        }
        // app.defaultUser is used only when neither the argument nor the stored user left any
        // text.
        if (StringUtil.isEmpty(user) && !StringUtil.isEmpty(app.defaultUser))
        {
            user = app.defaultUser;
        }
        usernameField = new EditField(this, Strings.localize("Username"), null, user, 64, TextField.NON_PREDICTIVE, true, labelWidth);
        // The password is capped at 16 characters unless the app allows unlimited length, which is
        // passed as -1.
        passwordField = new EditField(this, Strings.localize("Password"), null, password, MainMidlet.app.unlimitedPasswordLength ? -1 : 16, TextField.PASSWORD | TextField.NON_PREDICTIVE, true, labelWidth);
        autoLoginBox = new CheckBoxItem(this, Strings.localize("Auto login for me"), true);
        addItem(usernameField);
        if (!StringUtil.isEmpty(app.domainSuffix) && app.showDomain)
        {
            // Pads with spaces to the label width plus two space widths, so the domain suffix sits
            // under the username input. For example, a 60-pixel label with 5-pixel spaces gives 14
            // spaces.
            addLabel(StringUtil.repeat(' ', 2 + labelWidth / font.charWidth(' ')) + app.domainSuffix);
        }
        addItem(passwordField);
        addSeparator();
        addItem(autoLoginBox);
        addItem(new ActionList(this, loginCommand, 3));
        focusItem(usernameField);
    }

    private boolean submitLogin()
    {
        // The username is lowercased before it is checked and stored; the password is kept exactly
        // as typed.
        String user = usernameField.getValue().toLowerCase();
        String pass = passwordField.getValue();
        if (!StringUtil.isEmpty(user) && !StringUtil.isEmpty(pass))
        {
            // Username syntax is checked only when the app sets validateUsername.
            if (app.validateUsername && !StringUtil.isEmpty(user) && !StringUtil.isValidUsername(user))
            {
                showMessage(Strings.localize("Invalid username."), 1);
                return false;
            }
            String normalized = MainMidlet.normalizeUser(user);
            ConfigStore.putAndSave("LAST_USER", normalized);
            // When checked, the normalized user is saved as DEFAULT_USER and savedUser; when
            // unchecked, both are cleared to the empty string.
            if (autoLoginBox.checked)
            {
                if (!StringUtil.isEmpty(normalized))
                {
                    normalized = normalized.toLowerCase();
                }
                ConfigStore.putAndSave("DEFAULT_USER", normalized);
                MainMidlet.app.savedUser = normalized;
            }
            else
            {
                ConfigStore.putAndSave("DEFAULT_USER", "");
                MainMidlet.app.savedUser = "";
            }
            // run reads the credentials from these fields, so they are assigned before the thread
            // starts.
            pendingUser = normalized;
            pendingPassword = pass;
            // Returns true as soon as the thread starts, before login has finished.
            new Thread(this).start();
            return true;
        }
        showMessage(Strings.localize("Please enter username and password."), 1);
        return false;
    }

    public final void attachCommands(Vector menu)
    {
        addCommands(menu, loginCommand);
    }

    /**
     * Returns true for every command, handled or not.
     */
    public final boolean commandAction(Command cmd, Displayable disp)
    {
        if (cmd == loginCommand)
        {
            submitLogin();
        }
        return true;
    }

    /**
     * Only the hash from PasswordHasher reaches app.login, never the plain password.
     */
    public final void run()
    {
        app.login(pendingUser, new PasswordHasher().hash(pendingPassword), true);
    }
}
