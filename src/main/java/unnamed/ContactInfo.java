/*
 * Holds one contact read from a JSON object (mobile, name and flags), writes it out as bytes, and
 * builds an SMS invite for it. sendInvite packs the contact and the invite URL into an OutMessage
 * and opens it through the Navigator.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.IOException;
import java.io.OutputStream;


public final class ContactInfo {
	public String mobile;
	private String name;
	private int flags;

	/**
	 * A missing key leaves its field null, or 0 for flags.
	 */
	public ContactInfo(JsonObject json) {
		if (json.hasKey("mobile")) {
			this.mobile = JsonObject.stringValue(json.getEntryByKey("mobile"));
		}
		if (json.hasKey("name")) {
			this.name = JsonObject.stringValue(json.getEntryByKey("name"));
		}
		if (json.hasKey("flags")) {
			this.flags = JsonObject.intValue(json.getEntryByKey("flags"));
		}
	}

	/**
	 * Fields go out in the order mobile, name, flags; any reader must use the same order.
	 */
	public final void write(OutputStream output) throws IOException {
		IoUtil.writeBytes(output, StringUtil.toBytes(this.mobile));
		IoUtil.writeBytes(output, StringUtil.toBytes(this.name));
		IoUtil.writeInt(output, this.flags);
	}

	/**
	 * Falls back to the mobile number when no name is set.
	 */
	public final String getDisplayName() {
		return StringUtil.orDefault(this.name, this.mobile);
	}

	public final boolean hasFlag(int flag) {
		if ((this.flags & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the FriendList template's %INVITEE%, %ME% and %PROD% placeholders, then appends
	 * tab-separated SendSMS options whose urlAfter is a callback that marks the invitee for this
	 * domain.
	 */
	public static String buildInviteUrl(String mobile, String name) {
		String smsText = FriendList.getInstance().template;
		smsText = StringUtil.replace(smsText, "%INVITEE%", name);
		smsText = StringUtil.replace(smsText, "%ME%", AppState.getInstance()
				.account.getDisplayName());
		smsText = StringUtil.replace(smsText, "%PROD%", LocalizedText.productName);
		String markInvitedCallback = "momatrix:JASONAPI/MarkInvited?invitee=" + StringUtil.urlEncode(mobile)
				+ "&domain=" + StringUtil.urlEncode(MainMidlet.app.domain);
		return "SendSMS?to=" + mobile + "\tsms=" + smsText + "\tnoEdit=1" + "\tsilent=0" + "\tloadUrlInBackground=1" + "\turlAfter=" + markInvitedCallback;
	}

	public final void sendInvite() {
		OutMessage outMessage = new OutMessage();
		outMessage.setField((byte) 2, this.name);
		outMessage.setField((byte) 3, this.mobile);
		outMessage.setContact(this);
		outMessage.setUrl(buildInviteUrl(this.mobile, this.name));
		Navigator.open(outMessage);
	}
}
