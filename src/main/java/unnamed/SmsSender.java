package unnamed;

import dzebb.MainMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

/**
 * Sends one text to comma-separated recipients, then reports either to a script task or by opening
 * a URL through the HttpRequest.
 */
public final class SmsSender implements Action, ValueListener, Runnable {
	public HttpRequest request;
	public String urlOnSuccess;
	public String urlOnFailure;
	public String urlAfter;

	public ScriptVm task;
	public int requestId = -1;
	public boolean asJsonObject = false;
	public boolean silent = false;

	public boolean noEdit;
	public String recipients;
	public String message;
	
	public String signature;
	public boolean loadUrlInBackground;

	public SmsSender(HttpRequest request) {
		this.request = request;
	}

	public SmsSender() {
	}

	public final void parseParams(String params) {
		Hashtable map = new Hashtable();
		final String command = "sendSMS?";
		// Skips as many characters as "sendSMS?" has without checking them. Input of that length
		// or shorter leaves every field unchanged. Parameters are tab-separated.
		if (params.length() <= command.length()) {
			return;
		}
		StringUtil.parseInto(
				params.substring(command.length()),
				map,
				"\t");
		recipients = (String) map.get("to");
		message = (String) map.get("sms");
		noEdit = "1".equals(map.get("noEdit"));
		signature = (String) map.get("signature");
		urlOnSuccess = (String) map.get("urlOnSuccess");
		urlOnFailure = (String) map.get("urlOnFailure");
		urlAfter = (String) map.get("urlAfter");
		silent = "1".equals(map.get("silent"));
		loadUrlInBackground = "1".equals(map.get("loadUrlInBackground"));
		checkRecipients();
	}
	
	public final void configure(ScriptVm task, String recipients,
			String message, boolean noEdit, String signature, int requestId,
			boolean asJsonObject, boolean silent) {
		this.recipients = recipients;
		this.message = message;
		this.noEdit = noEdit;
		this.signature = signature;
		this.task = task;
		this.requestId = requestId;
		this.asJsonObject = asJsonObject;
		this.silent = silent;
		checkRecipients();
	}
	
	private void checkRecipients() {
		// Do we have recipients?
		if (StringUtil.isEmpty(recipients)) {
			// Nope, register so that they are filled through
			// onRecipientChanged and acceptRecipient.
			BufferPool.getInstance().register(this);
		} else {
			// Yup, run the commands.
			startSending();
		}
	}
	
	private void startSending() {
		if (StringUtil.isEmpty(recipients)) {
			// No recipients still?
			BaseScreen.player.currentScreen.showMessage(LocalizedText.localize("No recipients."), 1);
			return;
		}
		// Is editing the message disabled?
		if (noEdit) {
			// Yup, send SMS.
			new Thread(this).start();
		} else {
			// Nope, show the composing SMS dialog.
			TextInputScreen dialog = new TextInputScreen(LocalizedText.localize("Send SMS to") + " " + this.recipients, this.message, 1000, TextField.ANY, null);
			dialog.setCallback(this);
		}
	}
	
	public final boolean acceptRecipient(String customName, String userName, String phoneNumber, String email, 
			String introduction) {
		// Only contacts with a phone number can be picked.
		if (!StringUtil.isEmpty(phoneNumber)) {
			return true;
		}
		return false;
	}
	
	public final void onRecipientChanged(String customName, String userName, String phoneNumber, String email, String introduction) {
		// Do we have a number?
		if (StringUtil.isEmpty(phoneNumber)) {
			// Nope, quit.
			return;
		}
		// Override the recipients.
		this.recipients = phoneNumber;
		// Yup, send SMS.
		startSending();
	}
	
	public final void onValue(String sms, Object arg) {
		String text = StringUtil.nullToEmpty(sms);
		// The signature is added only on the dialog path; with noEdit the message is sent as
		// given.
		if (!StringUtil.isEmpty(signature)) {
			text += " " + signature;
		}
		message = text;
		new Thread(this).start();
	}
	
	public final void run() {
		BaseScreen screen = BaseScreen.player.currentScreen;
		if (!silent) {
			screen.setStatus(LocalizedText.localize("Sending SMS to") + " " + recipients);
		}
		try {
			Thread.sleep(2000);
		} catch (Exception e) {			
			// Ignore.
		}
	
		// Initialize sendResults variables.
		boolean success = false;
		StringBuffer successfulRecipients = new StringBuffer();
		StringBuffer failedRecipients = new StringBuffer();
		JsonObject successfulNumbers = new JsonObject();
		JsonObject failedNumbers = new JsonObject();

		// Send SMS message to mobile numbers when SMS services are available.
		SmsService smsService = SmsRegistry.getService();
		// Without a service nothing is sent, success stays false and both result lists are empty.
		if (smsService != null) {
			Tokenizer numbers = new Tokenizer(this.recipients, ",");
			while (numbers.hasMoreElements()) {
				String smsRecipient = numbers.nextToken();
				if (!silent) {
					screen.showStatus(LocalizedText.localize("Sending SMS to") + " " + smsRecipient);
				}
	
				// success ends up holding the result for the last recipient only. For "a,b" where
				// a fails and b succeeds, it ends true and urlOnSuccess is chosen.
				if (success = smsService.send(smsRecipient, this.message)) {
					// When a request is set, results go to comma lists for urlAfter; otherwise
					// they go to JSON arrays for the task.
					if (request != null) {
						successfulRecipients.append(smsRecipient).append(',');
					} else if (task != null) {
						successfulNumbers.add(smsRecipient);
					}
				} else {
					if (request != null) {
						failedRecipients.append(smsRecipient).append(',');
					} else if (task != null) {
						failedNumbers.add(smsRecipient);
					}
				}
				if (!silent) {
					screen.clearStatus();
					screen.showMessage(LocalizedText.localize(success ? "SMS sent to" :
						"Could not send SMS to") + " " + smsRecipient + ".",
						0);
				}
			}
		}
	
		// Wait until the status animation has finished.
		while (screen.showAnimation != null) {
			try {				
				Thread.sleep(200);
			} catch (Exception e) {
				// Ignore.
			}
		}
		
		// Task reporting takes precedence over every URL. task and requestId are reset so a second
		// run cannot report twice.
		if (task != null && requestId >= 0) {
			JsonObject result = new JsonObject();
			result.put("sent", successfulNumbers);
			result.put("unsent", failedNumbers);
			task.jumpToEnd();
			task.state.pc = requestId;
			if (asJsonObject) {
				task.state.objRegs[0] = result;
			} else {
				task.state.strRegs[0] = result.toString();
			}
			task.run();
			task = null;
			requestId = -1;
			return;
		}
		
		// urlAfter takes precedence over urlOnSuccess and urlOnFailure. The trailing comma is
		// dropped, so "111,222," becomes "111,222" before encoding.
		if (!StringUtil.isEmpty(urlAfter)) {
			if (successfulRecipients.length() > 0) {
				successfulRecipients.deleteCharAt(successfulRecipients.length() - 1);
			}
			if (failedRecipients.length() > 0) {
				failedRecipients.deleteCharAt(failedRecipients.length() - 1);
			}
			String sent = StringUtil.encode(successfulRecipients.toString());
			String unsent = StringUtil.encode(failedRecipients.toString());

			TransferInfo nextTransfer = new TransferInfo();
			nextTransfer.title = urlAfter;
			nextTransfer.title = StringUtil.replace(nextTransfer.title, "[SENT]", sent);
			nextTransfer.title = StringUtil.replace(nextTransfer.title, "[UNSENT]", unsent);
			if (!this.loadUrlInBackground) {
				request.openUrl(request.document, nextTransfer, true);
			} else {
				// Submit next url.
				request.load(nextTransfer.title, null, request.document, null, true, false);
			}
			
			return;
		}

		if (success && !StringUtil.isEmpty(urlOnSuccess)) {
			TransferInfo next = new TransferInfo();
			next.title = urlOnSuccess;
			if (!this.loadUrlInBackground) {
				request.openUrl(request.document, next, true);
			} else {
				request.load(next.title, null, request.document, null, true, false);
			}
			return;
		}

		if (!success && !StringUtil.isEmpty(urlOnFailure)) {
			TransferInfo next = new TransferInfo();
			next.title = urlOnFailure;
			if (!this.loadUrlInBackground) {
				request.openUrl(request.document, next, true);
			} else {
				request.load(next.title, null, request.document, null, true, false);
			}
			return;
		}
	}	
}
