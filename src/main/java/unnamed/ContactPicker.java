package unnamed;

import dzebb.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * contact.selectOne / selectMany: lists the phone-book contacts and runs the script callback with
 * the chosen ones, as JSON text in s0 or (ByArray) as an object in o0. Cancel reports an empty
 * list. Without a phone book the callback runs at once with an empty list.
 */
public final class ContactPicker implements CommandListener {
    private final ScriptVm callback;
    private final int callbackPc;
    private final boolean byArray;
    private final boolean multiple;
    private final Vector contacts;
    private final Displayable previous;
    private final List list;
    private final Command ok;

    private ContactPicker(int callbackPc, ScriptVm callback, boolean byArray, boolean multiple, boolean needPhone) {
        this.callback = callback;
        this.callbackPc = callbackPc;
        this.byArray = byArray;
        this.multiple = multiple;
        this.contacts = new Vector();
        Vector all = readContacts();
        for (int i = 0; i < all.size(); ++i) {
            OutMessage contact = (OutMessage)all.elementAt(i);
            if (!needPhone || !StringUtil.isEmpty(contact.getField(OutMessage.MOBILE))) {
                this.contacts.addElement(contact);
            }
        }
        Display display = Display.getDisplay(MainMidlet.instance);
        this.previous = display.getCurrent();
        this.list = new List(Strings.localize(multiple ? "Select Contacts" : "Select a Contact"),
                multiple ? Choice.MULTIPLE : Choice.IMPLICIT);
        for (int i = 0; i < this.contacts.size(); ++i) {
            OutMessage contact = (OutMessage)this.contacts.elementAt(i);
            String label = StringUtil.normalize(contact.getField(OutMessage.NAME));
            String phone = contact.getField(OutMessage.MOBILE);
            if (!StringUtil.isEmpty(phone)) {
                label = label + " " + phone;
            }
            this.list.append(label, null);
        }
        this.ok = new Command(Strings.localize("OK"), Command.OK, 1);
        if (multiple) {
            this.list.addCommand(this.ok);
        }
        this.list.addCommand(new Command(Strings.localize("Cancel"), Command.BACK, 2));
        this.list.setCommandListener(this);
    }

    /**
     * Reads every contact through the PIM provider; an empty Vector when there is none.
     */
    static Vector readContacts() {
        ContactQuery query = new ContactQuery();
        ContactProvider provider;
        if ((provider = PimSupport.getPimProvider()) != null) {
            provider.query(query, query);
            if (provider.isAsync()) {
                synchronized (query) {
                    provider.start();
                    try {
                        query.wait();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
        return query.results == null ? new Vector() : query.results;
    }

    public static void selectMany(int callbackPc, ScriptVm callback, boolean byArray) {
        new ContactPicker(callbackPc, callback, byArray, true, false).open();
    }

    /**
     * needPhone != 0 lists only contacts with a mobile number.
     */
    public static void selectOne(int callbackPc, int needPhone, ScriptVm callback, boolean byArray) {
        new ContactPicker(callbackPc, callback, byArray, false, needPhone != 0).open();
    }

    private void open() {
        if (this.contacts.isEmpty()) {
            this.report(new JsonObject());
            return;
        }
        Display.getDisplay(MainMidlet.instance).setCurrent(this.list);
    }

    public static JsonObject toJson(OutMessage contact) {
        JsonObject json = new JsonObject();
        json.put("name", StringUtil.normalize(contact.getField(OutMessage.NAME)));
        json.put("email", StringUtil.normalize(contact.getField(OutMessage.EMAIL)));
        json.put("mobile", StringUtil.normalize(contact.getField(OutMessage.MOBILE)));
        json.put("home", StringUtil.normalize(contact.getField(OutMessage.HOME)));
        json.put("office", StringUtil.normalize(contact.getField(OutMessage.OFFICE)));
        return json;
    }

    public void commandAction(Command command, Displayable displayable) {
        JsonObject chosen = new JsonObject();
        if (command == this.ok || command == List.SELECT_COMMAND) {
            for (int i = 0; i < this.contacts.size(); ++i) {
                if (this.multiple ? this.list.isSelected(i) : i == this.list.getSelectedIndex()) {
                    chosen.add(toJson((OutMessage)this.contacts.elementAt(i)));
                }
            }
        }
        if (this.previous != null) {
            Display.getDisplay(MainMidlet.instance).setCurrent(this.previous);
        }
        this.report(chosen);
    }

    private void report(JsonObject chosen) {
        this.callback.jumpToEnd();
        this.callback.state.pc = this.callbackPc;
        if (this.byArray) {
            this.callback.state.objRegs[0] = chosen;
        } else {
            this.callback.state.strRegs[0] = chosen.toString();
        }
        new Thread(this.callback).start();
    }
}
