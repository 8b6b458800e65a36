package unnamed;

import java.util.Vector;

/**
 * contact.upload: posts the phone book to url as a "mobinary:contacts" body holding the JSON list
 * [{name,email,mobile,home,office}]. maxCount > 0 limits the number of contacts; needPhone != 0
 * skips contacts without a mobile number. The reply is shown as the page's next content.
 */
public final class ContactUploader {
    public static void upload(DocumentScreen screen, String url, int maxCount, int needPhone) {
        Vector contacts = ContactPicker.readContacts();
        JsonObject list = new JsonObject();
        for (int i = 0; i < contacts.size() && (maxCount <= 0 || list.size() < maxCount); ++i) {
            OutMessage contact = (OutMessage)contacts.elementAt(i);
            if (needPhone == 0 || !StringUtil.isEmpty(contact.getField(OutMessage.MOBILE))) {
                list.add(ContactPicker.toJson(contact));
            }
        }
        screen.submitUrl = url;
        screen.submitMethod = "POST";
        screen.submitHash = "";
        screen.binaryName = "contacts";
        screen.binaryData = StringUtil.toBytes(list.toString());
        screen.controller.submit(screen);
    }
}
