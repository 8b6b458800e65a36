/*
 * Handles the server's JSON reply to an add-friend request and reports the outcome on the current
 * screen. A reply without "ret" or "added" is dropped silently. A nonzero "ret" shows a failure
 * message. The "added" codes 0 to 3 choose between an SMS invitation prompt, a success message,
 * "already a friend" and "it's yourself". The stored phone and name are reached through the static
 * getters.
 */
package unnamed;

import dzebb.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class FriendRequest implements ResponseHandler2 {
    private final String phone;
    private final String name;

    /**
     * The root list is not kept; only the phone and name are stored.
     */
    public FriendRequest(FriendList root, String phone, String name) {
        this.phone = phone;
        this.name = name;
    }

    public void onResponse(String content) {
        // Any waiting box is closed first, so it goes away even when the reply is dropped.
        BaseScreen.player.currentScreen.hideMessageBox();
        JsonObject obj = new JsonObject(content);
        if (!obj.hasKey("ret")) {
            return;
        }
        if (JsonObject.intValue(obj.getEntryByKey("ret")) != 0) {
            BaseScreen.player.currentScreen.showMessage(LocalizedText.get("Failed.") + " " + LocalizedText.get("Please try again later."), 1);
            return;
        }
        if (!obj.hasKey("added")) {
            return;
        }
        int added = JsonObject.intValue(obj.getEntryByKey("added"));
        switch (added) {
        case 0: // no friend found, offer an SMS invitation
            MenuCommand yes = new MenuCommand(0, "Yes", Command.SCREEN, 0, null);
            MenuCommand no = new MenuCommand(0, "No", Command.SCREEN, 1, null);
            Vector items = new Vector();
            items.addElement(yes);
            items.addElement(no);
            // The listener gets this request and the Yes command, presumably to compare against
            // the choice and read the phone through getPhone.
            ChoiceListener listener = new ChoiceListener(this, yes);
            BaseScreen.player.currentScreen.showChoice(LocalizedText.get("No friend found.") + " " + LocalizedText.get("Invite by SMS") + "?", listener, items, 0);
            return;
        case 1: // Success
            // The message names the phone number, not the display name.
            BaseScreen.player.currentScreen.showMessage(LocalizedText.get("Request has been sent to") + " " + phone, 1);
            return;
        case 2: // AlreadyFriend
            BaseScreen.player.currentScreen.showMessage(LocalizedText.get("This friend is already in your list."), 1);
            return;
        case 3: // ItsYou
            BaseScreen.player.currentScreen.showMessage(LocalizedText.get("It's yourself") + "!", 1);
            // Any other "added" value shows nothing.
            return;
        }
    }

    /**
     * A notice from the server about the request is shown like the replies above.
     */
    public void setMessage(String message) {
        BaseScreen.player.currentScreen.showMessage(message, 1);
    }

    public static String getPhone(FriendRequest handler) {
        return handler.phone;
    }

    public static String getName(FriendRequest handler) {
        return handler.name;
    }
}
