/*
 * Represents one account in a list. It pairs an AccountInfo profile with an AccountSession and an
 * AccountCommands handler, and keeps status and failure codes that drive its label, icon and
 * photo. State commands reach setState, which posts event 23 to the Dispatcher, writes profile
 * byte 1 and requests a relayout. Static helpers look up a name or icon through
 * CachedItem.getOrLoad and fall back to an empty string or a Theme default.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import dzebb.MainMidlet;

public class AccountEntry extends ListElement implements CommandListener {
    /**
     * Indexed by status through IoUtil.getAt in getStatusText; the strings are translated once,
     * when the class is initialized.
     */
    public static final String[] STATUS_NAMES = new String[] {
            Strings.translate("Offline"),
            Strings.translate("Login in progress"),
            Strings.translate("Online"),
            Strings.translate("Login failed"),
            Strings.translate("Disconnected by server.") };
    public AccountInfo profile;
    /**
     * Status code read by isActive, isOnline and getStatusText: 1 and 2 count as active, 2 as
     * online and 3 as failed.
     */
    public int status = 0;
    /**
     * Index into FAILURE_NAMES, read only while status is 3. The default 3 selects an empty entry,
     * and getStatusText skips empty reasons, so no reason is appended.
     */
    public int failureCode = 3;
    public AccountSession session;
    public static final String[] FAILURE_NAMES = new String[] {
            "",
            Strings.translate("no password"),
            Strings.translate("wrong username or password"),
            "",
            "",
            Strings.translate("server busy"),
            Strings.translate("need verification code") };
    public AccountCommands commandHandler;
    /**
     * Boxed so setState can put them in the Vector it posts; commandAction picks one for each
     * state command.
     */
    public static final Byte STATE_OFFLINE = new Byte((byte) 0);
    public static final Byte STATE_LOGGING_IN = new Byte((byte) 1);
    public static final Byte STATE_ONLINE = new Byte((byte) 2);
    public static final Byte STATE_FAILED = new Byte((byte) 3);

    public static String getStatusName(byte type) {
        CachedItem item;
        if ((item = CachedItem.getOrLoad(type)) == null) {
            return "";
        }
        return item.name;
    }

    /**
     * Falls back to Theme.defaultStatusIcon, while the two-argument overload falls back to
     * Theme.defaultIcon.
     */
    public static Image getStatusIcon(byte type) {
        CachedItem item;
        if ((item = CachedItem.getOrLoad(type)) == null) {
            return Theme.defaultStatusIcon;
        }
        return item.icon;
    }

    /**
     * attach is called only after the delegated constructor has stored the new session in the
     * field.
     */
    public AccountEntry(AccountInfo info) {
        this(info, new AccountSession());
        session.attach(this);
    }

    /**
     * Unlike the other two constructors, this one does not call attach on the session.
     */
    public AccountEntry(AccountInfo info, AccountSession session) {
        super(Dispatcher.getInstance());
        this.session = session;
        this.profile = info;
        this.commandHandler = new AccountCommands(this);
    }

    public AccountEntry(InputStream inputStream) {
        super(Dispatcher.getInstance());
        this.session = new AccountSession();
        this.profile = new AccountInfo(inputStream);
        this.session.attach(this);
        this.commandHandler = new AccountCommands(this);
    }

    /**
     * Writes the profile with argument 1, then the raw bytes 28 and 4, then the profile's int 0.
     * Any Throwable is rethrown unchanged through sneakyThrow, so the method declares no
     * exceptions.
     */
    public final void save(OutputStream outputStream) {
        try {
            this.profile.write(outputStream, 1);
            outputStream.write(28);
            outputStream.write(4);
            IoUtil.writeInt(outputStream, this.profile.getInt((byte) 0));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * With no camera the size is the width of the stored avatar image. Otherwise it is a tenth of
     * the longer screen side: a 240 by 320 screen gives 32.
     */
    public static int getAvatarSize()
    {
        if (MainMidlet.camera == null)
            return ImageStore.getImage(ImageStore.AVATAR).getWidth();
        return Math.max(BaseScreen.screenHeight, BaseScreen.screenWidth) / 10;
    }

    public final boolean isActive() {
        return (this.status == 2) || (this.status == 1);
    }

    public final boolean isOnline() {
        return this.status == 2;
    }

    /**
     * While online, the text comes from profile byte 1 instead of STATUS_NAMES. A failed login
     * appends the reason: status 3 with failureCode 2 gives the translated "Login failed: wrong
     * username or password".
     */
    public String getStatusText() {
        if (this.status == 2) {
            return AccountInfo.describeStatus(this.profile.getByte((byte) 1), true);
        }
        String text = IoUtil.getAt(STATUS_NAMES, this.status);
        String reason;
        if ((this.status == 3) && (!StringUtil.isEmpty(reason = IoUtil.getAt(FAILURE_NAMES, this.failureCode))))
            text = text + ": " + reason;
        return text;
    }

    /**
     * True when any bit of mask is set in profile int 0, the same value that save writes last.
     */
    public final boolean hasFlag(int mask)
    {
        return (this.profile.getInt((byte) 0) & mask) != 0;
    }

    /**
     * Returns early when profile byte 1 already holds the state, so a repeated command posts
     * nothing. Otherwise the event carrying this entry and the state is posted before byte 1
     * changes.
     */
    public final void setState(Byte state) {
        if (this.profile.getByte((byte) 1) == state.byteValue()) {
            return;
        }
        Vector args = new Vector();
        args.addElement(this);
        args.addElement(state);
        Dispatcher.getInstance().post((byte) 23,
                args, null, 2, null);
        this.profile.setByte((byte) 1, state.byteValue());
        invalidateLayout();
        Dispatcher.getInstance().notifyChanged();
    }

    public int getSortOrder() {
        return 0;
    }

    /**
     * When inactive is set, returns the cached small icon; otherwise returns the full icon.
     */
    public static Image getStatusIcon(byte type, boolean inactive) {
        CachedItem item;
        if ((item = CachedItem.getOrLoad(type)) == null) {
            return Theme.defaultIcon;
        }
        if (inactive)
            return item.smallIcon;
        return item.icon;
  }

    /**
     * A null profile gives no icon, and a custom icon takes priority over the status icon chosen
     * from byte 0.
     */
    public Image getIcon() {
        Image image;
        if (this.profile == null) {
            return null;
        }
        if ((image = this.profile.getCustomIcon()) != null) {
            return image;
        }
        return getStatusIcon(this.profile.getByte((byte) 0), !isActive());
    }

    public Image getCachedIcon() {
        Image image;
        if ((image = this.profile.getCustomIcon()) == null) {
            return null;
        }
        return image;
    }

    public Image getStatusIcon() {
        return getStatusIcon(this.profile.getByte((byte) 0), !isActive());
    }

    /**
     * The profile photo is returned only while status is 2.
     */
    public Image getImage() {
        if (isOnline()) {
            return this.profile.getPhoto();
        }
        return null;
    }

    public String getLabel(int index) {
        if (index == 0) {
            return this.profile.getDisplayName();
        }
        if (index == 1) {
            return getStatusText();
        }
        return "";
    }

    public final byte getKind() {
        return 2;
    }

    /**
     * A match needs another AccountEntry with the same profile byte 0 and a string 0 that
     * StringUtil.sameText accepts with its flag set.
     */
    public final boolean matches(ListElement element) {
        if (!(element instanceof AccountEntry)) {
                return false;
        }
        AccountEntry accountEntry = (AccountEntry) element;
                if ((accountEntry.profile.getByte((byte) 0) != this.profile.getByte((byte) 0))
                                || (!StringUtil.sameText(accountEntry.profile.getString((byte) 0), this.profile.getString((byte) 0), true))) {
                return false;
        }
        return true;
    }

    /**
     * Sorts by display name and breaks ties by byte 0 as a plain difference: bytes 3 and 1 give 2.
     * The argument must be an AccountEntry, or the cast throws ClassCastException.
     */
    public int compareWith(Orderable other) {
        AccountEntry accountEntry = (AccountEntry) other;
        int order;
        if ((order = this.profile.getDisplayName().compareTo(accountEntry.profile.getDisplayName())) != 0) {
                        return order;
                }
        return this.profile.getByte((byte) 0)
                        - accountEntry.profile.getByte((byte)0);
    }

    /**
     * A match-all filter or an AccountListItem always passes. A Byte filter value must equal byte
     * 0 and also pass the superclass test; any other filter is left to the superclass.
     */
    public final boolean matches(Filter filter) {
        if ((Filter.matchesAll(filter)) || ((this instanceof AccountListItem))) {
                return true;
        }
        if ((filter.value instanceof Byte)) {
                if ((this.profile.getByte((byte)0) == ((Byte) filter.value).byteValue())
                                && (super.matches(filter))) {
                        return true;
                }
                return false;
        }
        return super.matches(filter);
    }

    /**
     * Each of the four StateCommands maps to its STATE constant; any other command returns without
     * calling setState.
     */
    public void commandAction(Command command, Displayable displayable) {
        Byte status;
        if (command == StateCommands.offline) {
            status = STATE_OFFLINE;
        } else if (command == StateCommands.loggingIn) {
            status = STATE_LOGGING_IN;
        } else if (command == StateCommands.online) {
            status = STATE_ONLINE;
        } else {
            if (command != StateCommands.failed)
                return;
            status = STATE_FAILED;
        }
        this.setState(status);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
