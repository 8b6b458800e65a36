package unnamed;

/**
 * user.login: logs in off the script thread, the same way as mohomepage:DoLogin. Without the
 * remember flag (flags bit 1) the last and default users are cleared.
 */
public final class LoginTask extends Thread {
    private final boolean remember;
    private final String user;
    private final String password;

    public LoginTask(ScriptVm vm, boolean remember, String user, int flags, String password) {
        this.remember = remember;
        this.user = user;
        this.password = password;
    }

    public final void run() {
        new UserSwitchThread(null, !this.remember, this.user, this.password).run();
    }
}
